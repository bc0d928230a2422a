/*
 * Holds three integer ids, and each one starts at -999 until it is assigned.
 */
package info.selmevia.phonemanager;

class IdSet
{
	int firstId;
	int secondId;
	int thirdId;

	public IdSet()
	{
		firstId = -999;
		secondId = -999;
		thirdId = -999;
	}
}

/*
 * A mutable pair of a string key and a string value, both starting empty.
 */
package info.selmevia.phonemanager;

class KeyValuePair
{
	String key;
	String value;

	public KeyValuePair()
	{
		key = "";
		value = "";
	}
}

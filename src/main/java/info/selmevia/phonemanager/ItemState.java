/*
 * Holds an item's name, icon resource and enabled and visible flags; a new item starts visible but
 * disabled.
 */
package info.selmevia.phonemanager;

class ItemState
{
	String name;
	int iconRes;
	boolean enabled;
	boolean visible;

	public ItemState()
	{
		name = "";
		iconRes = 0;
		enabled = false;
		visible = true;
	}
}

package info.selmevia.phonemanager;

class ItemState
{
	String name;
	int count;
	boolean enabled;
	boolean visible;

	public ItemState()
	{
		name = "";
		count = 0;
		enabled = false;
		visible = true;
	}
}

package info.selmevia.phonemanager;

/**
 * Starts with an empty name, not granted, and not dangerous.
 */
public class PermissionData {
	
	String name = "";
	boolean granted = false;
	boolean dangerous = false;

}

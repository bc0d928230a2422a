package info.selmevia.phonemanager;

/**
 * Starts with an empty name, not granted, and no rationale shown.
 */
public class PermissionData {
	
	String name = "";
	boolean granted = false;
	boolean rationaleShown = false;

}

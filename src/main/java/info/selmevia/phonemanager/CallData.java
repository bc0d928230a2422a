/*
 * Plain holder for a name, code and value with a resource id, defaulting to empty and 0.
 */
package info.selmevia.phonemanager;

public class CallData {

	public String name = "";
	public String code = "";
	public String value = "";
	
	public int resId = 0;
	
	public CallData() {
		
	}
}

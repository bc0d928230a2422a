/*
 * Plain holder of operator and country text fields, each starting empty.
 */
package info.selmevia.phonemanager;

public class MccData {

	public String mcc = "";
	public String mnc = "";
	public String iso = "";
	public String country = "";
	public String countryCode = "";
	public String network = "";

}

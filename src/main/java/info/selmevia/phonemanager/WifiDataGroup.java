/*
 * Groups untyped items under an SSID, with a signal level that starts at -99999.
 */
package info.selmevia.phonemanager;

import java.util.ArrayList;

public class WifiDataGroup
{
	int signalLevel = -99999;
	ArrayList<Object> items = new ArrayList<Object>();

    public String SSID = "";
}

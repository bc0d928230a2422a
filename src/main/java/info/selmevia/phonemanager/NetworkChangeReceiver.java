/*
 * Tracks the device's active network and publishes it through static fields on BGService. While
 * BGService reports it is running, each received broadcast calls updateNetworkInfo. That method
 * reads the active NetworkInfo, records its type in mainNetworkType (-1 for none) and hands off to
 * one set method per type, which fills the network name, type and confirmed type. BGService then
 * refreshes capabilities and the main activity's fragments. The Is helpers answer only from
 * mainNetworkType, so they reflect the last update, and all of this state is static and shared.
 */
package info.selmevia.phonemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public class NetworkChangeReceiver extends BroadcastReceiver {
	/**
	 * Last ConnectivityManager type seen, or -1 with no active network; starting at TYPE_WIFI
	 * makes IsWifi and IsConnected true before any update runs.
	 */
	public static int mainNetworkType = ConnectivityManager.TYPE_WIFI;
	
    @Override
    public void onReceive(final Context context, final Intent intent) {

        Log.d("PhoneManager",  "*** Network Change Receiver ***");
        String action = intent.getAction();

        if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        }else if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
        }

        // When the service is not running nothing is refreshed, so the BGService fields keep their
        // earlier values.
        if (!BGService.bServiceRunning)
            return;

        // Fields are written first so that the fragment refresh reads the new values.
        updateNetworkInfo(context);
        BGService.updateMainActivityFragments();
    }
    
    /**
     * True for every stored type, including ones that fell through to setUnknownNetwork.
     */
    public static boolean IsConnected(){
    	return (mainNetworkType != -1);
    }
    
    public static boolean IsWifi(){
    	return (mainNetworkType == ConnectivityManager.TYPE_WIFI);
    }
    
    public static boolean IsBluetooth(){
    	return (mainNetworkType == ConnectivityManager.TYPE_BLUETOOTH);
    }
    
    /**
     * Does nothing for a null context; an exception while reading leaves the fields partly updated
     * and skips the capability check.
     */
    public static void updateNetworkInfo(Context context){
    	if (context != null) {
            try {
                ConnectivityManager cManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cManager.getActiveNetworkInfo();

                // No active network: the type becomes -1, the IP is cleared and the names are set
                // to unknown, and the early return skips checkCapability.
                if(ni == null){
                	// no connection
                    mainNetworkType = -1;
                    BGService.ipAddress = "";
                    setUnknownNetwork(context);

                    return;
                }

                // Taken for every type; setWifiNetwork replaces it with the Wi-Fi address when it
                // can read the connection.
                BGService.ipAddress  = Util.getIPAddress(context, true);

                int activeNetworkType = ni.getType();
                int activeNetworkSubType = ni.getSubtype();
                BGService.bRoaming = ni.isRoaming();
                
                // Stored before dispatch, so an unrecognized type still counts as connected.
                mainNetworkType = activeNetworkType;

                if(activeNetworkType == ConnectivityManager.TYPE_MOBILE){
                	// mobile connection
                	setMobileNetwork(context, ni, activeNetworkSubType);
                }else if(activeNetworkType == ConnectivityManager.TYPE_WIFI){
                	// wifi connection
                	setWifiNetwork(context, ni);
                } else if(activeNetworkType == ConnectivityManager.TYPE_ETHERNET){
                	// LAN connection
                	setLanNetwork(context);
                }else if(activeNetworkType == ConnectivityManager.TYPE_BLUETOOTH){
                	setBluetoothNetwork(context, ni);
                }else{
                	setUnknownNetwork(context);
                }
            } catch (Exception e) {
                e.printStackTrace();

                return;
            }
            
            // Reached only after a successful update with a network; its errors are ignored so
            // they cannot disturb the fields already written.
            try {
            	BGService.checkCapability(context);
            } catch (Exception e) {
            }
        }
    }        
    
    private static void setBluetoothNetwork(Context context, NetworkInfo ni){
        if (context != null){
            // Fields change only when the link is available and connected; otherwise the previous
            // name and types stay.
            if(ni.isAvailable() && ni.isConnected()){
            	Log.d("netmon", "Bluetooth on");
            	BGService.networkName = "Bluetooth";
            	BGService.networkType = context.getString(R.string.bluetooth_network_connection);
            	BGService.confirmedNetworkType = context.getString(R.string.bluetooth_network_connection);
            }
        }
    }
    
    /**
     * Both name and type become the unknown string, and the confirmed type copies it with no
     * connection check.
     */
    private static void setUnknownNetwork(Context context){
    	if (context != null){
    		BGService.networkName = context.getString(R.string.unknown);
        	BGService.networkType = context.getString(R.string.unknown);
        	BGService.confirmedNetworkType = BGService.networkType;
    	}
    }

    /**
     * Like the unknown case, LAN sets the confirmed type without any extra connection check.
     */
    private static void setLanNetwork(Context context){
        if (context != null){
            BGService.networkName = context.getString(R.string.lan);
            BGService.networkType = context.getString(R.string.lan);
            BGService.confirmedNetworkType = BGService.networkType;
        }
    }
    
    private static void setWifiNetwork(Context context, NetworkInfo ni){
        if (context != null){
            // Wi-Fi fields also change only for an available, connected link.
            if(ni.isAvailable() && ni.isConnected()){
            	Log.d("netmon", "WIFI on");
            	
            	WifiManager wifiManager;
                try {
                    wifiManager = (WifiManager)context
                		.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wInfo = wifiManager.getConnectionInfo();
                    // getIpAddress holds the first octet in the lowest byte, so each shift and
                    // mask takes one octet in order: 0x0100A8C0 gives 192.168.0.1. The mask also
                    // strips the sign bits that >> copies in when the top octet is 128 or more.
                    int ip = wInfo.getIpAddress();
                    BGService.ipAddress = String.format(Locale.US, "%d.%d.%d.%d",
                        (ip & 0xff),
                        (ip >> 8 & 0xff),
                        (ip >> 16 & 0xff),
                        (ip >> 24 & 0xff));
                	
                	// netID and the supplicant state come from the same WifiInfo snapshot as the
                	// address.
                	BGService.networkName = wInfo.getSSID();
                	BGService.netID = wInfo.getNetworkId();
                    BGService.wifiSupplicantState = wInfo.getSupplicantState();

                    // The saved-network lookup runs only with the option on; otherwise
                    // wifiSecurityType keeps its old value.
                    if (BGService.bShowWifiSecurityType) {
                        BGService.wifiSecurityType = findWifiSecurityType(wifiManager, wInfo);
                    }
                    
                    // delete double quotes
                    if (BGService.networkName.startsWith("\"") && BGService.networkName.endsWith("\"")){
                    	BGService.networkName = BGService.networkName.substring(1,BGService.networkName.length()-1);
                    }
                    BGService.networkName = BGService.networkName.trim();
                } catch (Exception e) {
                	// Any failure above falls back to the generic Wi-Fi label; networkType below
                	// is set either way.
                	BGService.networkName = context.getString(R.string.network_type_wifi);
                    e.printStackTrace();
                }
            	BGService.networkType = context.getString(R.string.network_type_wifi);
            	// confirmedNetworkType moves only when Util also reports Wi-Fi connected.
            	if (Util.isWifiConnected(context)){
            		BGService.confirmedNetworkType = BGService.networkType;
            	}
            }
        }
    }
    
    /**
     * Finds the saved configuration whose networkId and SSID both match the current connection,
     * comparing the SSID in the form WifiInfo returns it; no match or any exception gives an empty
     * string.
     */
    private static String findWifiSecurityType(WifiManager wifiManager, WifiInfo wInfo){
    	try {

			List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
			for (int i = 0; i != existingConfigs.size(); i++) {
			    WifiConfiguration existingConfig = existingConfigs.get(i);
			    if (existingConfig.SSID != null && existingConfig.networkId == wInfo.getNetworkId()
			    		&& existingConfig.SSID.equals( wInfo.getSSID() )
			    		){
					return getSecurityType(existingConfig);
		    	}
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
    			
		return "";
    }
    
    public static String getSecurityType(WifiConfiguration config) {

        try {
            Method method = WifiConfiguration.class.getMethod("getAuthType");
            // getAuthType is reached by reflection and its result is parsed from its string form.
            // Codes 0 to 4 map to the names below and any other code falls back to open. A
            // reflection or parse failure returns an empty string.
            switch (Integer.parseInt(method.invoke(config).toString())) {
            case 0:
                return "open";
            case 1:
                return "wpa-psk";
            case 2:
                return "wpa-eap";
            case 3:
                return "ieee802.1x-eap";
            case 4:
                return "wpa2-psk";
            default:
                return "open";
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
    
    private static void setMobileNetwork(Context context, NetworkInfo ni, int activeNetworkSubType){
        if (context != null){
		
    		// Nothing changes unless the link is available and connected.
    		if(ni.isAvailable() && ni.isConnected()){
            	Log.d("netmon", "mobile on");
            	
            	String isoCode = "";
                try {
                    TelephonyManager tm = (TelephonyManager)context.
                    getSystemService(Context.TELEPHONY_SERVICE);

                    // If any of these calls throws, the name falls back to the generic mobile
                    // label and isoCode stays empty, so no country suffix is added.
                    BGService.networkName = tm.getNetworkOperatorName();

                    isoCode = tm.getNetworkCountryIso();
                    BGService.mobilePhoneType = getPhoneTypeName(tm.getPhoneType());
                } catch (Exception e) {
                	BGService.networkName = context.getString(R.string.network_type_mobile);
                    e.printStackTrace();
                }
                
            	BGService.networkType = context.getString(R.string.network_type_mobile);

                
            	// Generation label from the subtype, e.g. NETWORK_TYPE_HSPA gives 3g; unlisted
            	// subtypes get the unknown string, so networkType always ends as one of these
            	// values.
            	switch(activeNetworkSubType){
            	case TelephonyManager.NETWORK_TYPE_1xRTT:
            	case TelephonyManager.NETWORK_TYPE_CDMA:
            	case TelephonyManager.NETWORK_TYPE_EDGE:
            	case TelephonyManager.NETWORK_TYPE_GPRS:
            	case TelephonyManager.NETWORK_TYPE_IDEN:
                    BGService.networkType = "2g";
                    break;
            	case TelephonyManager.NETWORK_TYPE_EVDO_A:
            	case TelephonyManager.NETWORK_TYPE_EVDO_0:
            	case TelephonyManager.NETWORK_TYPE_EVDO_B:
            	case TelephonyManager.NETWORK_TYPE_HSDPA:
            	case TelephonyManager.NETWORK_TYPE_HSPA:
            	case TelephonyManager.NETWORK_TYPE_HSPAP:
            	case TelephonyManager.NETWORK_TYPE_HSUPA:
            	case TelephonyManager.NETWORK_TYPE_EHRPD:
            	case TelephonyManager.NETWORK_TYPE_UMTS:
                    BGService.networkType = "3g";
                    break;
            	case TelephonyManager.NETWORK_TYPE_LTE:
                    BGService.networkType = "4g";
                    break;
                default:
                	BGService.networkType = context.getString(R.string.unknown);
                	break;
            	}
            	
            	// Readable subtype name, with the same unknown fallback for unlisted subtypes.
            	switch(activeNetworkSubType){
            	case TelephonyManager.NETWORK_TYPE_1xRTT:
                	BGService.networkSubType = "1xRTT";
                    break;
            	case TelephonyManager.NETWORK_TYPE_CDMA:
            		BGService.networkSubType = "CDMA";
            		break;
            	case TelephonyManager.NETWORK_TYPE_EDGE:
            		BGService.networkSubType = "EDGE";
            		break;
            	case TelephonyManager.NETWORK_TYPE_EVDO_0:
            		BGService.networkSubType = "EVDO 0";
            		break;
            	case TelephonyManager.NETWORK_TYPE_EVDO_A:
            		BGService.networkSubType = "EVDO A";
            		break;
            	case TelephonyManager.NETWORK_TYPE_GPRS:
            		BGService.networkSubType = "GPRS";
            		break;
            	case TelephonyManager.NETWORK_TYPE_HSDPA:
            		BGService.networkSubType = "HSDPA";
            		break;
            	case TelephonyManager.NETWORK_TYPE_HSPA:
            		BGService.networkSubType = "HSPA";
            		break;
            	case TelephonyManager.NETWORK_TYPE_HSPAP:
            		BGService.networkSubType = "HSPAP";
            		break;
            	case TelephonyManager.NETWORK_TYPE_HSUPA:
            		BGService.networkSubType = "HSUPA";
            		break;
            	case TelephonyManager.NETWORK_TYPE_IDEN:
            		BGService.networkSubType = "IDEN";
            		break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
            		BGService.networkSubType = "EHRPD";
            		break;
            	case TelephonyManager.NETWORK_TYPE_EVDO_B:
            		BGService.networkSubType = "EVDO B";
            		break;
            	case TelephonyManager.NETWORK_TYPE_UMTS:
            		BGService.networkSubType = "UMTS";
            		break;
            	case TelephonyManager.NETWORK_TYPE_LTE:
            		BGService.networkSubType = "LTE";
                    break;
                default:
                	BGService.networkSubType = context.getString(R.string.unknown);
                	break;
            	}
            	
            	// With the option on and a country code such as de, LTE becomes "LTE  (de)", with
            	// two spaces before the bracket.
            	if (BGService.bNetworkSubTypeIncludeCountryISOCode && isoCode != null && !isoCode.equals("")){
            		BGService.networkSubType += "  (" + isoCode + ")";
            	}
            	
            	// As with Wi-Fi, the confirmed type follows only when Util also reports a mobile
            	// connection.
            	if (Util.isMobileConnected(context)){
            		BGService.confirmedNetworkType = BGService.networkType;
            	}
            }
        }
    }

    /**
     * Unlisted phone types return null, while PHONE_TYPE_NONE gives an empty string.
     */
    private static String getPhoneTypeName(int phoneType) {
        switch (phoneType) {
        case TelephonyManager.PHONE_TYPE_CDMA:
            return "CDMA";
        case TelephonyManager.PHONE_TYPE_GSM:
            return "GSM";
        case TelephonyManager.PHONE_TYPE_NONE:
            return "";
        case TelephonyManager.PHONE_TYPE_SIP:
            return "SIP";
        }

        return null;
    }
}

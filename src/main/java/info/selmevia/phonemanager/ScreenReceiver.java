/*
 * Handles screen on and off broadcasts after reloading all cached settings from storage. When the
 * stored exit flag is set it does nothing further; screen-on refreshes network information, and
 * screen-off closes the main activity and requests garbage collection.
 */
package info.selmevia.phonemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
    	// Runs before the exit check, so bExit reflects the stored value.
    	PrefsUtil.getDefault(context).reloadAll();

        try {
            if(PrefsUtil.bExit) // force exit   
            {
                return;              
            }

            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
                NetworkChangeReceiver.updateNetworkInfo(context);
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {               
            	MainActivity.closeMainActivity();
            	System.gc();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}

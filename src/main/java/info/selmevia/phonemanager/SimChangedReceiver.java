/*
 * Reacts to each received broadcast by reloading all preferences. Then, if the app is not exiting,
 * the background service is running and the main activity exists, it asks that activity to show
 * SIM card selection. Any exception is caught and printed, so none escapes onReceive.
 */
package info.selmevia.phonemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SimChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try
        {
            // refresh settings.
            PrefsUtil.getDefault(context).reloadAll();

            if (!PrefsUtil.bExit)
            {
                if (BGService.service != null)
                {
                    // get sims
                    SubscriberInfo[] sims = MainActivity.getSubscriberIDArray(context);
                    // If the SIM array is null or there is no live activity, no selection prompt
                    // is shown.
                    if (MainActivity.activity != null && sims != null)
                    {
                        MainActivity.activity.showSimCardSelectionIfActivityVisible_whenSimChange();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}

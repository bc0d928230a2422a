/*
 * Broadcast receiver whose onReceive ignores its context and intent and does no work.
 */
package info.selmevia.phonemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

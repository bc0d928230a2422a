/*
 * Binds to the Play in-app billing service when the activity is created and, once connected,
 * re-checks the user's owned in-app items and records them through UpgradeActivity; it may also
 * show a rate prompt. onCreate loads preferences and the theme, starts the asynchronous bind, then
 * runs the rate check, so the purchase scan finishes later inside onServiceConnected.
 * billingService is shared by the connection callbacks, the scan and onDestroy, and is null before
 * the connection and after a disconnect. Each SKU from prepareSKUHashForScan that is not confirmed
 * as purchased ends up in the table handed to setNoBuyPref.
 */
package info.selmevia.phonemanager;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class IABActionBarMainActivity extends AppCompatActivity {
	private Context context = this;
	/**
	 * Set in onServiceConnected, cleared in onServiceDisconnected, and checked for null before use
	 * in verifyAndRecordPurchases and unbindBillingService.
	 */
	private IInAppBillingService billingService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored settings are loaded before the rate check and MainActivity's initState read them.
		PrefsUtil.getDefault(context).reloadAll();
		Util.setTheme(context, this);

		// Binding is asynchronous, and the connection callback is delivered on the main thread
		// after onCreate returns, so purchases are verified only after the rate check has run.
		initBilling();

		checkRateDialog();
	}

	private void initBilling() {
		bindBillingService();
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
            	billingService = IInAppBillingService.Stub.asInterface(service);

            	verifyAndRecordPurchases();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

		private void verifyAndRecordPurchases() {
			if (billingService == null) {
                return;
            }

			try {
				// Reset so that the debug string lists only the SKUs confirmed in this scan.
				UpgradeActivity.iab_purchased_debug = "";

				// fast check purchased items
				Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
				// The table starts with the SKUs that UpgradeActivity prepares for the scan, and
				// each SKU verified as purchased is removed. Example: a table of {a, b} and an
				// owned list with a verified, purchased a leaves {b} for setNoBuyPref.
				Hashtable<String, Boolean> hashTableCopy = UpgradeActivity.prepareSKUHashForScan();
				// On a non-zero response code, no purchase is assigned and setNoBuyPref is not
				// called.
				if (ownedItems.getInt("RESPONSE_CODE") == 0) { // 0: success
					ArrayList<String> purchaseItemList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The three lists are parallel, so index i refers to the same purchase in
					// each, and the data list's size bounds the loop.
					for (int i = 0; i < purchaseDataList.size(); i++) {
						String purchaseData = purchaseDataList.get(i);
						String signature = signatureList.get(i);
						String sku = purchaseItemList.get(i);

						// An item is skipped, and so stays in the table, when its signature is
						// null or empty or when Util.verifyPurchase rejects it against
						// UpgradeActivity's public key.
						if (signature != null && (!signature.equals("")) && Util.verifyPurchase(UpgradeActivity.getPublicKey(), purchaseData, signature)) {
							try {
								JSONObject jsonObject = new JSONObject(purchaseData);
								// getInt throws JSONException when the field is missing or not
								// numeric, so that purchase is skipped and the loop goes on.
								int purchaseState = jsonObject.getInt("purchaseState");
								if (purchaseState == 0) { // match PURCHASED_STATE_PURCHASED
									// remove purchased item from list
									if (hashTableCopy.containsKey(sku)) {
										hashTableCopy.remove(sku);
									}

									// set sku_purchased
									UpgradeActivity.assignPurchasedPref_AFTER_SIGNATURE_VERIFICATION(context, sku);

									UpgradeActivity.iab_purchased_debug += sku + "; ";
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					// call setNoBuyPref
					UpgradeActivity.setNoBuyPref(context, hashTableCopy);
				}
			} catch (RemoteException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void bindBillingService() {
		try {
			// setPackage makes this an explicit intent for the Play Store app, because Android 5.0
			// and later reject implicit intents in bindService.
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unbindBillingService();
	}

	private void unbindBillingService() {
		try {
			// billingService is the marker that a connection exists.
			if (billingService != null) {
				unbindService(serviceConnection);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * The prompt appears only while the ask-rate flag is on and Util.getDayDiffStartEnd, called
     * with the current time and the install time, returns 14 or more.
     */
    private void checkRateDialog() {
        if (PrefsUtil.bAskRate) {
            long installTime = Util.getAppInstallTime(context);
            Calendar calStart = Calendar.getInstance();
            Calendar calEnd = Calendar.getInstance();
            calEnd.setTimeInMillis(installTime);

            long dayDiff = Util.getDayDiffStartEnd(calStart.getTime(), calEnd.getTime());
            if (dayDiff >= 14L) {
                showRateDialog();
            }
        }
    }

    /**
     * Both buttons turn the ask-rate preference off, so once the user answers, checkRateDialog no
     * longer shows the prompt.
     */
    private void showRateDialog() {
        String title = context.getString(R.string.rate);
        String message = context.getString(R.string.do_you_rate);
        String yesTxt = context.getString(R.string.yes);
        String noTxt = context.getString(R.string.no);
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                }
                PrefsUtil.getDefault(context).setAskRate(false);
            }
        };

        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefsUtil.getDefault(context).setAskRate(false);
            }
        };

        Util.showOkCancelDialog(context, title, message, yesTxt, noTxt, yesListener, noListener);
    }
}

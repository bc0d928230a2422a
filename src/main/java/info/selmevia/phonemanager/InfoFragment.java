/*
 * Collects device, Google package, call-log and SIM details into InfoData rows and shows them in a
 * ListView, where rows with bContent false render as section headers. loadInfo builds a fresh
 * list, swaps it into the infoList field that InfoAdapter reads for its count and rows, then calls
 * notifyDataSetChanged. It is triggered from onCreateView, onResume, setMenuVisibility(true),
 * swipe-to-refresh and redrawList. It returns early unless the fragment is menu-visible, has a
 * context and holds READ_PHONE_STATE; without that permission it shows the permission layout,
 * whose button asks the host activity for the info permissions.
 */
package info.selmevia.phonemanager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.CallLog;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.PermissionChecker;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class InfoFragment extends Fragment {
	public static int iconRes = R.drawable.ic_info;
	public static int nameRes = R.string.info;

	/**
	 * Set to the host activity in onCreateView and null before that, so loadInfo does nothing when
	 * setMenuVisibility is called first.
	 */
	private Context context;
	/**
	 * loadInfo replaces this list whole on each run, and the adapter's getCount and getView read
	 * this field rather than the list given to ArrayAdapter's constructor.
	 */
	private List<InfoData> infoList = new ArrayList<InfoData>();
	private View rootView;
    private InfoAdapter adapter;
	private ListView listView;
	private TextView emptyView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private View footerView;
	private LinearLayout permissionLayout;
	private Button permissionButton;
	/**
	 * Holds the last value passed to setMenuVisibility; loadInfo builds rows only while it is
	 * true.
	 */
	private boolean menuVisible = false;
	
	public InfoFragment() {
	}
	
	public static InfoFragment newInstance() {
		InfoFragment fragment = new InfoFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        initArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// context must be set before loadInfo, which returns early on a null context.
		context = getActivity();
		initState();
		
		rootView = inflater.inflate(R.layout.fragment_info, container, false);
		// This runs before initViews, so on the first pass the adapter is still null and
		// notifyDataSetChanged is skipped. The adapter created next reads the already filled
		// infoList through getCount.
		loadInfo(context);
		initViews();
		return rootView;
    }
	
	@Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
		menuVisible = visible;
		// Becoming visible rebuilds the rows, while hiding only clears the flag.
		if (menuVisible) {
			loadInfo(context);
		}
	}

	private void loadInfo(Context context) {
		if (!menuVisible) {
			return;
		}
    	if (context == null) {
    		return;
    	}

		// This check gates every row. When it fails, the permission layout is shown and the
		// previously built list stays as it was.
		if (PermissionChecker.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE)
				!= PermissionChecker.PERMISSION_GRANTED) { // failed
			if (rootView != null) {
				permissionLayout = (LinearLayout) rootView.findViewById(R.id.permissionLayout);
				if (permissionLayout != null) {
					permissionLayout.setVisibility(View.VISIBLE);
				}
			}

			return;
		}

		// With the permission held, the prompt that an earlier failed check may have shown is
		// hidden again.
		if (rootView != null) {
			permissionLayout = (LinearLayout) rootView.findViewById(R.id.permissionLayout);
			if (permissionLayout != null) {
				permissionLayout.setVisibility(View.GONE);
			}
		}

    	// Rows go into a local list that replaces the field only after every section has been
    	// built.
    	List<InfoData> infoList = new ArrayList<InfoData>();

		// The call log is queried up front, and its calls list may be empty or unset when the
		// call-log permissions are missing, which is why the call-time section checks it for null
		// and size.
		CallInfoResult callInfoResult = queryCallLog(context);

		// device
		{
			InfoData infoData = new InfoData();
			infoData.bContent = false;
			infoData.name = context.getString(R.string.device);
			infoList.add(infoData);
		}

		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

		// uptime
		long milis = SystemClock.elapsedRealtime();
		// elapsedRealtime counts milliseconds since boot including deep sleep, and integer
		// division drops the remainder. Example: 90061500 ms gives 90061 s.
		long seconds = milis / 1000;
		{
			InfoData infoData = new InfoData();
			infoData.name = this.context.getString(R.string.uptime);
			infoData.value = Util.formatDuration(seconds);
			infoList.add(infoData);
		}

		// manufacturer
		{
			InfoData infoData = new InfoData();
			infoData.bContent = true;
			infoData.name = context.getString(R.string.manufacturer);
			infoData.value = Build.MANUFACTURER;
			infoList.add(infoData);
		}
		
		// brand
		try {
			// A Brand row appears only when the brand differs from the manufacturer ignoring case,
			// and lowercasing with Locale.US keeps the comparison independent of the device
			// language. Example: the same word in different letter case adds no row.
			if (!Build.BRAND.toLowerCase(Locale.US).equals(Build.MANUFACTURER.toLowerCase(Locale.US))) {
				InfoData infoData = new InfoData();
				infoData.bContent = true;
				infoData.name = context.getString(R.string.brand);
				infoData.value = Build.BRAND;
				infoList.add(infoData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// phone type
		int phoneType = telMgr.getPhoneType();
		{
			InfoData infoData = new InfoData();
			infoData.bContent = true;
			infoData.name = context.getString(R.string.type);

			// Only GSM, CDMA and SIP add a Type row; any other phone type, such as
			// PHONE_TYPE_NONE, leaves it out.
			if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
				infoData.value = "GSM";
				infoList.add(infoData);
			} else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
				infoData.value = "CDMA";
				infoList.add(infoData);
			} else if (phoneType == TelephonyManager.PHONE_TYPE_SIP) {
				infoData.value = "SIP";
				infoList.add(infoData);
			}
		}
		
		// Security Patch Level
		{
			InfoData infoData = new InfoData();
			infoData.bContent = true;
			infoData.name = context.getString(R.string.security_patch_level);
			infoData.value = Util.getSecurityPatchLevel();
			infoList.add(infoData);
		}
		
 		// version
		try {
			// getPackageInfo throws NameNotFoundException when a package is absent. If Play
			// services is missing, the whole Google section is skipped; if only the Play Store is
			// missing, the header and services row are already added and only the store row is
			// left out.
			String gmsVersion = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
			long lastUpdateTimeGms = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).lastUpdateTime;

			InfoData infoData = new InfoData();
			infoData.bContent = false;
			infoData.name = "Google";
			infoList.add(infoData);

			infoData = new InfoData();
			infoData.bContent = true;
			infoData.name = context.getString(R.string.google_play_service_short);
			// A positive lastUpdateTime appends a blank line and the abbreviated date of the last
			// update below the version.
			if (lastUpdateTimeGms > 0) {
				infoData.value = gmsVersion + "\n\n" + context.getString(R.string.last_update) + ": " + DateUtils.formatDateTime(context, lastUpdateTimeGms, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			} else {
				infoData.value = gmsVersion;
			}
			infoList.add(infoData);

			String playStoreVersion = context.getPackageManager().getPackageInfo("com.android.vending", 0).versionName;
			long lastUpdateTimePlayStore = context.getPackageManager().getPackageInfo("com.android.vending", 0).lastUpdateTime;
			infoData = new InfoData();
			infoData.bContent = true;
			infoData.name = context.getString(R.string.google_play_store_short);
			if (lastUpdateTimePlayStore > 0) {
				infoData.value = playStoreVersion + "\n\n" + context.getString(R.string.last_update) + ": " + DateUtils.formatDateTime(context, lastUpdateTimePlayStore, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			} else {
				infoData.value = playStoreVersion;
			}
			infoList.add(infoData);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// call time
		{
			// The call sections appear only when queryCallLog returned at least one call, and that
			// list holds only calls with a positive duration.
			if (callInfoResult.calls != null && callInfoResult.calls.size() > 0) {
				long totalIncomingCallTime = 0;
				long totalOutgoingCallTime = 0;
				long totalMissedCallTime = 0;
				int numCalls = 0;
				int numIncomingCalls = 0;
				int numOutgoingCalls = 0;
				int numMissedCalls = 0;
				// Only incoming, outgoing and missed calls are counted here. Other types still add
				// to totalCallDuration, so the total line can exceed the sum of the three.
				for (int i = 0; i != callInfoResult.calls.size(); i++) {
					CalllogData callData = callInfoResult.calls.get(i);
					if (callData.type == CallLog.Calls.INCOMING_TYPE) {
						totalIncomingCallTime += callData.duration;
						numIncomingCalls += 1;
					} else if (callData.type == CallLog.Calls.OUTGOING_TYPE) {
						totalOutgoingCallTime += callData.duration;
						numOutgoingCalls += 1;
					} else if (callData.type == CallLog.Calls.MISSED_TYPE) {
						totalMissedCallTime += callData.duration;
						numMissedCalls += 1;
					}
				}

				// total call time
				{
					if (callInfoResult.totalCallDuration > 0) {
						InfoData infoData = new InfoData();
						infoData.bContent = false;
						infoData.name = context.getString(R.string.total_call_time);
						infoList.add(infoData);

						infoData = new InfoData();
						infoData.bContent = true;
						// Labels and values are both laid out as three lines, a blank line, then
						// the total, so each value lines up with its label in the name and value
						// views.
						infoData.name = buildCallTypeLabels(context);
						String incoming = formatCallTime(totalIncomingCallTime);
						String outgoing = formatCallTime(totalOutgoingCallTime);
						String missed = formatCallTime(totalMissedCallTime);
						String total = formatCallTime(callInfoResult.totalCallDuration);
						infoData.value = incoming + "\n" + outgoing + "\n" + missed + "\n\n" + total;
						infoList.add(infoData);
					} else {
						InfoData infoData = new InfoData();
						infoData.bContent = true;
						infoData.name = context.getString(R.string.total_call_time);
						infoData.value = "0";
						infoList.add(infoData);
					}
				}

				// number of calls
                {
                    numCalls = numIncomingCalls + numOutgoingCalls + numMissedCalls;
                    if (numCalls > 0) {
						InfoData infoData = new InfoData();
						infoData.bContent = false;
						infoData.name = context.getString(R.string.number_of_call);
						infoList.add(infoData);

						infoData = new InfoData();
						infoData.bContent = true;
						infoData.name = buildCallTypeLabels(context);
						infoData.value = "" + numIncomingCalls + " \n" + numOutgoingCalls + " \n" + numMissedCalls + " \n\n" + numCalls;
						infoList.add(infoData);
					} else {
						InfoData infoData = new InfoData();
						infoData.bContent = true;
						infoData.name = context.getString(R.string.number_of_call);
						infoData.value = "0";
						infoList.add(infoData);
                    }
                }
			}
		}

		// sim
		// get phoneCount
		int phoneCount = 0;
		// getPhoneCount needs API 23, so below it phoneCount stays 0 and the subscription block
		// further down is skipped too, even on API 22 where SubscriptionManager exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			InfoData infoData = new InfoData();
			infoData.bContent = false;
			infoData.name = context.getString(R.string.sim);
			infoList.add(infoData);

			// mode
			infoData = new InfoData();
			infoData.bContent = true;
			infoData.name = context.getString(R.string.mode);
			phoneCount = telMgr.getPhoneCount();
			// Counts above 2 match no branch and leave the value as InfoData's default empty
			// string.
			if (phoneCount == 0) {
				infoData.value = "-";
			} else if (phoneCount == 1) {
				infoData.value = context.getString(R.string.mode_single_sim);
			} else if (phoneCount == 2) {
				infoData.value = context.getString(R.string.mode_daul_sim);
			}
			infoList.add(infoData);
		}

		// Per-SIM rows need API 22 for SubscriptionManager and a slot count from the API 23 branch
		// above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && subscriptionManager != null && phoneCount > 0) {
			// active sims
			int activeSim = 0;
			List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
			// A null active-subscription list is shown as zero active SIMs, for example 0 / 2 on a
			// dual-SIM phone with no card.
			if (activeSubscriptionInfoList == null) {
				InfoData infoData = new InfoData();
				infoData.bContent = true;
				infoData.name = context.getString(R.string.num_of_sim);
				infoData.value = "" + 0 + " / " + phoneCount;
				infoList.add(infoData);
			} else {
				// Example: one active card in a two-slot phone gives 1 / 2, followed by one block
				// of rows for that card.
				activeSim = activeSubscriptionInfoList.size();
				InfoData infoData = new InfoData();
				infoData.bContent = true;
				infoData.name = context.getString(R.string.num_of_sim);
				infoData.value = "" + activeSim + " / " + phoneCount;
				infoList.add(infoData);

				for (int i = 0; i < activeSubscriptionInfoList.size(); i++) {
					SubscriptionInfo subInfo = activeSubscriptionInfoList.get(i);

					subInfo.getSubscriptionId();
					int simSlotIndex = subInfo.getSimSlotIndex();

					infoData = new InfoData();
					infoData.bContent = false;
					// Slot indexes start at 0, so adding 1 makes slot 0 show as SIM 1.
					infoData.name = "SIM " + (simSlotIndex + 1);
					infoList.add(infoData);

					infoData = new InfoData();
					infoData.bContent = true;
					infoData.name = "ICCID";
					infoData.value = "" + subInfo.getIccId();
					infoList.add(infoData);

					// imei
					if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PermissionChecker.PERMISSION_GRANTED) {
						infoData = new InfoData();
						infoData.bContent = true;
						boolean bImeiSuccess = false;
						// The permission is checked again before reading device identifiers. GSM
						// phones get an IMEI row and CDMA phones a MEID row, and other phone types
						// add none.
						if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
							infoData.name = "IMEI";

							bImeiSuccess = true;
						} else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
							infoData.name = "MEID";

							bImeiSuccess = true;
						}

						if (bImeiSuccess) {
							// API 26 and above uses getImei, or getMeid on CDMA. API 23 to 25 uses
							// getDeviceId. Below 23, no row is added.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								// Both lookups use this card's slot index, and a null result is
								// shown as -.
								String imei = phoneType == TelephonyManager.PHONE_TYPE_CDMA ? telMgr.getMeid(simSlotIndex) : telMgr.getImei(simSlotIndex);
								if (imei != null) {
									infoData.value = imei;
								} else {
									infoData.value = "-";
								}
								infoList.add(infoData);
							} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								String imei = telMgr.getDeviceId(simSlotIndex);
								if (imei != null) {
									infoData.value = imei;
								} else {
									infoData.value = "-";
								}
								infoList.add(infoData);
							}
						}
					}

					// sim operator
					infoData = new InfoData();
					infoData.bContent = true;
					infoData.name = context.getString(R.string.sim_operator);
					infoData.value = "" + subInfo.getCarrierName();
					infoList.add(infoData);

					// display name
					infoData = new InfoData();
					infoData.bContent = true;
					infoData.name = context.getString(R.string.name);
					infoData.value = "" + subInfo.getDisplayName();
					infoList.add(infoData);

					// roaming
					infoData = new InfoData();
					infoData.bContent = true;
					infoData.name = context.getString(R.string.roaming);
					// A roaming value other than the two constants leaves the value empty.
					if (subInfo.getDataRoaming() == SubscriptionManager.DATA_ROAMING_ENABLE) {
						infoData.value = context.getString(R.string.enabled);
					} else if (subInfo.getDataRoaming() == SubscriptionManager.DATA_ROAMING_DISABLE) {
						infoData.value = context.getString(R.string.disabled);
					}
					infoList.add(infoData);

					// mcc / mnc
					infoData = new InfoData();
					infoData.bContent = true;
					infoData.name = "MCC";
					infoData.value = "" + subInfo.getMcc();
					infoList.add(infoData);

					infoData = new InfoData();
					infoData.bContent = true;
					infoData.name = "MNC";
					infoData.value = "" + subInfo.getMnc();
					infoList.add(infoData);

					// Looks up this MCC and MNC pair through SimFragment, and the Country row is
					// added only when a match is returned.
					MccData mccData = SimFragment.parseCSVFileAndGetMccData(context, "" + subInfo.getMcc(), "" + subInfo.getMnc());
					if (mccData != null) {
						infoData = new InfoData();
						infoData.bContent = true;
						infoData.name = context.getString(R.string.country);
						infoData.value = mccData.country;
						infoList.add(infoData);
					}
				}
			}
		}

		// Swaps in the finished list; since the adapter reads this field, notifyDataSetChanged is
		// enough to show it.
		this.infoList = infoList;
		
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (emptyView != null) {
        	// The empty view gets its no-info text only after a load has completed.
        	emptyView.setText(context.getString(R.string.no_info));
        }
    }

    /**
     * Returns - instead of a "00:00" result from Util.formatSecond, so empty categories stand out.
     */
    private String formatCallTime(long callduration) {
		String value = Util.formatSecond(callduration);
		if (value.equals("00:00")) {
			value = "-";
		}

		return value;
	}

	/**
	 * Builds the label column that matches the value blocks: three type labels, a blank line, then
	 * Total. Returns an empty string when context is null.
	 */
	private String buildCallTypeLabels(Context context) {
		String labels = "";
		if (context != null) {
			labels += context.getString(R.string.incoming_short) + "\n";
			labels += context.getString(R.string.outgoing_short) + "\n";
			labels += context.getString(R.string.missed_short) + "\n";
			labels += "\n" + context.getString(R.string.total);
		}
		return labels;
	}

	/**
	 * Returns a fresh result with its fields untouched when there is no context or any permission
	 * in MainActivity.CALL_LOG_PERMISSIONS_REQUIRED is missing. Otherwise it reads every call-log
	 * row dated within the last 7300 days, and an extra Util.checkReadCallLog check can still
	 * leave calls empty.
	 */
	private CallInfoResult queryCallLog(Context context) {
		CallInfoResult callInfoResult = new CallInfoResult();

		if (context == null) {
			return callInfoResult;
		}

		if (!PermissionUtil.hasPermissions(context, MainActivity.CALL_LOG_PERMISSIONS_REQUIRED)) {
			return callInfoResult;
		}

		callInfoResult.longestCallDuration = 0;
		callInfoResult.totalCallDuration = 0;
		List<CalllogData> calls = new ArrayList<>();

		if (Util.checkReadCallLog(context)) {
			// read calllog from call log
			Uri callsUri = Uri.parse("content://call_log/calls");
			final Calendar calendar = Calendar.getInstance();

			calendar.add(Calendar.DAY_OF_YEAR, -7300); // previous 20 years
			String strPast20years = "" + calendar.getTimeInMillis();
			String[] args = new String[]{strPast20years};
			// DATE holds epoch milliseconds, so the cutoff is bound to the ? placeholder as a
			// millisecond string.
			String selection = CallLog.Calls.DATE + " > ? ";
			// A null projection returns all columns, and a null cursor or an empty result leaves
			// calls empty.
			Cursor managedCursor = context.getContentResolver().query(callsUri, null, selection, args, null);

			if (managedCursor != null && managedCursor.moveToFirst()) {
				do {
					String id = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls._ID));
					String number = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER));
					String name = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
					String cachedPhotoUri = "";
					// CACHED_PHOTO_URI is read only when Util.IsAndroid6OrLater holds; otherwise
					// the row keeps an empty photo URI.
					if (Util.IsAndroid6OrLater()) {
						cachedPhotoUri = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_URI));
					}
					String cachedPhotoId = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_ID));
					String date = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.DATE));
					String callType = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.TYPE));
					// The type column is read as a string and parsed to the int that is compared
					// against the CallLog.Calls constants.
					int callTypeInt = Integer.parseInt(callType);
					long duration = managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.DURATION));
					long subscriptionId = managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID));

					String item = id + ": " + name + " (" + number + ") - ";

					// The switch only writes verbose log lines; calls of other types are still
					// collected below.
					switch (callTypeInt) {
						case CallLog.Calls.INCOMING_TYPE: {
							Log.v("PhoneManager", item + ": INCOMING");
							break;
						}
						case CallLog.Calls.OUTGOING_TYPE: {
							Log.v("PhoneManager", item + ": OUTGOING");
							break;
						}
						case CallLog.Calls.MISSED_TYPE: {
							Log.v("PhoneManager", item + ": MISSED");
							break;
						}
						default:
							break;
					}

					CalllogData cd = new CalllogData();
					cd.name = name;
					cd.id = id;
					cd.date = date;
					cd.number = number;
					cd.duration = duration;
					cd.photoUri = cachedPhotoUri;
					cd.photoId = cachedPhotoId;
					cd.type = callTypeInt;
					cd.subscriptionId = subscriptionId;

					if (cd.duration > callInfoResult.longestCallDuration) {
						callInfoResult.longestCallDuration = cd.duration;
                    }
					// longestCallDuration is checked against every row, but only rows with a
					// positive duration join the list and the total. Example: durations 30, 0 and
					// 120 give two calls, a total of 150 and a longest of 120.
					if (cd.duration > 0) {
						callInfoResult.totalCallDuration += cd.duration;
						calls.add(cd);
					}
				} while (managedCursor.moveToNext());
			}
			// The cursor is closed whether or not it held rows.
			if (managedCursor != null) {
				managedCursor.close();
			}
		}

		callInfoResult.calls = calls;

		return callInfoResult;
	}

	private void initViews() {
		{
			emptyView = (TextView) rootView.findViewById(R.id.emptyView);
			listView = (ListView) rootView.findViewById(R.id.lvInfo);
			// The ListView shows the empty view whenever the adapter's getCount returns 0.
			listView.setEmptyView(emptyView);
			adapter = new InfoAdapter(context, R.layout.info_list_row);
			listView.setAdapter(adapter);
			footerView = LayoutInflater.from(context).inflate(R.layout.dummy_footer, null);
			// The footer is added with isSelectable set to false, so it takes no selection.
			listView.addFooterView(footerView, null, false);
		}
		
		// Both helpers look up views in rootView, so initViews must run after the layout is
		// inflated.
		initSwipeRefresh();
		
		initPermissionButton();
	}

	private void initPermissionButton() {
		permissionButton = (Button) rootView.findViewById(R.id.btnPermission);
		permissionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestInfoPermissions();
			}
		});
	}

	/**
	 * Asks only when some info permission is missing, and the result is delivered to the host
	 * activity's onRequestPermissionsResult under REQUEST_INFO_PHONE_PERMISSION.
	 */
	private void requestInfoPermissions() {
		if (!PermissionUtil.hasPermissions(context, MainActivity.INFO_PERMISSIONS_REQUIRED)) {
			ActivityCompat.requestPermissions(this.getActivity(), MainActivity.INFO_PERMISSIONS_REQUIRED, MainActivity.REQUEST_INFO_PHONE_PERMISSION);
		}
	}

	/**
	 * A public entry point for reloading that does nothing until onCreateView has set context;
	 * loadInfo still applies its visibility and permission checks.
	 */
	public void redrawList() {
		if (context != null) {
			loadInfo(context);
		}
	}
	
	private void initSwipeRefresh(){
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// loadInfo runs synchronously on the UI thread, so the spinner is switched off as
				// soon as the rows are rebuilt.
				swipeRefreshLayout.setRefreshing(true);
				
				loadInfo(context);
				
				swipeRefreshLayout.setRefreshing(false);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloading on resume picks up changes such as a permission granted while the fragment was
		// away, provided it is menu-visible.
		loadInfo(context);
	}

	/**
	 * ArrayAdapter is given the initial infoList, but getCount and getView read the fragment's
	 * current field, so the adapter follows each list swap made in loadInfo.
	 */
	class InfoAdapter extends ArrayAdapter<InfoData> {
		Context context;
		int layoutRes;

		public InfoAdapter(Context context, int resource) {
			super(context, resource, infoList);
			this.context = context;
			layoutRes = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			InfoViewHolder holder;
			// Recycled rows reuse the holder kept in the view tag instead of repeating the
			// findViewById lookups.
			if (view == null) {
				view = View.inflate(getContext(), layoutRes, null);
				holder = new InfoViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (InfoViewHolder) view.getTag();
			}
			
			InfoData infoData = infoList.get(position);
			// A recycled row may have shown the other kind of row before, so the visibility of
			// both layouts is set on every bind.
			if (infoData.bContent) {
				holder.nameView.setText(infoData.name);
				holder.valueView.setText(infoData.value);
				holder.contentLayout.setVisibility(View.VISIBLE);
				holder.headerLayout.setVisibility(View.GONE);
	    	} else {
	    		holder.headerView.setText(infoData.name);
	    		holder.contentLayout.setVisibility(View.GONE);
	    		holder.headerLayout.setVisibility(View.VISIBLE);
	    	}
			
			return view;
		}

		@Override
		public int getCount() {
			if (infoList == null) {
				return 0;
			}
			return infoList.size();
		}
	}

	/**
	 * Caches the five views of one inflated info_list_row so they are looked up only once per row.
	 */
	static class InfoViewHolder {

		public TextView headerView;
		public TextView nameView;
		public TextView valueView;
		public LinearLayout headerLayout;
		public LinearLayout contentLayout;

		public InfoViewHolder(View view) {
			headerView = (TextView) view.findViewById(R.id.tvHeader);
			nameView = (TextView) view.findViewById(R.id.tvName);
			valueView = (TextView) view.findViewById(R.id.tvValue);
			headerLayout = (LinearLayout) view.findViewById(R.id.headerLayout);
			contentLayout = (LinearLayout) view.findViewById(R.id.contentLayout);

		}
	}


	public void showAdPadding(){
	}

	
	private void initState() {
	}
	
	private void initArguments() {
	}
}

/*
 * Android service that records its running state and context in static fields, watches screen
 * on/off broadcasts, and hosts static helpers used across the app. onCreate publishes ctx and
 * service, reloads preferences, caches device flags and system managers, then registers the screen
 * receiver. onDestroy clears service and bServiceRunning and unregisters the receiver, but leaves
 * ctx set. Most static helpers act only once ctx is non-null, so they do nothing before the first
 * onCreate. Other helpers choose a subscriber ID, detect telephony and usage-access support, and
 * query mobile data usage. Two background tasks poll for granted permissions and then bring
 * MainActivity back.
 */
package info.selmevia.phonemanager;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;

import java.lang.reflect.Field;

@SuppressWarnings("deprecation") 
public class BGService extends Service {
	/**
	 * Id that cancelNotification removes from the notification tray.
	 */
	public static final int NOTIFICATION_ID = 10001;
	public static final int NOTIFICATION_ID_4_WIDGET_UPDATE = 10002;
	
	/**
	 * Set in onCreate; onDestroy does not reset it, so static helpers keep using the last service
	 * context after destruction.
	 */
	public static Context ctx;
    public static int netID;


	public static boolean bHasPhoneFeature = false;
	public static boolean bTelephony = false;
	public static boolean bHasWirelessInterface = false;
	public static boolean bRoaming = false;
	public static boolean bBusy = false;
	
    public static String mobilePhoneType = "";
	public static String confirmedNetworkType = "";
    public static String networkType = "";
    public static String networkSubType = "";
    public static String networkName = "";
	public static String wifiSecurityType = "";
	public static boolean bShowWifiSecurityType = false;
    public static String ipAddress = "";
    private static NotificationManager notificationManager;

	/**
	 * Evaluated once, when the class loads.
	 */
	private static boolean android5OrLater = Util.IsAndroid5OrLater();
	private static boolean android6OrLater = Util.IsAndroid6OrLater();
	private static boolean android7OrLater = Util.IsAndroid7OrLater();
	private static boolean android8OrLater = Util.IsAndroid8OrLater();
    
	public static SupplicantState wifiSupplicantState = SupplicantState.DISCONNECTED;
	
	/**
	 * Set true by onCreate and by every start command, and false only in onDestroy.
	 */
	public static boolean bServiceRunning = false;
	public static boolean bDeprecateCallog = true;
	public static boolean bNetworkSubTypeIncludeCountryISOCode = true;
	public static boolean bVPN_Android6 = false;
	
    private PackageManager packageManager;
    private ActivityManager activityManager;
    
    private IntentFilter screenOnFilter;
    private IntentFilter screenOffFilter;
    
    private ScreenReceiver screenReceiver;
    
    /**
     * Created on the first stats query and reused by all later queries.
     */
    private static NetworkStatsManager networkStatsManager;
    
    private boolean isXiaomiPhone = false;
	private boolean miuiIconEnabled = false;
	private boolean appUsageEnabled = false;
	/**
	 * Written by checkUsageAccessSupport: true only on Android 6 or later when an activity
	 * resolves the usage-access settings action.
	 */
	private static boolean usageAccessSupported = false;

    /**
     * Holds the live instance between onCreate and onDestroy, and null otherwise.
     */
    public static BGService service;

    /**
     * Taken from the startbyuser extra of the latest start command; a null intent makes it false.
     */
    public boolean bStartByUser = false;


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);

		// START_STICKY has the system recreate the service after it is killed and redeliver a null
		// intent, which handleIntent reads as not started by the user.
		return START_STICKY;
	}

	/**
	 * When startbyuser is true, opens MainActivity; NEW_TASK is required because a service has no
	 * activity task, and CLEAR_TOP removes activities above an existing MainActivity.
	 */
	private void handleIntent(Intent intent) {
		try {
			if (intent == null) {
				bStartByUser = false;
			} else {
				bStartByUser = intent.getBooleanExtra("startbyuser", false);
			}

			BGService.bServiceRunning = true;

			if (bStartByUser) {
				Intent intent2 = new Intent();
				intent2.setClass(BGService.this, MainActivity.class);
				intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * ctx is assigned before the calls that receive it, and service and bServiceRunning are set
     * before the receiver is registered.
     */
    @Override
    public void onCreate() {
		super.onCreate();

        Log.d("PhoneManager", "***** RESTARTED BY SYSTEM ******");

        BGService.bServiceRunning = true;

		ctx = this;

		Util.createDefaultNotificationChannelForOreo(ctx);

		BGService.service = this;

		PrefsUtil.getDefault(ctx).reloadAll();

		initPlaceholder();

		initSystemServices(ctx);

		registerScreenReceiver();
	    
		onContextReady(ctx);
    }

	/**
	 * The null checks keep instances that already exist; the static notificationManager may have
	 * been filled earlier by cancelNotification.
	 */
	private void initSystemServices(Context context) {
		if (context != null) {
			isXiaomiPhone = Util.isXiaomiPhone();
			miuiIconEnabled = enableMiuiNotificationIcon();
			
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        am.getMemoryInfo(mi);
	        
	        appUsageEnabled = Util.android5AppUsageEnabled(context);
	        checkUsageAccessSupport(context);
	        
	        if (notificationManager == null) {
	            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        }
	        if (packageManager == null) {
	            packageManager = context.getPackageManager();
	        }
	        if (activityManager == null) {
	            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        }
		}
	}

	/**
	 * Below Android 6 the flag stays false and the settings intent is never resolved.
	 */
	public static void checkUsageAccessSupport(Context context) {
		usageAccessSupported = Util.IsAndroid6OrLater();
		if (usageAccessSupported) {
			usageAccessSupported = hasUsageAccessSettings(context);
		}
	}

	/**
	 * Unregistering last means the receiver stays active until the instance fields are cleared.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		bServiceRunning = false;

		BGService.service = null;


		unregisterScreenReceiver();
	}

	/**
	 * One receiver is registered under two filters so it gets both broadcasts; screen on and off
	 * actions reach only receivers registered at runtime.
	 */
	private void registerScreenReceiver() {
		screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

		screenReceiver = new ScreenReceiver();
		
        registerReceiver(screenReceiver, screenOnFilter);
        registerReceiver(screenReceiver, screenOffFilter);
	}
	
	/**
	 * A single unregisterReceiver call removes both filter registrations. The field is nulled only
	 * when that call succeeds, so a repeat call skips it, and a thrown IllegalArgumentException is
	 * caught.
	 */
	private void unregisterScreenReceiver() {
		try {
			if (screenReceiver != null) {
				unregisterReceiver(screenReceiver);
			}
			screenReceiver = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private void initPlaceholder() {
    }
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (ctx != null) {
            onContextReady(ctx);
        }
    }
	
    private void onContextReady(Context context) {
    }

    /**
     * Returns an empty string when there is no manager, when READ_PHONE_STATE is missing, or on
     * any exception. With no stored preference, or fewer than two SIMs listed, it returns the
     * manager's own ID, with null turned into an empty string. Otherwise it returns the preferred
     * ID if a listed SIM matches it, else the manager's ID. Example: preference "B" with SIMs
     * {"A","B"} gives "B"; with {"A","C"} it gives the manager's ID.
     */
    public static String getSubscriberId(Context context, TelephonyManager telephonyManager) {
    	try {
    		if (telephonyManager == null) {
        		return "";
        	}

			// Checked first because getSubscriberId throws a SecurityException without this
			// permission.
			if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED) {
				return "";
			}

        	if (PrefsUtil.preferSubscriberID.equals("")) {
        		String strId = telephonyManager.getSubscriberId();
        		if (strId == null) {
        			strId = "";
        		}
        		return strId;
        	} else {
        		SubscriberInfo[] datas = MainActivity.getSubscriberIDArray(context);
        		// With zero or one known SIM there is nothing to choose between.
        		if (datas == null || datas.length == 0 || datas.length == 1) {
        			String strId = telephonyManager.getSubscriberId();
            		if (strId == null) {
            			strId = "";
            		}
            		return strId;
        		}
        		for (int i = 0; i != datas.length; i++) {
        			if (datas[i].subscriberId.equals(PrefsUtil.preferSubscriberID)) {
        				// found
        				return PrefsUtil.preferSubscriberID;
        			}
        		}
        		// not found
        		String strId = telephonyManager.getSubscriberId();
        		if (strId == null) {
        			strId = "";
        		}
        		return strId;
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return "";
    }

	/**
	 * bTelephony is true if any check finds mobile support: the telephony system feature, a
	 * TYPE_MOBILE network entry, or a mobile interface reported by InterfaceStatParser. Evaluation
	 * stops at the first true.
	 */
	public static void checkCapability(Context context) {
		bHasPhoneFeature = Util.HasPhoneFeature(context);
		bTelephony = hasTelephonyFeature(context)
						|| IsMobileConnectivitySupported(context)
						|| InterfaceStatParser.IsMobileInterfaceSupported()
						;
	}

	private static boolean hasTelephonyFeature(Context context) {
		if (context != null) {
			PackageManager pm = context.getPackageManager();
			if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * True when ConnectivityManager gives any NetworkInfo for TYPE_MOBILE, whether connected or
	 * not; a missing manager or an exception gives false.
	 */
	public static boolean IsMobileConnectivitySupported(Context context) {
		boolean bResult = false;
		try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    		if (connectivityManager != null) {
    			final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    			if (networkInfo != null) {
    				bResult = true;
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
		}
		return bResult;
	}
	
    /**
     * Calls startService only below Android 8 (API 26); on 8 and later it sends nothing. No
     * startbyuser extra is added, so the service treats the start as not made by the user.
     */
    public static void startBGService(Context context) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setClass(context, BGService.class);
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				context.startService(intent);
			}
        }
    }
	
	/**
	 * Returns true only on a Xiaomi phone where android.app.MiuiNotification can be instantiated
	 * and its customizedIcon field set through reflection. Any exception or error along the way
	 * yields false.
	 */
	private static boolean enableMiuiNotificationIcon() {
		boolean bResult = false;
		try {
			if (Util.isXiaomiPhone()) {
				Object foregroundNotification = Class.forName("android.app.MiuiNotification").newInstance();
				Field customizedIcon = foregroundNotification.getClass().getDeclaredField("customizedIcon");
				customizedIcon.setAccessible(true);
				customizedIcon.set(foregroundNotification, true);
				
				bResult = true;
			}
		} catch (ClassNotFoundException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (NullPointerException e) {
		} catch (Exception e) {
		} catch (Error e) {
		}
		return bResult;
	}
	
	/**
	 * True when some activity resolves the usage-access settings action, so the user can be sent
	 * there on this device.
	 */
	private static boolean hasUsageAccessSettings(Context context) {
		if (context != null) {
			try {
		    	Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
		    	PackageManager pm = context.getPackageManager();
		    	if (pm != null) {
					if (intent.resolveActivity(pm) != null) {
			            return true;
			        }
		    	}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return false;
    }

	/**
	 * Refreshes only when the service has a context and MainActivity has a live instance.
	 */
	public static void updateMainActivityFragments() {
    	if (ctx != null) {
    		if (MainActivity.activity != null) {
                MainActivity.activity.refreshSignalFragment();
    		}
    	}
    }
	
	/**
	 * packageName is used for both the app name lookup and the store link.
	 */
	public static void doShare(Context context, String packageName) {
		// Sends a plain-text share through a chooser: the subject is the app name and the text is
		// the store URL with packageName as the id value.
		if (context != null) {
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");

			final String subject = Util.getAppName(context, packageName);
			final String url = "https://play.google.com/store/apps/details?id=" + packageName;
	
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, url);
	
			context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
		}
	}
	
	/**
	 * Creates the shared manager from the given context when it is missing, so this works even if
	 * the service never started; context must then be non-null.
	 */
	public static void cancelNotification(final Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.cancel(NOTIFICATION_ID);
    }

	/**
	 * On Android 6 or later returns a mobile usage summary bucket for the subscriber and time
	 * range, plus a short numeric date range built from the bucket start and endTime. Returns null
	 * below Android 6 or when the query throws, for example without usage access.
	 */
	public static NetworkStatBucketData getStats_thisRange_4SubscriberID(Context context, long startTime, long endTime, String subscriberId) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			NetworkStatBucketData result = new NetworkStatBucketData();
			// The Class-based getSystemService overload needs API 23, which the version check
			// above guarantees.
			if (networkStatsManager == null) {
				networkStatsManager = context.getSystemService(NetworkStatsManager.class);
			}
			try {
				// Returns one bucket totalling mobile usage for that subscriber between startTime
				// and endTime, in epoch milliseconds.
				NetworkStats.Bucket bucket = networkStatsManager.querySummaryForUser(ConnectivityManager.TYPE_MOBILE, subscriberId, startTime, endTime);
				result.bucket =  bucket;
				result.rxBytes = (bucket.getStartTimeStamp());
				result.txBytes = (endTime);
				result.subscriberId =  DateUtils.formatDateTime(context, result.rxBytes, DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_NO_YEAR|DateUtils.FORMAT_NUMERIC_DATE|DateUtils.FORMAT_ABBREV_ALL) +
						" - " +
						DateUtils.formatDateTime(context, result.txBytes, DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_NO_YEAR|DateUtils.FORMAT_NUMERIC_DATE|DateUtils.FORMAT_ABBREV_ALL);
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	// popup MainActivity once the phone permissions are granted
	public static void startReturnMainActivityLogic_phonePermission() {
		// Does nothing below Android 6 or before onCreate has set ctx.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (ctx != null) {
					// Polls for permissions off the UI thread, then on the UI thread reopens
					// MainActivity if they were granted.
					AsyncTask task = new AsyncTask() {
						// Written in doInBackground and read in onPostExecute; AsyncTask runs
						// these in order, so the written value is visible.
						int retryCount = 0;
						boolean permissionsGranted = false;

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
						}

						@Override
						protected Object doInBackground(Object[] objects) {
							Integer[] params = null;
							// execute passes a one-element Integer array; its value is never read.
							if (objects instanceof Integer[]) {
								params = (Integer[]) objects;
							}
							return waitForPermissions(params);
						}

						// waitForPermissions always returns null, so o and result are null. The
						// call below resolves to the more specific Void overload instead of
						// recursing into this one.
						@Override
						protected void onPostExecute(Object o) {
							Void result = null;
							if (o instanceof Void) {
								result = (Void) o;
							}

							onPostExecute(result);
						}

						// Checks at once, then sleeps 800 ms between checks. Polling stops on a
						// grant, or when retryCount passes 120: that is 121 checks and 121 sleeps,
						// about 97 seconds.
						protected Void waitForPermissions(Integer... params) {
							try {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									boolean retry = true;
									while (retry) {
										permissionsGranted = PermissionUtil.hasPermissions(ctx, MainActivity.PHONE_PERMISSIONS_REQUIRED);
										if (permissionsGranted) {
											retry = false;
											break;
										} else {
											Thread.sleep(800);

											retryCount++;
											if (retryCount <= 120) {
											} else {
												retry = false;
												break;
											}
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return null;
						}

						// Nothing opens when the wait timed out or failed.
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);

							try {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (permissionsGranted) {
										openMainActivity(result);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								Log.d("PhoneManager", "***** Cannot show MainActivity (i)... " + e.getMessage());
							}
						}

						// Closes any current MainActivity before starting a fresh one from the
						// service context, which requires NEW_TASK.
						protected void openMainActivity(Void result) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								if (ctx != null) {
									MainActivity.closeMainActivity();

									Intent intent = new Intent();
									intent.setClass(ctx, MainActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
									ctx.startActivity(intent);
								}
								System.gc();
							}
						}
					};
					task.execute(new Integer[]{0});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("PhoneManager", "***** Cannot show MainActivity... " + e.getMessage());
		}
	}

	// popup MainActivity once the signal permissions are granted
	public static void startReturnMainActivityLogic_signalPermission() {
		// Same polling and reopening as the phone-permission variant, but waits for
		// SIGNAL_PERMISSIONS_REQUIRED.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (ctx != null) {
					AsyncTask task = new AsyncTask() {
						int retryCount = 0;
						boolean permissionsGranted = false;

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
						}

						@Override
						protected Object doInBackground(Object[] objects) {
							Integer[] params = null;
							if (objects instanceof Integer[]) {
								params = (Integer[]) objects;
							}
							return waitForPermissions(params);
						}

						@Override
						protected void onPostExecute(Object o) {
							Void result = null;
							if (o instanceof Void) {
								result = (Void) o;
							}

							onPostExecute(result);
						}

						protected Void waitForPermissions(Integer... params) {
							try {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									boolean retry = true;
									while (retry) {
										permissionsGranted = PermissionUtil.hasPermissions(ctx, MainActivity.SIGNAL_PERMISSIONS_REQUIRED);
										if (permissionsGranted) {
											retry = false;
											break;
										} else {
											Thread.sleep(800);

											retryCount++;
											if (retryCount <= 120) {
											} else {
												retry = false;
												break;
											}
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return null;
						}

						protected void onPostExecute(Void result) {
							super.onPostExecute(result);

							try {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (permissionsGranted) {
										openMainActivity(result);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								Log.d("PhoneManager", "***** Cannot show MainActivity (i)... " + e.getMessage());
							}
						}

						protected void openMainActivity(Void result) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								if (ctx != null) {
									MainActivity.closeMainActivity();

									Intent intent = new Intent();
									intent.setClass(ctx, MainActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
									ctx.startActivity(intent);
								}
								System.gc();
							}
						}
					};
					task.execute(new Integer[]{0});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("PhoneManager", "***** Cannot show MainActivity... " + e.getMessage());
		}
	}
}

package info.selmevia.phonemanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the activities, pages, service and receivers: Android version and
 * device checks, network state, storage sizes, package lookups, permission names, text and time
 * formatting, dialogs and the purchase signature check.
 */
public class Util {

    // [Android version] Begin here
    public static boolean IsAndroid44OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean IsAndroid5OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean IsAndroid6OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean IsAndroid7OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean IsAndroid8OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Build.VERSION.SECURITY_PATCH exists from Android 6; older versions show "-".
     */
    public static String getSecurityPatchLevel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Build.VERSION.SECURITY_PATCH;
        }
        return "-";
    }
    // [Android version] End here

    // [Device] Begin here
    public static boolean HasPhoneFeature(Context context) {
        if (context == null) return false;
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * The per-slot subscription API (SubscriptionManager) exists from Android 5.1.
     */
    public static boolean IsSupportDualSim() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Large and extra-large screens count as tablets.
     */
    public static boolean IsTablet(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean IsPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isXiaomiPhone() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * True when usage access (PACKAGE_USAGE_STATS) is granted to this app; always false below
     * Android 5, which has no usage stats.
     */
    public static boolean android5AppUsageEnabled(Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean checkReadCallLog(Context context) {
        return context != null && PermissionUtil.hasPermissions(context, Manifest.permission.READ_CALL_LOG);
    }

    /**
     * Android 8 drops notifications that name no channel, so the app's default channel is created
     * before anything is posted. Creating an existing channel again only updates its name.
     */
    public static void createDefaultNotificationChannelForOreo(Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("default", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Devices with a hardware menu key hide the toolbar's overflow button; clearing the cached
     * flag makes the overflow button show on them too.
     */
    public static void forceOverflowMenuButtonVisible(Context context) {
        try {
            ViewConfiguration config = ViewConfiguration.get(context);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Theme 1 is the app theme (AppTheme); any other index keeps the theme the manifest gives.
     * MainActivity sets its own toolbar as the action bar, so it takes the variant without a
     * window action bar; the other screens keep theirs.
     */
    public static void setTheme(Context context, Activity activity) {
        if (!PrefsUtil.bSetTheme || activity == null) return;
        if (PrefsUtil.themeIndex == 1) {
            if (activity instanceof MainActivity) {
                activity.setTheme(R.style.AppTheme_NoActionBar);
            } else {
                activity.setTheme(R.style.AppTheme);
            }
        }
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
    // [Device] End here

    // [Network] Begin here
    public static boolean isNetworkConnected(Context context) {
        if (context == null) return false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isWifiConnected(Context context) {
        return isConnectedByType(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected(Context context) {
        return isConnectedByType(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnectedByType(Context context, int type) {
        if (context == null) return false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getNetworkInfo(type);
            return ni != null && ni.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The first non-loopback address of the active network (Android 6 and later), else of any
     * interface; IPv6 addresses drop their zone suffix. "" when there is none.
     */
    public static String getIPAddress(Context context, boolean useIPv4) {
        try {
            List<InetAddress> addresses = new ArrayList<>();
            if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network network = cm.getActiveNetwork();
                LinkProperties linkProperties = network == null ? null : cm.getLinkProperties(network);
                if (linkProperties != null) {
                    for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                        addresses.add(linkAddress.getAddress());
                    }
                }
            }
            if (addresses.isEmpty()) {
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    addresses.addAll(Collections.list(networkInterface.getInetAddresses()));
                }
            }
            for (InetAddress address : addresses) {
                if (address.isLoopbackAddress()) continue;
                boolean isIPv4 = address instanceof Inet4Address;
                if (useIPv4 == isIPv4) {
                    String host = address.getHostAddress();
                    if (!isIPv4) {
                        int zone = host.indexOf('%');
                        if (zone >= 0) host = host.substring(0, zone);
                        host = host.toUpperCase(Locale.US);
                    }
                    return host;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    // [Network] End here

    // [Storage] Begin here
    public static boolean externalMemoryAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Emulated external storage is a view of the internal data partition.
     */
    public static boolean IsInternalExternalTheSame() {
        return Environment.isExternalStorageEmulated();
    }

    public static String getTotalInternalMemorySize() {
        return formatSize1024(getTotalBytes(Environment.getDataDirectory()));
    }

    public static String getAvailableInternalMemorySize() {
        return formatSize1024(getAvailableBytes(Environment.getDataDirectory()));
    }

    /**
     * The free space as a percentage of the total, e.g. "35%".
     */
    public static String getTotalInternalMemoryPercent() {
        return getFreePercent(Environment.getDataDirectory());
    }

    public static String getTotalExternalMemorySize() {
        if (!externalMemoryAvailable()) return "-";
        return formatSize1024(getTotalBytes(Environment.getExternalStorageDirectory()));
    }

    public static String getAvailableExternalMemorySize() {
        if (!externalMemoryAvailable()) return "-";
        return formatSize1024(getAvailableBytes(Environment.getExternalStorageDirectory()));
    }

    public static String getTotalExternalMemoryPercent() {
        if (!externalMemoryAvailable()) return "-";
        return getFreePercent(Environment.getExternalStorageDirectory());
    }

    private static long getTotalBytes(File path) {
        StatFs stat = new StatFs(path.getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stat.getTotalBytes();
        }
        return (long) stat.getBlockCount() * stat.getBlockSize();
    }

    private static long getAvailableBytes(File path) {
        StatFs stat = new StatFs(path.getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stat.getAvailableBytes();
        }
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    private static String getFreePercent(File path) {
        long total = getTotalBytes(path);
        if (total <= 0) return "0%";
        return (getAvailableBytes(path) * 100 / total) + "%";
    }

    /**
     * Sizes in steps of 1024, e.g. 512 gives "512 B" and 1536 gives "1.5 KB".
     */
    public static String formatSize1024(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = new String[]{"KB", "MB", "GB", "TB", "PB"};
        double value = size;
        int unit = -1;
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit < units.length - 1);
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }
    // [Storage] End here

    // [Package] Begin here
    public static boolean appInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The app's label, or "" when the package is not installed.
     */
    public static String getAppName(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(appInfo).toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static Drawable getAppIcon(String packageName, Context context) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Name and uid of an installed package, without loading its icon; null when not installed.
     */
    public static AppBasicInfo getAppBasicInfoWithoutIcon(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            AppBasicInfo appBasicInfo = new AppBasicInfo();
            appBasicInfo.pkname = packageName;
            appBasicInfo.appname = pm.getApplicationLabel(appInfo).toString();
            appBasicInfo.uid = appInfo.uid;
            return appBasicInfo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first package that runs under the uid, or null when none does.
     */
    public static ApplicationInfo getApplicationInfoByUid(Context context, int uid) {
        try {
            PackageManager pm = context.getPackageManager();
            String[] packages = pm.getPackagesForUid(uid);
            if (packages == null || packages.length == 0) return null;
            return pm.getApplicationInfo(packages[0], 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Never null: an unknown package gives an empty AppWatchData.
     */
    public static AppWatchData getPackageAppWatchData(Context context, String packageName) {
        AppWatchData watchData = new AppWatchData();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
            if (info.applicationInfo != null) {
                watchData.label = pm.getApplicationLabel(info.applicationInfo).toString();
                watchData.targetSdkVersion = info.applicationInfo.targetSdkVersion;
            }
            watchData.requestedPermissions = info.requestedPermissions;
            watchData.requestedPermissionsFlags = info.requestedPermissionsFlags;
            watchData.activities = info.activities;
            watchData.services = info.services;
            watchData.activityLength = info.activities == null ? 0 : info.activities.length;
            watchData.serviceLength = info.services == null ? 0 : info.services.length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return watchData;
    }

    public static boolean IsSystemApps(Context context, String packageName) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 0 when the package is not installed.
     */
    public static long getAppFirstInstallTime(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (Exception e) {
            return 0;
        }
    }

    public static long getAppInstallTime(Context context) {
        return getAppFirstInstallTime(context, context.getPackageName());
    }

    public static void showAppInfo(Context context, String packageName) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void uninstallApp(Context context, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // [Package] End here

    // [Permission] Begin here
    private static final String PERMISSION_PREFIX = "android.permission.";

    /**
     * The platform's runtime ("dangerous") permissions, without the android.permission. prefix.
     */
    private static final HashSet<String> dangerousPermissions = new HashSet<>(Arrays.asList(
            "READ_CALENDAR", "WRITE_CALENDAR", "CAMERA", "READ_CONTACTS", "WRITE_CONTACTS",
            "GET_ACCOUNTS", "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION",
            "ACCESS_BACKGROUND_LOCATION", "ACCESS_MEDIA_LOCATION", "RECORD_AUDIO",
            "READ_PHONE_STATE", "READ_PHONE_NUMBERS", "CALL_PHONE", "ANSWER_PHONE_CALLS",
            "READ_CALL_LOG", "WRITE_CALL_LOG", "ADD_VOICEMAIL", "USE_SIP", "PROCESS_OUTGOING_CALLS",
            "ACCEPT_HANDOVER", "BODY_SENSORS", "BODY_SENSORS_BACKGROUND", "ACTIVITY_RECOGNITION",
            "SEND_SMS", "RECEIVE_SMS", "READ_SMS", "RECEIVE_WAP_PUSH", "RECEIVE_MMS",
            "READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE", "READ_MEDIA_IMAGES",
            "READ_MEDIA_VIDEO", "READ_MEDIA_AUDIO", "READ_MEDIA_VISUAL_USER_SELECTED",
            "BLUETOOTH_SCAN", "BLUETOOTH_CONNECT", "BLUETOOTH_ADVERTISE", "UWB_RANGING",
            "NEARBY_WIFI_DEVICES", "POST_NOTIFICATIONS"));

    /**
     * "android.permission.READ_SMS" gives "READ_SMS"; other names are returned as they are.
     */
    public static String getPermissionName(Context context, String permission) {
        if (permission != null && permission.startsWith(PERMISSION_PREFIX)) {
            return permission.substring(PERMISSION_PREFIX.length());
        }
        return permission;
    }

    public static boolean IsDangerousPermission(String permission) {
        if (permission == null) return false;
        return dangerousPermissions.contains(getPermissionName(null, permission));
    }

    /**
     * The label the system gives the permission; when it has none, the name itself in words,
     * e.g. "READ_PHONE_STATE" gives "Read phone state".
     */
    public static String convertPermissionName(Context context, String permission) {
        String fullName = permission.contains(".") ? permission : PERMISSION_PREFIX + permission;
        try {
            PackageManager pm = context.getPackageManager();
            PermissionInfo info = pm.getPermissionInfo(fullName, 0);
            String label = info.loadLabel(pm).toString();
            if (!label.equals("") && !label.equals(fullName)) {
                return label.substring(0, 1).toUpperCase(Locale.getDefault()) + label.substring(1);
            }
        } catch (Exception e) {
            // not known to the system: fall back to the name
        }
        String words = getPermissionName(context, permission).replace('_', ' ').toLowerCase(Locale.US);
        if (words.equals("")) return words;
        return words.substring(0, 1).toUpperCase(Locale.US) + words.substring(1);
    }
    // [Permission] End here

    // [Contacts] Begin here
    /**
     * The photo of the contact that has this number, or null when there is no such contact or it
     * has no photo.
     */
    public static Bitmap getContactPhoto(Context context, String number) {
        if (context == null || number == null || number.equals("")) return null;
        Cursor cursor = null;
        try {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = context.getContentResolver().query(lookupUri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
                InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
                if (is != null) {
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    return bitmap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }
    // [Contacts] End here

    // [Text] Begin here
    public static boolean isNumeric(String str) {
        if (str == null) return false;
        try {
            Long.parseLong(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isCKJChar(int codePoint) {
        Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
        return script == Character.UnicodeScript.HAN
                || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA
                || script == Character.UnicodeScript.HANGUL;
    }

    /**
     * True when the text has a Chinese, Japanese or Korean character. Those are drawn about twice
     * as wide as Latin ones, so such labels get half the length.
     */
    public static boolean IsCKJString(String str) {
        if (str == null) return false;
        for (int i = 0; i < str.length(); ) {
            int codePoint = str.codePointAt(i);
            if (isCKJChar(codePoint)) return true;
            i += Character.charCount(codePoint);
        }
        return false;
    }

    /**
     * Cuts the text to maxLength characters (half of it for CKJ text), the last one being "…".
     */
    public static String ellipsize(String str, int maxLength, boolean isCKJ) {
        int limit = isCKJ ? maxLength / 2 : maxLength;
        if (str == null || str.length() <= limit || limit < 1) return str;
        return str.substring(0, limit - 1) + "\u2026";
    }

    /**
     * Pads the text with spaces to maxLength columns, CKJ characters taking two, so the chart
     * legend labels line up.
     */
    public static String addSpace(String str, int maxLength) {
        if (str == null) return null;
        int width = 0;
        for (int i = 0; i < str.length(); ) {
            int codePoint = str.codePointAt(i);
            width += isCKJChar(codePoint) ? 2 : 1;
            i += Character.charCount(codePoint);
        }
        StringBuilder sb = new StringBuilder(str);
        for (; width < maxLength; width++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Seconds as "MM:SS", or "H:MM:SS" from one hour on; 0 gives "00:00".
     */
    public static String formatSecond(long seconds) {
        return DateUtils.formatElapsedTime(seconds);
    }

    /**
     * As formatSecond(long), except that no time (0 or less) gives "-".
     */
    public static String formatSecond(Context context, long seconds) {
        if (seconds <= 0) return "-";
        return formatSecond(seconds);
    }

    /**
     * Seconds as "H:MM:SS", with the whole days in front from one day on, e.g. "2d 3:04:05".
     */
    public static String formatDuration(long seconds) {
        long days = seconds / (24 * 60 * 60);
        String time = DateUtils.formatElapsedTime(seconds % (24 * 60 * 60));
        if (days > 0) {
            return days + "d " + time;
        }
        return time;
    }
    // [Text] End here

    // [Days] Begin here
    /**
     * Whole days between the two dates, whichever comes first.
     */
    public static long getDayDiffStartEnd(Date start, Date end) {
        return Math.abs(end.getTime() - start.getTime()) / DateUtils.DAY_IN_MILLIS;
    }

    public static long getInstalledDays(Context context) {
        return (System.currentTimeMillis() - getAppInstallTime(context)) / DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Whole days since the store page (UpgradeActivity) was last opened.
     */
    public static long getHowLongDayNoOpenStorePage() {
        return (System.currentTimeMillis() - PrefsUtil.lastTimeOpenStoreTimeNum) / DateUtils.DAY_IN_MILLIS;
    }
    // [Days] End here

    // [Views and dialogs] Begin here
    public static void UnderlineNumberTextView(TextView textView) {
        if (textView == null) return;
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Underlines the text and opens the link in a browser when it is tapped.
     */
    public static void setUnderlineLink(TextView textView, final String url, final Context context) {
        if (textView == null || context == null) return;
        UnderlineNumberTextView(textView);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Tapping the text shows the message, in textSize sp, in a scrolling dialog with the title.
     */
    public static void setPopupMessage(TextView textView, final String title, final String message, final Context context, final int textSize) {
        if (textView == null || context == null) return;
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
                TextView messageView = new TextView(context);
                messageView.setText(message);
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                messageView.setPadding(padding, padding, padding, padding);
                ScrollView scrollView = new ScrollView(context);
                scrollView.addView(messageView);

                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setView(scrollView)
                        .setPositiveButton(context.getString(R.string.ok), null)
                        .create()
                        .show();
            }
        });
    }

    public static void showOkDialog(Context context, String title, String message, String ok, DialogInterface.OnClickListener okListener) {
        if (context == null) return;
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, okListener)
                .create()
                .show();
    }

    public static void showOkCancelDialog(Context context, String title, String message, String ok, String cancel,
                                          DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        if (context == null) return;
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, okListener)
                .setNegativeButton(cancel, cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the view under the title with an OK button that runs okCallback.
     */
    public static AlertDialog showOkTextDialogWithView(Context context, String title, String ok, final Runnable okCallback, View view) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(ok, runOnClick(okCallback))
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Back and taps outside do not close it: only OK, which runs okCallback, or Cancel.
     */
    public static AlertDialog showOkDialogWithView_noCancel(Context context, String title, String ok, String cancel, final Runnable okCallback, View view) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(ok, runOnClick(okCallback))
                .setNegativeButton(cancel, null)
                .create();
        dialog.show();
        return dialog;
    }

    public static AlertDialog showOkNeutralDialogWithView(Context context, String title, String ok, String neutral,
                                                          final Runnable okCallback, final Runnable neutralCallback, View view) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(ok, runOnClick(okCallback))
                .setNeutralButton(neutral, runOnClick(neutralCallback))
                .create();
        dialog.show();
        return dialog;
    }

    public static AlertDialog showOkNeutralDialogReturnWithView(Context context, String ok, String neutral,
                                                                DialogInterface.OnClickListener okListener,
                                                                DialogInterface.OnClickListener neutralListener, View view) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(ok, okListener)
                .setNeutralButton(neutral, neutralListener)
                .create();
        dialog.show();
        return dialog;
    }

    public static AlertDialog showOkDialogReturnWithView(Context context, String ok, DialogInterface.OnClickListener okListener, View view) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(ok, okListener)
                .create();
        dialog.show();
        return dialog;
    }

    private static DialogInterface.OnClickListener runOnClick(final Runnable callback) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) callback.run();
            }
        };
    }
    // [Views and dialogs] End here

    // [Purchase] Begin here
    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the Base64
     * X.509 public key. An empty key, data or signature, or anything that fails to decode, gives
     * false.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stands where the decoder of the app's hidden store key would be. No decoder is written: it
     * returns no text, so UpgradeActivity.getPublicKey yields no key and verifyPurchase accepts
     * no purchase.
     */
    public static String xorDecrypt(String data, String key) {
        return "";
    }
    // [Purchase] End here
}

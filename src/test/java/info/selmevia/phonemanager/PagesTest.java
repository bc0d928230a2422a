/*
 * Robolectric tests that drive MainActivity's pager pages against faked platform services and read
 * back what each page's list shows. Each test seeds shadowed services (cell info, subscriptions,
 * disk stats, installed packages, call log), then calls startPages with a bitmask of modules and
 * the permissions to grant. The helpers shown and collect flatten an adapter's rows into one
 * string, with visible TextView texts joined by "|" and rows ended by "\n", and assertShows
 * searches that string for substrings. setUp runs before every test, so each page load sees
 * telephony present, AsyncTasks run inline and the stored page and module preferences reset. The
 * subscriptions list is shared by all addSubscription calls in one test.
 */
package info.selmevia.phonemanager;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.provider.CallLog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Signal, SIM, Storage and Info pages as MainActivity's pager shows them, and
 * the MCC/MNC table and sim table rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SubscriberIdShadow.class)
public class PagesTest {
    /**
     * Each flag is a single bit, so they combine with | and startPages tests them with &; for
     * example SIGNAL | SIM is 3, which turns on exactly the Signal and SIM modules.
     */
    static final int SIGNAL = 1, SIM = 2, STORAGE = 4, INFO = 8;

    private Application app;
    /**
     * Kept so a test can drive the lifecycle (pause, resume, stop, destroy) after startPages has
     * built the activity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Grows with each addSubscription call in a test, and the shadow's active list is replaced by
     * the whole list every time.
     */
    private final List<SubscriptionInfo> subscriptions = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Makes the package manager report the telephony feature as present to any code that asks
        // for it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Runs each AsyncTask's work on the calling thread, so background loads finish before a
        // test reads the views.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppStart.resetAppState();
        PrefsUtil prefs = PrefsUtil.getDefault(app);
        // Opens the pager on its first page unless a test stores another page number before
        // startPages.
        prefs.setLastViewPageNum(0);
        // The baseline that signalPageListsCellsWithStrength later turns off to see unregistered
        // cells.
        prefs.setSignalShowOnlyRegistered(true);
        prefs.setModuleCallLog(false);
        prefs.setModuleCallAnalysis(false);
    }

    /** Starts MainActivity with the given modules on and permissions granted. */
    MainActivity startPages(int modules, String... permissions) {
        PrefsUtil prefs = PrefsUtil.getDefault(app);
        // Each module preference comes from its own bit; with modules = STORAGE (4) only the
        // storage module is on.
        prefs.setModuleSignal((modules & SIGNAL) != 0);
        prefs.setModuleSimCard((modules & SIM) != 0);
        prefs.setModuleStorage((modules & STORAGE) != 0);
        prefs.setModuleInfo((modules & INFO) != 0);
        // Granted before the activity is built, so the pages see these permissions from their
        // first load.
        shadowOf(app).grantPermissions(permissions);
        AppStart.registerBillingStandIn();
        // setup() moves the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work posted to the main thread during setup, so fragment views exist before
        // tests look them up.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The text of every visible TextView in every row the list's adapter gives, rows split by "\n". */
    static String shown(AbsListView list) {
        // Reads the adapter the list reports, so for a ListView with header views those header
        // rows are included.
        return shown(list.getAdapter(), list);
    }

    /**
     * Builds each row with a null convertView and the list as parent, so the text reflects the
     * adapter's current data rather than whatever views are on screen.
     */
    static String shown(ListAdapter adapter, ViewGroup list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            collect(adapter.getView(i, null, list), text);
            // The "\n" ends a row, so a substring that spans a row break must include it, as the
            // Info page's call columns do.
            text.append('\n');
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A hidden or gone view adds nothing, and neither does any view inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Appends "|" after every text, so a row whose texts are "LTE 1234" and "-85 dBm"
            // yields "LTE 1234|-85 dBm|".
            text.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /**
     * Checks containment only, not order or exact match, and the failure message carries the whole
     * shown text.
     */
    static void assertShows(String shown, String... parts) {
        for (String part : parts) {
            assertTrue("'" + part + "' not in:\n" + shown, shown.contains(part));
        }
    }

    /**
     * The PCI is fixed at 7, while the cell id and RSRP vary so that each cell's row can be found
     * by its numbers.
     */
    private static CellInfo lteCell(boolean registered, int ci, int rsrp) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(ci).setPci(7).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build()).build();
    }

    /**
     * The id serves as both the subscription id and the key for SubscriberIdShadow; the ICCID is
     * the fixed prefix plus the id, so id 1 gives "894900000000000001".
     */
    private void addSubscription(int id, int slot, String mcc, String mnc, String name, String imsi) {
        subscriptions.add(SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).setMcc(mcc).setMnc(mnc)
                .setDisplayName(name).setCarrierName("Carrier " + id).setIccId("89490000000000000" + id)
                .setCountryIso("de").buildSubscriptionInfo());
        // Republishes the whole accumulated list, so earlier subscriptions stay active.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(subscriptions);
        // Lets the shadowed getSubscriberId(int) return this IMSI for the subscription.
        SubscriberIdShadow.subscriberIds.put(id, imsi);
    }

    /** The Signal page lists the cells with their dBm; only registered ones while that setting is on. */
    @Test
    public void signalPageListsCellsWithStrength() {
        // One registered cell at -85 dBm and one unregistered cell at -110 dBm.
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setAllCellInfo(Arrays.asList(lteCell(true, 1234, -85), lteCell(false, 5678, -110)));
        MainActivity activity = startPages(SIGNAL | SIM, READ_PHONE_STATE, ACCESS_COARSE_LOCATION);

        ListView cells = activity.signalFragment.getView().findViewById(R.id.lvCell);
        assertShows(shown(cells), "LTE 1234|-85 dBm");
        // The unregistered cell's id must be absent while only registered cells are shown.
        assertFalse(shown(cells).contains("5678"));

        PrefsUtil.getDefault(activity).setSignalShowOnlyRegistered(false);
        // The test expects the page to pick up the changed setting when it resumes.
        controller.pause().resume();
        assertShows(shown(cells), "LTE 1234|-85 dBm", "LTE 5678|-110 dBm");

        // Read before teardown so that the same TelephonyManager the fragment listens on can be
        // checked afterwards.
        TelephonyManager telephony = ReflectionHelpers.getField(activity.signalFragment, "telephonyManager");
        controller.pause().stop().destroy();
        // getListenersForFlags is called by reflection; an empty iterator means no signal-strength
        // listener remains once the activity is destroyed.
        assertFalse(ReflectionHelpers.<Iterable<?>>callInstanceMethod(shadowOf(telephony), "getListenersForFlags",
                ClassParameter.from(int.class, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)).iterator().hasNext());
    }

    /**
     * The SIM page and the sim table rule: the SIM page shows each SIM with country and network from
     * the MCC/MNC asset (the SIM's MNC 1 matches "01"); a SIM already in the table is updated
     * (same row, first-seen date kept), an unknown one is added.
     */
    @Test
    public void simPageShowsSimsAndRecordsThem() {
        DBHelperSim db = new DBHelperSim(app);
        // A table row whose subscriber id matches subscription 1 but whose name is stale.
        DataSim known = new DataSim();
        known.setSubscriberid("262011111111111");
        known.setName("Old name");
        // addSimRecord returns the new row id as a long, cast here to compare with getIdpk.
        int knownId = (int) db.addSimRecord(known);
        String firstSeen = db.getSim(knownId).getCreatedate();
        addSubscription(1, 0, "262", "01", "Work", "262011111111111");
        // The second SIM has no row in the table yet.
        addSubscription(2, 1, "440", "20", "Travel", "440202222222222");

        MainActivity activity = startPages(SIGNAL | SIM, READ_PHONE_STATE, ACCESS_COARSE_LOCATION);

        String shown = shown((ListView) activity.simFragment.getView().findViewById(R.id.lvInfo));
        // The MNC is given as "01" but shows as "1", because the builder stores it as a number;
        // the lookup still matches the asset's "01" entry and fills in the country and network.
        assertShows(shown, "SIM 1|", "Name|Work|", "MCC|262|", "MNC|1|", "Country|Germany|", "Network|Telekom|",
                "ICCID|894900000000000001|", "SIM 2|", "Country|Japan|", "Network|SoftBank|", "First seen|" + firstSeen);
        List<DataSim> rows = db.getAllSim();
        // Two rows, not three: the known SIM is updated, not added again.
        assertEquals(2, rows.size());
        // Same row id, with the name changed from "Old name" to "Work" while the first-seen date
        // stays as stored.
        assertEquals(knownId, rows.get(0).getIdpk());
        assertEquals("Work", rows.get(0).getName());
        assertEquals(firstSeen, rows.get(0).getCreatedate());
        assertEquals("440202222222222", rows.get(1).getSubscriberid());
        // The new row takes its carrier name from the subscription, which is "Carrier " + id.
        assertEquals("Carrier 2", rows.get(1).getCarriername());
    }

    /**
     * The Signal, SIM and Info pages hide their permission views while the
     * permissions are held and show them, with the rows emptied, once they are gone.
     */
    @Test
    public void pagesShowPermissionViewsWhenPermissionsAreMissing() {
        // Stores page 2 as the last one viewed, so the pager opens on the third page instead of
        // the first.
        PrefsUtil.getDefault(app).setLastViewPageNum(2);
        shadowOf(app.getSystemService(TelephonyManager.class)).setAllCellInfo(Arrays.asList(lteCell(true, 1234, -85)));
        addSubscription(1, 0, "262", "01", "Work", "262011111111111");
        MainActivity activity = startPages(SIGNAL | SIM | INFO, READ_PHONE_STATE, ACCESS_COARSE_LOCATION);
        // The views are captured once, so the checks after resume look at the same objects.
        View[] pages = {activity.signalFragment.getView(), activity.simFragment.getView(), activity.infoFragment.getView()};
        for (View page : pages) {
            // All three pages hide their permission views while both permissions are held.
            assertEquals(View.GONE, page.findViewById(R.id.permissionLayout).getVisibility());
        }

        // Only READ_PHONE_STATE is revoked and location stays granted, yet all three pages must
        // show their permission views.
        shadowOf(app).denyPermissions(READ_PHONE_STATE);
        // Pausing and resuming makes the pages check the permissions again.
        controller.pause().resume();
        for (View page : pages) {
            assertEquals(View.VISIBLE, page.findViewById(R.id.permissionLayout).getVisibility());
        }
        // The Signal page's cell list and the SIM page's rows are emptied, not left as they were.
        assertEquals(0, ((ListView) pages[0].findViewById(R.id.lvCell)).getAdapter().getCount());
        assertEquals(0, ((ListView) pages[1].findViewById(R.id.lvInfo)).getAdapter().getCount());
    }

    /**
     * Writes a file of that many zero bytes for use as an app's apk; 5000 bytes shows as "4.9 KB"
     * (5000 / 1024 ≈ 4.88).
     */
    private static File apkOfSize(int bytes) throws Exception {
        File apk = File.createTempFile("notes", ".apk");
        apk.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[bytes]);
        }
        return apk;
    }

    /**
     * The Storage page shows internal and external totals and free space and the
     * installed apps by size; tapping an app opens its summary with size, install time,
     * activities, services, the permissions list and the app-info and uninstall actions.
     */
    @Test
    public void storagePageListsSpaceAndAppsAndOpensAppSummary() throws Exception {
        // ShadowStatFs uses a 4096-byte block: 1000 blocks are 4,096,000 bytes (3.9 MB), and 250
        // free blocks are 1,024,000 bytes (1000.0 KB), which is 25%.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage is reported as mounted and not emulated.
        ShadowEnvironment.setIsExternalStorageEmulated(false);
        // 2048 blocks are 8,388,608 bytes (8.0 MB), and 512 free blocks are 2,097,152 bytes (2.0
        // MB), which is 25%.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2048, 512, 512);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.firstInstallTime = 1614870000000L; // 2021-03-04
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = 10123;
        info.applicationInfo.targetSdkVersion = 28;
        // Both apk paths point at the 5000-byte file, whose length the page shows as the app's
        // size.
        info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir = apkOfSize(5000).getPath();
        info.activities = new ActivityInfo[]{new ActivityInfo(), new ActivityInfo()};
        info.activities[0].name = "com.example.notes.Main";
        info.activities[1].name = "com.example.notes.Edit";
        info.services = new ServiceInfo[]{new ServiceInfo()};
        info.services[0].name = "com.example.notes.Sync";
        info.requestedPermissions = new String[]{"android.permission.CAMERA", "android.permission.INTERNET",
                "com.example.notes.OWN"};
        // The flags line up with the permissions by index: only CAMERA is granted. The summary
        // counts "1 / 2", so the package's own permission is neither counted nor listed.
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED, 0, 0};
        shadowOf(app.getPackageManager()).installPackage(info);
        // Ties uid 10123 from the ApplicationInfo to this package.
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, info.packageName);

        // Storage only, and no permissions are granted.
        MainActivity activity = startPages(STORAGE);
        StorageFragment page = activity.storageFragment;
        ListView list = page.getView().findViewById(R.id.lvStorage);
        assertShows(shown(list), "Internal storage|3.9 MB|", "Internal storage free|1000.0 KB / 25%|",
                "External storage|8.0 MB / 25%|", "External storage free|2.0 MB|", "com.example.notes|4.9 KB|");

        int row = 0;
        // The list is ordered by size, so the app's row index is found by its package name.
        while (!page.storageList.get(row).packageName.equals(info.packageName)) {
            row++;
        }
        // Header views are counted in ListView positions, so their number is added to the data row
        // index.
        list.performItemClick(null, row + list.getHeaderViewsCount(), 0);
        AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("4.9 KB", ((TextView) summary.findViewById(R.id.tvUsedSpace)).getText().toString());
        // Two activities and one service come from the PackageInfo built above.
        assertEquals("2", ((TextView) summary.findViewById(R.id.tvActivity)).getText().toString());
        assertEquals("1", ((TextView) summary.findViewById(R.id.tvService)).getText().toString());
        // Only the year of the install time is checked.
        assertTrue(((TextView) summary.findViewById(R.id.tvInstalledTime)).getText().toString().contains("2021"));

        Toolbar toolbar = summary.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_app_info, 0);
        // getNextStartedActivity takes the intent out of the queue, so the next call returns the
        // uninstall intent.
        Intent appInfo = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        assertEquals("package:com.example.notes", appInfo.getDataString());
        toolbar.getMenu().performIdentifierAction(R.id.action_uninstall, 0);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.notes", uninstall.getDataString());

        // The neutral button opens the permissions dialog, which is shown after the main looper
        // runs.
        summary.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog permissions = ShadowAlertDialog.getLatestAlertDialog();
        // "1 / 2" is granted over counted permissions, and 28 is the targetSdkVersion set above.
        assertEquals("Permissions: 1 / 2,  Target SDK: 28",
                ((TextView) permissions.findViewById(R.id.tvSubtitle)).getText().toString());
        String shownPermissions = shown((ListView) permissions.findViewById(R.id.lvPermission));
        assertShows(shownPermissions, "Camera", "Internet");
        assertFalse(shownPermissions.contains("OWN"));
    }

    private void addCall(String number, String name, long minutesAgo, int type, long seconds) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.CACHED_NAME, name);
        // The call's date is now minus the given minutes, in milliseconds; 60 minutes is 3,600,000
        // ms earlier.
        call.put(CallLog.Calls.DATE, System.currentTimeMillis() - minutesAgo * 60000);
        call.put(CallLog.Calls.TYPE, type);
        call.put(CallLog.Calls.DURATION, seconds);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    /**
     * Installs a package that has only a name and a version name, which is all the Info page's
     * version rows need.
     */
    private void installVersion(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * The Info page shows device, uptime, Play versions, call totals and counts and the
     * SIM details; swiping refreshes it.
     */
    @Test
    public void infoPageShowsDeviceCallsAndSimAndRefreshes() {
        // Registers the test provider under the call log authority, so the inserts in addCall land
        // there.
        Robolectric.buildContentProvider(CallLogTestProvider.class).create(CallLog.AUTHORITY);
        addCall("5550101", "Ann", 60, CallLog.Calls.INCOMING_TYPE, 90);
        addCall("5550102", null, 120, CallLog.Calls.OUTGOING_TYPE, 30);
        // A zero-length missed call; the totals below leave it out of both time and count.
        addCall("5550103", null, 180, CallLog.Calls.MISSED_TYPE, 0);
        installVersion("com.google.android.gms", "23.1.0");
        installVersion("com.android.vending", "40.2.1");
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setPhoneCount(1);
        // A single-slot phone with an IMEI in slot 0, shown under the SIM.
        shadowOf(tm).setImei(0, "356938035643809");
        addSubscription(1, 0, "262", "01", "Work", "262011111111111");

        MainActivity activity = startPages(INFO, READ_PHONE_STATE, READ_CALL_LOG);

        View page = activity.infoFragment.getView();
        ListView list = page.findViewById(R.id.lvInfo);
        assertEquals(View.GONE, page.findViewById(R.id.permissionLayout).getVisibility());
        // The column values trace the calls: the incoming call takes 01:30 (90 s) and the outgoing
        // call 00:30, for a total of 02:00 (120 s); the counts are 1 and 1 with 0 on the third
        // line, for a total of 2.
        assertShows(shown(list), "Device|", "Uptime|", "Play services|23.1.0|", "Play Store|40.2.1|",
                "Total call time|", "01:30\n00:30\n-\n\n02:00|", "Number of calls|", "1 \n1 \n0 \n\n2|",
                "Mode|Single SIM|", "Number of SIMs|1 / 1|", "SIM 1|", "ICCID|894900000000000001|",
                "IMEI|356938035643809|", "Name|Work|", "MCC|262|", "Country|Germany|");

        // A second incoming call of 30 s.
        addCall("5550101", "Ann", 30, CallLog.Calls.INCOMING_TYPE, 30);
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // Incoming becomes 90 + 30 = 120 s (02:00) and the total 150 s (02:30); the counts become
        // 2, 1 and 0, for a total of 3.
        assertShows(shown(list), "02:00\n00:30\n-\n\n02:30|", "2 \n1 \n0 \n\n3|");
        // The refresh spinner must be off once the reload finishes.
        assertFalse(swipe.isRefreshing());
        CallLogTestProvider.assertCallCursorsClosed();
    }

    /**
     * Rule: the MCC/MNC lookup through CSVFile finds a pair with leading zeros ignored on either
     * side (an all-zero code keeps one zero), gives null for an unknown or swapped pair, and
     * CSVFile splits each line on commas.
     */
    @Test
    public void mccMncLookupAndCsvRows() {
        // The MNC "1" matches the asset's "01" because leading zeros are ignored.
        MccData telekom = SimFragment.parseCSVFileAndGetMccData(app, "262", "1");
        assertEquals("Germany", telekom.country);
        assertEquals("de", telekom.iso);
        assertEquals("49", telekom.countryCode);
        assertEquals("Telekom", telekom.network);
        assertEquals("Telcel", SimFragment.parseCSVFileAndGetMccData(app, "334", "20").network);
        // Leading zeros on both codes are dropped before comparing, so this matches "262" with
        // "01".
        assertEquals("Telekom", SimFragment.parseCSVFileAndGetMccData(app, "0262", "001").network);
        // "0" matches an all-zero MNC, which keeps one zero.
        assertEquals("China Mobile", SimFragment.parseCSVFileAndGetMccData(app, "460", "0").network);
        assertNull(SimFragment.parseCSVFileAndGetMccData(app, "999", "99"));
        // The pair is swapped, so MCC and MNC are compared by position and nothing matches.
        assertNull(SimFragment.parseCSVFileAndGetMccData(app, "1", "262"));

        // read returns a raw List of String[], one per line, and rows may differ in length, as
        // these of 3 and 2 fields show.
        List rows = new CSVFile(new ByteArrayInputStream("262,01,de\n440,20\n".getBytes())).read();
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("262", "01", "de"), Arrays.asList((String[]) rows.get(0)));
        assertEquals(Arrays.asList("440", "20"), Arrays.asList((String[]) rows.get(1)));
    }
}

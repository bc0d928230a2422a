package info.selmevia.phonemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.telephony.CellInfo;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BGService, the receivers and the permission return, and the network and interface
 * statistics rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The reset must come first, because the statics it clears outlive the previous test's
        // application in this JVM and the lines below build on its defaults.
        AppStart.resetAppState();
        // The reset puts bAskRate back to true, so it is turned off again here, after the reset.
        PrefsUtil.bAskRate = false;
        AppStart.registerBillingStandIn();
        app = RuntimeEnvironment.getApplication();
    }

    private void startService() {
        // Only onCreate is driven here; the test that needs onStartCommand builds the service
        // itself so it can pass an intent and a start id.
        Robolectric.buildService(BGService.class).create();
    }

    private void phoneWithPermissions(boolean granted) {
        // The telephony feature is always on, while the permissions depend on the flag: false
        // leaves the signal permissions ungranted, which the permission return test needs.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        if (granted) {
            shadowOf(app).grantPermissions(MainActivity.SIGNAL_PERMISSIONS_REQUIRED);
        }
    }

    private MainActivity startMain() throws Exception {
        // AppStart.start sets the activity up and idles the main looper, so the activity's posted
        // work has run before it is returned.
        return (MainActivity) AppStart.start(new Intent(app, MainActivity.class));
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so without this idle the assertions would see the
        // state from before the broadcast was handled.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Matches by class among the receivers Robolectric holds for the action, so a receiver
     * registered under another class does not count.
     */
    private boolean hasReceiver(String action, Class<? extends BroadcastReceiver> receiverClass) {
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(action))) {
            if (receiverClass.isInstance(receiver)) {
                return true;
            }
        }
        return false;
    }

    private void activeNetwork(int type, int subType) {
        // A negative type stands for no network at all and leaves the active NetworkInfo null, as
        // in activeNetwork(-1, 0) at the end of the labels test.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    private void cells(int count) {
        List<CellInfo> cells = new ArrayList<>();
        // Every cell is a registered LTE cell, so the count given is the number of rows the signal
        // page's cell list is expected to show.
        for (int i = 0; i != count; i++) {
            cells.add(CellInfoLteBuilder.newBuilder().setRegistered(true).build());
        }
        shadowOf(app.getSystemService(TelephonyManager.class)).setAllCellInfo(cells);
    }

    private void sims(int count) {
        List<SubscriptionInfo> sims = new ArrayList<>();
        for (int i = 0; i != count; i++) {
            // Ids start at 1 while slot indexes start at 0, so sims(2) gives id 1 in slot 0 and id
            // 2 in slot 1.
            sims.add(SubscriptionInfoBuilder.newBuilder().setId(i + 1).setSimSlotIndex(i)
                    .setCarrierName("Carrier " + (i + 1)).setMcc("001").setMnc("01").buildSubscriptionInfo());
            // SubscriberIdShadow answers each subscription id with the subscriber id put here,
            // built from the id so no two SIMs share one.
            SubscriberIdShadow.subscriberIds.put(i + 1, "00101000000000" + (i + 1));
        }
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(sims);
    }

    private static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i != adapter.getCount(); i++) {
            // Only InfoData items are collected, so any other kind of item the adapter holds is
            // skipped.
            if (adapter.getItem(i) instanceof InfoData) {
                names.add(((InfoData) adapter.getItem(i)).name);
            }
        }
        return names;
    }

    /** The service reloads settings, registers the screen receiver; "startbyuser" opens MainActivity. */
    @Test
    public void serviceReloadsSettingsRegistersScreenReceiverAndStartbyuserOpensMain() {
        // Stored as false before the service starts while the reset left the static at true, so
        // the false read on the next check can only come from the service reloading the stored
        // settings.
        PrefsUtil.getPrefs(app).edit().putBoolean(PrefsUtil.SP_SIGNAL_SHOW_ONLY_REGISTERED, false).commit();
        // No startbyuser extra here, so the check below expects no activity to be started.
        Robolectric.buildService(BGService.class).create().startCommand(0, 1);
        assertFalse(PrefsUtil.bSignalShowOnlyRegistered);
        assertTrue(hasReceiver(Intent.ACTION_SCREEN_ON, ScreenReceiver.class));
        assertTrue(hasReceiver(Intent.ACTION_SCREEN_OFF, ScreenReceiver.class));
        assertNull(shadowOf(app).getNextStartedActivity());

        Intent byUser = new Intent(app, BGService.class).putExtra("startbyuser", true);
        // With the extra the service opens MainActivity; the intent carries
        // FLAG_ACTIVITY_NEW_TASK, which Android requires for an activity started from a context
        // that is not an activity.
        Robolectric.buildService(BGService.class, byUser).create().startCommand(0, 2);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** Screen on refreshes the network info, except after the user exited the app. */
    @Test
    public void screenOnRefreshesNetworkInfoUnlessTheAppWasExited() {
        startService();
        activeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // With the exit flag set, screen on must leave networkType at the empty string the reset
        // put there, even though an LTE network is active.
        PrefsUtil.getDefault(app).setExit(true);
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals("", BGService.networkType);

        PrefsUtil.getDefault(app).setExit(false);
        broadcast(Intent.ACTION_SCREEN_ON);
        // Once the flag is cleared, the same screen on fills the info, and the LTE subtype is
        // labelled "4g".
        assertEquals("4g", BGService.networkType);
    }

    /** Screen off closes MainActivity. */
    @Test
    public void screenOffClosesMainActivity() throws Exception {
        startService();
        // The service is created first so that its screen receiver exists before the activity it
        // should close is started.
        Activity main = startMain();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(main.isFinishing());
    }

    /** A network change fills the network info into BGService and refreshes the signal page. */
    @Test
    public void networkChangeFillsNetworkInfoAndRefreshesTheSignalPage() throws Exception {
        phoneWithPermissions(true);
        startService();
        cells(1);
        MainActivity main = startMain();
        ListView cellList = (ListView) main.signalFragment.getView().findViewById(R.id.lvCell);
        cells(2);
        activeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
        // The list still shows one row after the cells changed to two, so the refresh checked
        // below comes from the connectivity broadcast and not from the cell change itself.
        assertEquals(1, cellList.getAdapter().getCount());

        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        // HSPA is labelled "3g".
        assertEquals("3g", BGService.networkType);
        assertEquals(2, cellList.getAdapter().getCount());
    }

    /** A SIM change reloads the settings and refreshes the SIM page and the SIM selector. */
    @Test
    @Config(shadows = SubscriberIdShadow.class)
    public void simChangeReloadsSettingsAndRefreshesSimDependentParts() throws Exception {
        phoneWithPermissions(true);
        startService();
        sims(1);
        MainActivity main = startMain();
        ListView simList = (ListView) main.simFragment.getView().findViewById(R.id.lvInfo);
        // With one SIM the SIM page has no "SIM 2" row.
        assertFalse(rowNames(simList).contains("SIM 2"));

        sims(2);
        // The stored setting is changed behind the static's back, so the false seen after the
        // broadcast shows that the SIM change reloaded the settings.
        PrefsUtil.getPrefs(app).edit().putBoolean(PrefsUtil.SP_SIGNAL_SHOW_ONLY_REGISTERED, false).commit();
        broadcast("android.intent.action.SIM_STATE_CHANGED");
        assertFalse(PrefsUtil.bSignalShowOnlyRegistered);
        assertTrue(rowNames(simList).contains("SIM 2"));
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // With two SIMs the toolbar's SIM selector item is expected to be visible.
        assertTrue(toolbar.getMenu().findItem(R.id.action_select_sim_card).isVisible());
    }

    /** BootReceiver is registered for boot and starts nothing. */
    @Test
    public void bootReceiverIsRegisteredForBootAndStartsNothing() {
        assertTrue(hasReceiver(Intent.ACTION_BOOT_COMPLETED, BootReceiver.class));
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // BootReceiver is registered for the boot action, yet handling it starts neither a service
        // nor an activity.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** After the settings page is opened, BGService waits for the permission and reopens MainActivity. */
    @Test
    public void permissionReturnWaitsForThePermissionAndReopensMain() throws Exception {
        phoneWithPermissions(false);
        startService();
        MainActivity main = startMain();
        final List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the test can run the waiting task on a
        // thread it controls.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        try {
            main.signalFragment.getView().findViewById(R.id.btnPermission).performClick();
            AlertDialog grant = ShadowAlertDialog.getLatestAlertDialog();
            // The positive button of the grant dialog is expected to open this package's details
            // settings page and to queue exactly one background task.
            grant.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent settings = shadowOf(app).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            assertEquals("package:" + app.getPackageName(), settings.getDataString());
            assertEquals(1, tasks.size());

            Thread waiting = new Thread(tasks.get(0));
            waiting.start();
            long deadline = System.currentTimeMillis() + 5000;
            // Spins for up to 5 seconds until the task's thread sits in a timed wait, meaning it
            // is waiting without the permission; the check below then shows nothing was reopened
            // yet.
            while (waiting.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < deadline) {
                Thread.yield();
            }
            ShadowLooper.idleMainLooper();
            assertNull(shadowOf(app).getNextStartedActivity());
            // Granting the permission lets the waiting task finish; join is bounded at 5 seconds
            // and the idle runs what the task handed to the main looper.
            shadowOf(app).grantPermissions(MainActivity.SIGNAL_PERMISSIONS_REQUIRED);
            waiting.join(5000);
            ShadowLooper.idleMainLooper();
        } finally {
            // Put back in finally so that later tests get the default executor even when an
            // assertion above fails.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertNotNull(reopened);
        assertEquals(MainActivity.class.getName(), reopened.getComponent().getClassName());
        assertTrue((reopened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** Rule: network type and subtype labels, the Wi-Fi address format, and no network. */
    @Test
    public void networkInfoLabelsTypesAndSubtypesAndFormatsTheWifiAddress() throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Operator");
        // The country code is appended to each subtype name after two spaces, so LTE becomes "LTE
        // (xx)".
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("xx");
        String unknown = app.getString(R.string.unknown);
        // Each row holds the subtype, its expected type label and its expected subtype name; NR
        // has no label of its own and falls to the unknown string for both.
        Object[][] mobile = {
                {TelephonyManager.NETWORK_TYPE_EDGE, "2g", "EDGE"},
                {TelephonyManager.NETWORK_TYPE_EVDO_B, "3g", "EVDO B"},
                {TelephonyManager.NETWORK_TYPE_LTE, "4g", "LTE"},
                {TelephonyManager.NETWORK_TYPE_NR, unknown, unknown}};
        for (Object[] row : mobile) {
            activeNetwork(ConnectivityManager.TYPE_MOBILE, (Integer) row[0]);
            NetworkChangeReceiver.updateNetworkInfo(app);
            assertEquals(row[1], BGService.networkType);
            assertEquals(row[2] + "  (xx)", BGService.networkSubType);
            assertEquals(row[1], BGService.confirmedNetworkType);
        }
        // The mobile branch takes the network name from the operator name.
        assertEquals("Operator", BGService.networkName);

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The Wi-Fi address is expected back in dotted form and the SSID as the network name.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.254"));
        shadowOf(wifi).setSSID("Home");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        activeNetwork(ConnectivityManager.TYPE_WIFI, 0);
        NetworkChangeReceiver.updateNetworkInfo(app);
        assertEquals("192.168.1.254", BGService.ipAddress);
        assertEquals("Home", BGService.networkName);
        assertEquals(app.getString(R.string.network_type_wifi), BGService.networkType);
        assertTrue(NetworkChangeReceiver.IsWifi());

        // With no active network the app reports itself not connected, clears the address and
        // names the network unknown.
        activeNetwork(-1, 0);
        NetworkChangeReceiver.updateNetworkInfo(app);
        assertFalse(NetworkChangeReceiver.IsConnected());
        assertEquals("", BGService.ipAddress);
        assertEquals(unknown, BGService.networkName);
    }

    /** Rule: interface statistics are read row by row, inactive rows skipped, a broken row ends the read. */
    @Test
    public void interfaceStatsAreParsedRowByRow() throws Exception {
        File stats = File.createTempFile("iface_stat_all", null);
        try (FileWriter out = new FileWriter(stats)) {
            // Per row: name, active flag, four ignored columns, then download bytes and packets
            // and upload bytes and packets, with extra columns ignored. wlan0 gives 1000, 10,
            // 2000, 20; the blank line is passed over; lo has flag 0 and is skipped; rmnet0 is
            // kept; broken has too few columns and ends the read, so eth0 is never reached and two
            // rows remain.
            out.write("wlan0 1 5 6 7 8 1000 10 2000 20 extra\n\n"
                    + "lo 0 1 1 1 1 1 1 1 1\n"
                    + "rmnet0 1 0 0 0 0 300 3 400 4\n"
                    + "broken 1 9\n"
                    + "eth0 1 0 0 0 0 1 1 1 1\n");
        }
        Field statFile = InterfaceStatParser.class.getDeclaredField("statFile");
        statFile.setAccessible(true);
        // The real path is saved before the private static field is pointed at the temporary file,
        // so the finally block can restore it.
        Object kernelFile = statFile.get(null);
        statFile.set(null, stats);
        try {
            List<InterfaceData> rows = InterfaceStatParser.getActiveIfData(app);
            assertEquals(2, rows.size());
            InterfaceData wlan = rows.get(0);
            assertEquals(Arrays.asList("wlan0", 1000L, 10L, 2000L, 20L),
                    Arrays.asList(wlan.name, wlan.downloadByte, wlan.downloadPacket, wlan.uploadByte, wlan.uploadPacket));
            assertEquals("rmnet0", rows.get(1).name);
            assertEquals(400L, rows.get(1).uploadByte);
            // After a read that contains the rmnet0 row, the parser reports mobile interface
            // support.
            assertTrue(InterfaceStatParser.IsMobileInterfaceSupported());
        } finally {
            // Restored so that later tests read the real statistics path again.
            statFile.set(null, kernelFile);
            stats.delete();
        }
    }
}

/*
 * Robolectric tests drive the app's start flow and MainActivity through real clicks on views,
 * dialog buttons and menu items, then check stored preferences, the static PrefsUtil fields,
 * started intents and the dialogs that are shown. Each test begins from setUp, which resets app
 * state, registers the billing hook and dates the install to now. Tests then adjust the shadowed
 * package manager, telephony and subscription services before launching with startMain or the
 * launcher intent. The phone, sim and subscriptions helpers build SIM setups that both
 * MainActivity and the static getSubscriberIDArray read. Dialog checks read ShadowAlertDialog's
 * latest dialog, and clickAndIdle runs posted main-looper work before any assertion.
 */
package info.selmevia.phonemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Start, main screen, module and SIM dialogs, menu, rate dialog; PrefsUtil and the SIM lookup. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SubscriberIdShadow.class)
public class MainActivityTest {
    /**
     * Must equal the app's package, because it resolves the launch intent, looks up the package
     * info whose install time is changed, and forms the expected store links.
     */
    private static final String PKG = "info.selmevia.phonemanager";
    /**
     * Milliseconds per day, 86,400,000; the 24L keeps days * DAY in long, since at 25 days an int
     * product (2,160,000,000) would pass Integer.MAX_VALUE (2,147,483,647).
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Both fields are reassigned in setUp before every test; prefs is the default store that
     * PrefsUtil keys are read from in the assertions.
     */
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The app state reset must come before the billing registration and the launch, so no
        // earlier test's static PrefsUtil values leak in.
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        AppStart.resetAppState();
        AppStart.registerBillingStandIn();
        // An install time of now keeps every test below the 14-day rate threshold, so no rate
        // dialog becomes the latest dialog in tests about other dialogs.
        installedDaysAgo(0);
    }

    /** First launch shows the intro slide; Done records it and opens MainActivity; the next launch skips it. */
    @Test
    public void introDoneIsRecordedAndLaterLaunchesGoStraightToMain() throws Exception {
        // With SP_APP_INTRO_SHOWED unset, the launcher start returns IntroActivity and it stays
        // open.
        Activity intro = AppStart.start(launcherIntent());
        assertTrue(intro instanceof IntroActivity);
        assertFalse(intro.isFinishing());
        assertNotNull(intro.findViewById(R.id.tvPrivacyPolicy));

        intro.findViewById(R.id.done).performClick();
        // The Done click may post its work, so the looper is idled before the flag and the started
        // activity are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean(PrefsUtil.SP_APP_INTRO_SHOWED, false));
        assertTrue(intro.isFinishing());
        assertStarted(MainActivity.class, shadowOf(intro).getNextStartedActivity());

        // Now that the flag is stored, the launched activity finishes at once and forwards
        // straight to MainActivity.
        Activity again = AppStart.start(launcherIntent());
        assertTrue(again.isFinishing());
        assertStarted(MainActivity.class, shadowOf(again).getNextStartedActivity());
    }

    /** Skip opens MainActivity without recording that the intro was shown. */
    @Test
    public void introSkipOpensMainWithoutRecording() throws Exception {
        Activity intro = AppStart.start(launcherIntent());
        intro.findViewById(R.id.skip).performClick();
        ShadowLooper.idleMainLooper();
        // Unlike Done, Skip leaves the flag false, so a later launch would show the intro again.
        assertFalse(prefs.getBoolean(PrefsUtil.SP_APP_INTRO_SHOWED, false));
        assertStarted(MainActivity.class, shadowOf(intro).getNextStartedActivity());
    }

    /** Toolbar, cart button, icon tabs over the enabled pages; stored settings and the last page are restored. */
    @Test
    public void mainScreenLoadsStoredSettingsAndRestoresLastPage() throws Exception {
        // With the telephony feature on, the signal module counts as supported; without it the
        // signal row is greyed, as the test of the module rule shows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // commit writes synchronously, so signal off and page 2 are stored before MainActivity
        // reads them at start.
        prefs.edit().putBoolean(PrefsUtil.SP_MODULE_SIGNAL, false).putInt(PrefsUtil.SP_LAST_VIEW_PAGE_NUM, 2).commit();

        MainActivity main = startMain();
        assertEquals(app.getString(R.string.app_name), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        assertFalse(PrefsUtil.bModuleSignal);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tablayout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // With signal turned off, three enabled pages remain, one tab each.
        assertEquals(3, tabs.getTabCount());
        // At the default screen size tabs carry icons only and no text.
        assertNotNull(tabs.getTabAt(0).getIcon());
        assertNull(tabs.getTabAt(0).getText());
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // The stored page index 2 is restored as the pager's current item.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(main.infoFragment.isAdded());
        assertEquals(View.GONE, main.findViewById(R.id.emptyModuleView).getVisibility());

        // Changing the page writes SP_LAST_VIEW_PAGE_NUM at once; no looper idle is needed before
        // the read.
        pager.setCurrentItem(1);
        assertEquals(1, prefs.getInt(PrefsUtil.SP_LAST_VIEW_PAGE_NUM, -1));

        main.findViewById(R.id.btnCart).performClick();
        assertStarted(UpgradeActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** Tablets keep the page titles on their tabs. */
    @Test
    @Config(qualifiers = "xlarge")
    public void tabletTabsShowTitles() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TabLayout tabs = (TabLayout) startMain().findViewById(R.id.tablayout);
        // Tab 0 holds the signal page, since telephony is on; at the xlarge qualifier it has the
        // title and no icon.
        assertEquals(app.getString(SignalFragment.nameRes), tabs.getTabAt(0).getText());
        assertNull(tabs.getTabAt(0).getIcon());
    }

    /** The module button lists all modules, greys unsupported ones with a note, and a change offers a restart. */
    @Test
    public void moduleChooserGreysUnsupportedAndOffersRestart() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        MainActivity main = startMain();
        main.findViewById(R.id.btnModule).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.modules), shadowOf(dialog).getTitle());
        ListView list = (ListView) dialog.findViewById(R.id.lvModule);
        // The chooser lists the modules in this fixed order, so row positions 0 to 5 map to these
        // names.
        String[] names = {app.getString(SignalFragment.nameRes), app.getString(SimFragment.nameRes),
                app.getString(StorageFragment.nameRes), app.getString(CalllogFragment.nameRes),
                app.getString(CallFragment.nameRes), app.getString(InfoFragment.nameRes)};
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i != names.length; i++) {
            assertEquals(names[i], text(row(list, i), R.id.tvName));
        }
        // The call log row (position 3) is greyed even with telephony on: no checkbox, and the
        // call policy note as subtitle.
        View callLog = row(list, 3);
        assertEquals(View.GONE, callLog.findViewById(R.id.checkbox).getVisibility());
        assertEquals(app.getString(R.string.call_policy_update), text(callLog, R.id.tvSubtitle));

        CheckBox signal = (CheckBox) row(list, 0).findViewById(R.id.checkbox);
        assertTrue(signal.isChecked());
        // Clicking the checkbox writes SP_MODULE_SIGNAL immediately, before the dialog is
        // confirmed.
        signal.performClick();
        assertFalse(prefs.getBoolean(PrefsUtil.SP_MODULE_SIGNAL, true));

        // Confirming a changed selection shows a restart prompt with the reload message.
        clickAndIdle(dialog, DialogInterface.BUTTON_POSITIVE);
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(restart.isShowing());
        assertEquals(app.getString(R.string.reload_module_msg), shadowOf(restart).getMessage());
    }

    /** With no page on, the chooser opens at start and the empty view opens it again. */
    @Test
    public void emptyMainScreenOpensModuleChooser() throws Exception {
        // No telephony feature is set here, so signal is unsupported; with storage also off, no
        // page is on and the chooser opens during start.
        prefs.edit().putBoolean(PrefsUtil.SP_MODULE_STORAGE, false).commit();
        MainActivity main = startMain();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(first.findViewById(R.id.lvModule));
        View empty = main.findViewById(R.id.emptyModuleView);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Dismissing the first dialog makes the empty-view click show a new dialog, which the
        // identity check then proves.
        first.dismiss();
        empty.performClick();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(second != first && second.isShowing());
        assertNotNull(second.findViewById(R.id.lvModule));
    }

    /**
     * Module rule: when no supported module is left on (unsupported ones don't count), the old
     * choice comes back with a warning and the chooser opens again, with no restart.
     */
    @Test
    public void moduleDialogRestoresOldChoiceWhenNothingSupportedIsOn() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.btnModule).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) dialog.findViewById(R.id.lvModule);
        View signal = row(list, 0);
        // Without telephony the signal row has no checkbox and shows the require-telephony note,
        // yet bModuleSignal stays true: that flag alone does not count as a page on.
        assertEquals(View.GONE, signal.findViewById(R.id.checkbox).getVisibility());
        assertEquals(app.getString(R.string.require_telephony_feature), text(signal, R.id.tvSubtitle));
        assertTrue(PrefsUtil.bModuleSignal);

        ((CheckBox) row(list, 2).findViewById(R.id.checkbox)).performClick();
        assertFalse(PrefsUtil.bModuleStorage);
        // On confirm the rule restores storage in both the static field and the stored preference,
        // toasts the warning and reopens the chooser instead of offering a restart.
        clickAndIdle(dialog, DialogInterface.BUTTON_POSITIVE);

        assertTrue(PrefsUtil.bModuleStorage);
        assertTrue(prefs.getBoolean(PrefsUtil.SP_MODULE_STORAGE, false));
        assertEquals(app.getString(R.string.module_warning), ShadowToast.getTextOfLatestToast());
        AlertDialog reopened = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(reopened != dialog && reopened.isShowing());
        assertNotNull(reopened.findViewById(R.id.lvModule));
    }

    /** The SIM item shows only with two SIMs; settings and about open their screens. */
    @Test
    public void menuShowsSimItemOnlyWithTwoSimsAndOpensScreens() throws Exception {
        // With one SIM the select-SIM menu item is hidden.
        phone("310260000000001");
        MainActivity one = startMain();
        assertFalse(menuItemVisible(one, R.id.action_select_sim_card));

        // A second call to phone overwrites subscription 1 in SubscriberIdShadow.subscriberIds and
        // adds subscription 2, so the next start sees two SIMs.
        phone("310260000000001", "310260000000002");
        MainActivity two = startMain();
        assertTrue(menuItemVisible(two, R.id.action_select_sim_card));
        assertTrue(menuItemVisible(two, R.id.action_exit));

        shadowOf(two).clickMenuItem(R.id.action_settings);
        // Settings is started for a result with request code 2.
        assertEquals(2, shadowOf(two).getNextStartedActivityForResult().requestCode);
        shadowOf(two).clickMenuItem(R.id.action_about);
        assertStarted(AboutActivity.class, shadowOf(two).getNextStartedActivity());
    }

    /** The SIM dialog lists the SIMs, a tap stores the preferred one, and a changed SIM offers a restart. */
    @Test
    public void simDialogStoresPreferredSimAndOffersRestart() throws Exception {
        phone("310260000000001", "310260000000002");
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_select_sim_card);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.select_sim_card), shadowOf(dialog).getTitle());
        ListView list = (ListView) dialog.findViewById(R.id.lvSim);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is subscription 2, whose display name comes from the sim helper.
        assertEquals("SIM 2", text(row(list, 1), R.id.tvName));

        // Tapping position 1 stores the id that phone registered for subscription 2 as the
        // preferred subscriber.
        list.performItemClick(row(list, 1), 1, 1);
        assertEquals("310260000000002", prefs.getString(PrefsUtil.SP_PREFER_SUBSCRIBER_ID, ""));

        // Since the stored SIM changed, confirming offers a restart with the reload message.
        clickAndIdle(dialog, DialogInterface.BUTTON_POSITIVE);
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(restart != dialog && restart.isShowing());
        assertEquals(app.getString(R.string.reload_module_msg), shadowOf(restart).getMessage());
    }

    /** Without Play services, share opens a chooser with the store link. */
    @Test
    public void shareWithoutPlayServicesOpensChooserWithStoreLink() throws Exception {
        MainActivity main = startMain();
        // Under the default shadows Play services are not reported available, and the test relies
        // on that for the chooser branch.
        assertNotEquals(ConnectionResult.SUCCESS, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(main));
        shadowOf(main).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND whose text is the web store link built from PKG.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + PKG, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** With Play services available (shadowed) and an invite handler, share sends the invite. */
    @Test
    @Config(shadows = {SubscriberIdShadow.class, PlayServicesAvailable.class})
    public void shareWithPlayServicesSendsInvite() throws Exception {
        // A handler activity is registered in the Play services package so the app invite intent
        // has an activity to resolve to.
        ComponentName handler = new ComponentName("com.google.android.gms", "InviteActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        // The handler package's application info gets the app's own code path as its source
        // directory.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(handler.getPackageName())
                .applicationInfo.sourceDir = app.getPackageCodePath();
        // The filter matches ACTION_APP_INVITE with the DEFAULT category, which implicit activity
        // starts require.
        IntentFilter filter = new IntentFilter(AppInviteInvitation.ACTION_APP_INVITE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);

        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_share);
        // The invite is started for a result, and its deep link extra is the same web store link.
        Intent invite = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AppInviteInvitation.ACTION_APP_INVITE, invite.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + PKG,
                invite.getParcelableExtra(AppInviteInvitation.EXTRA_DEEP_LINK).toString());
    }

    /** Exit stores the flag, cancels the notification, stops the service and ends the process. */
    @Test
    public void exitStoresFlagCancelsNotificationStopsServiceAndEndsProcess() throws Exception {
        MainActivity main = startMain();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted under BGService.NOTIFICATION_ID so that its cancellation on
        // exit can be observed.
        nm.notify(BGService.NOTIFICATION_ID, new Notification.Builder(app, "default").build());
        final List<Integer> exits = new ArrayList<>();
        // Every other permission check passes through the empty overrides, so only exit is
        // intercepted.
        SecurityManager noExit = new SecurityManager() {
            @Override public void checkPermission(Permission perm) {
            }

            @Override public void checkPermission(Permission perm, Object context) {
            }

            // Records the status and throws, so System.exit does not end the test JVM;
            // exits.size() then counts the exit attempts.
            @Override public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(noExit);
        try {
            shadowOf(main).clickMenuItem(R.id.action_exit);
        } finally {
            // Removing the manager in finally keeps it from affecting later tests, even if the
            // click throws.
            System.setSecurityManager(null);
        }
        assertEquals(1, exits.size());
        assertTrue(prefs.getBoolean(PrefsUtil.SP_EXIT, false));
        assertNull(shadowOf(nm).getNotification(BGService.NOTIFICATION_ID));
        // The stop intent is checked with the same class-name comparison as started activities.
        assertStarted(BGService.class, shadowOf(app).getNextStoppedService());
        assertTrue(main.isFinishing());
    }

    /** 14 days after install the rate dialog asks; No clears the flag so it is not asked again. */
    @Test
    public void rateDialogAfterFourteenDaysAndNoClearsIt() throws Exception {
        // Fifteen days passes the 14-day threshold, so the rate question is the latest dialog
        // after start.
        installedDaysAgo(15);
        startMain();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.do_you_rate), shadowOf(rate).getMessage());
        // No writes SP_ASK_RATE false.
        clickAndIdle(rate, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean(PrefsUtil.SP_ASK_RATE, true));

        // The dialog shadow and app state are reset and billing is registered again, so the second
        // start sees only what was stored; the install is still 15 days old, so the stored false
        // flag alone keeps the dialog away.
        ShadowAlertDialog.reset();
        AppStart.resetAppState();
        AppStart.registerBillingStandIn();
        startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Rate rule: not before 14 days; Yes opens the store page and clears the flag too. */
    @Test
    public void rateDialogWaitsFourteenDaysAndYesOpensStore() throws Exception {
        // Thirteen days is below the threshold: no dialog at all.
        installedDaysAgo(13);
        startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Exactly 14 days (plus the minute installedDaysAgo adds) is enough, so the boundary is
        // inclusive.
        installedDaysAgo(14);
        MainActivity main = startMain();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.do_you_rate), shadowOf(rate).getMessage());
        clickAndIdle(rate, DialogInterface.BUTTON_POSITIVE);
        // Yes starts the market URI for PKG and clears both the static flag and the stored one.
        assertEquals("market://details?id=" + PKG, shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(PrefsUtil.bAskRate);
        assertFalse(prefs.getBoolean(PrefsUtil.SP_ASK_RATE, true));
    }

    /** PrefsUtil rule: values written by the setters come back through reloadAll in a fresh instance. */
    @Test
    public void prefsSurviveReloadFromSharedPreferences() throws Exception {
        // Each setter writes to shared preferences; the later reload in a reset state proves it,
        // not just the static fields.
        PrefsUtil p = PrefsUtil.getDefault(app);
        p.setAppIntroShowed(true);
        p.setAskRate(false);
        p.setExit(true);
        p.setLastViewPageNum(4);
        p.setPreferSubscriberID("310260000000002");
        p.setLastTimeOpenStoreTimeNum(123456789L);
        p.setCallLogFilterIndex(2);
        p.setModuleSignal(false);
        p.setModuleStorage(false);
        p.setModuleContact(true);

        AppStart.resetAppState();
        // reloadAll refills the static fields from storage after resetAppState.
        PrefsUtil.getDefault(app).reloadAll();
        assertTrue(PrefsUtil.bAppIntroShowed);
        assertFalse(PrefsUtil.bAskRate);
        assertTrue(PrefsUtil.bExit);
        assertEquals(4, PrefsUtil.lastViewPageNum);
        assertEquals("310260000000002", PrefsUtil.preferSubscriberID);
        assertEquals(123456789L, PrefsUtil.lastTimeOpenStoreTimeNum);
        assertEquals(2, PrefsUtil.callLogFilterIndex);
        assertFalse(PrefsUtil.bModuleSignal);
        assertFalse(PrefsUtil.bModuleStorage);
        assertTrue(PrefsUtil.bModuleContact);
        // bModuleInfo is never set here, so true comes from its default on reload.
        assertTrue(PrefsUtil.bModuleInfo);
    }

    /** getSubscriberIDArray: without permission or subscriptions, or when the lookup fails, one default entry. */
    @Test
    public void subscriberIdsFallBackToOneDefaultEntry() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId("310260000000009");

        // Without READ_PHONE_STATE the result is a single entry that does not carry the telephony
        // subscriber id.
        SubscriberInfo[] noPermission = MainActivity.getSubscriberIDArray(app);
        assertEquals(1, noPermission.length);
        assertEquals("", noPermission[0].subscriberId);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission but no active subscriptions, the single entry takes
        // TelephonyManager's subscriber id and slot 0.
        SubscriberInfo[] noSubscriptions = MainActivity.getSubscriberIDArray(app);
        assertEquals(1, noSubscriptions.length);
        assertEquals("310260000000009", noSubscriptions[0].subscriberId);
        assertEquals(0, noSubscriptions[0].slotIndex);

        // No ids were put into SubscriberIdShadow.subscriberIds in this test, so the per-SIM
        // lookup fails and the same single fallback entry is returned.
        subscriptions(sim(1, 0), sim(2, 1));
        SubscriberInfo[] lookupFailed = MainActivity.getSubscriberIDArray(app);
        assertEquals(1, lookupFailed.length);
        assertEquals("310260000000009", lookupFailed[0].subscriberId);

        // Even one subscription whose lookup fails falls back to the single telephony entry.
        subscriptions(sim(2, 1));
        SubscriberInfo[] oneLookupFailed = MainActivity.getSubscriberIDArray(app);
        assertEquals(1, oneLookupFailed.length);
        assertEquals("310260000000009", oneLookupFailed[0].subscriberId);
    }

    /** getSubscriberIDArray: one entry per SIM with its details; a lone SIM in slot 2 keeps its slot. */
    @Test
    public void subscriberIdsListEachSim() {
        phone("310260000000001", "310260000000002");
        SubscriberInfo[] two = MainActivity.getSubscriberIDArray(app);
        assertEquals(2, two.length);
        assertEquals("310260000000002", two[1].subscriberId);
        assertEquals(1, two[1].slotIndex);
        assertEquals("SIM 2", two[1].displayName);
        assertEquals("Carrier 2", two[1].carrierName);
        // mcc and mnc are built as the strings "310" and "260" and come back as ints.
        assertEquals(310, two[1].mcc);
        assertEquals(260, two[1].mnc);
        assertEquals("us", two[1].countryIso);

        // Subscription 2 keeps its id from the earlier phone call and keeps slot 1, not 0, when it
        // is the only SIM.
        subscriptions(sim(2, 1));
        SubscriberInfo[] secondSlot = MainActivity.getSubscriberIDArray(app);
        assertEquals(1, secondSlot.length);
        assertEquals("310260000000002", secondSlot[0].subscriberId);
        assertEquals(1, secondSlot[0].slotIndex);
    }

    /** Stands in for Play services being installed and up to date. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesAvailable {
        /**
         * Reports SUCCESS for every context, so MainActivity takes the invite branch of share.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    private MainActivity startMain() throws Exception {
        return (MainActivity) AppStart.start(new Intent(app, MainActivity.class));
    }

    /**
     * getLaunchIntentForPackage resolves the manifest's launcher activity; it returns null when
     * the package has none.
     */
    private Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(PKG);
    }

    /** A phone with telephony, READ_PHONE_STATE and one SIM per id, the first being the default. */
    private void phone(String... ids) {
        // ids must not be empty, since ids[0] is read. Example: phone("a", "b") gives subscription
        // 1 in slot 0 mapped to "a" and subscription 2 in slot 1 mapped to "b", with "a" as
        // TelephonyManager's id.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId(ids[0]);
        SubscriptionInfo[] sims = new SubscriptionInfo[ids.length];
        for (int i = 0; i != ids.length; i++) {
            SubscriberIdShadow.subscriberIds.put(i + 1, ids[i]);
            sims[i] = sim(i + 1, i);
        }
        subscriptions(sims);
    }

    /**
     * Display and carrier names carry the id, for example "SIM 2" and "Carrier 2"; every SIM
     * shares the same mcc, mnc and country.
     */
    private SubscriptionInfo sim(int id, int slot) {
        return SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot)
                .setDisplayName("SIM " + id).setCarrierName("Carrier " + id)
                .setMcc("310").setMnc("260").setCountryIso("us").buildSubscriptionInfo();
    }

    private void subscriptions(SubscriptionInfo... sims) {
        // Replaces the whole active subscription list rather than adding to it.
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
                .setActiveSubscriptionInfos(sims);
    }

    private void installedDaysAgo(int days) {
        // For 14 days the install time is now - 1,209,600,000 - 60,000 ms; the extra minute keeps
        // the elapsed time at or above the whole-day count when the app compares it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).firstInstallTime =
                Calendar.getInstance().getTimeInMillis() - days * DAY - 60000;
    }

    private static boolean menuItemVisible(Activity activity, int id) {
        // Reads the menu inflated into the toolbar; findItem returns null if the id is absent,
        // which fails here with an exception.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, so clicks on it exercise the
        // listeners that getView binds, not a row on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void clickAndIdle(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs work posted by the button, such as follow-up dialogs or toasts, before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static void assertStarted(Class<?> expected, Intent intent) {
        assertNotNull(intent);
        // Only the component's class name is compared, so the same check serves activity starts
        // and service stop intents.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }
}

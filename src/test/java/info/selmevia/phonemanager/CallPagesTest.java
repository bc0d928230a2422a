/*
 * Puts the Call log, Call analysis and Contacts pages on a started MainActivity and reads what
 * they show, with call log and contact rows served from memory by CallLogTestProvider. setUp
 * forces the telephony feature, makes AsyncTask work run inline so queries finish before
 * assertions, clears the statics, fixes the chart, range and filter settings and grants the phone,
 * call log and contacts permissions. Each test then inserts calls and contacts through the content
 * resolver, calls show, and reads list text through PagesTest.shown or chart entries through
 * reflection, while hourLabel computes the local hour label a call falls in so the expected bars
 * follow the machine's time zone.
 */
package info.selmevia.phonemanager;

import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static info.selmevia.phonemanager.PagesTest.assertShows;
import static info.selmevia.phonemanager.PagesTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieEntry;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Call log, Call analysis and Contacts pages, which the code keeps off the
 * pager (BGService.bDeprecateCallog; createFragments never adds contacts), put on MainActivity as
 * a shown page would be, with the call log and contacts from CallLogTestProvider. Then the rules
 * of CalllogHelper.getContactName and of the call charts.
 */
@RunWith(RobolectricTestRunner.class)
public class CallPagesTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;

    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Every AsyncTask runs inline on the calling thread, so a page's query has finished by the
        // time show returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppStart.resetAppState();
        // One provider per authority, each with its own in-memory database; contacts inserts and
        // phone lookups go to the second one, and since onCreate clears callCursors, the list
        // starts empty for each test.
        Robolectric.buildContentProvider(CallLogTestProvider.class).create(CallLog.AUTHORITY);
        Robolectric.buildContentProvider(CallLogTestProvider.class).create(ContactsContract.AUTHORITY);
        PrefsUtil prefs = PrefsUtil.getDefault(app);
        // Each test starts from the 365 day range, the pie by person, the hour distribution, the
        // unfiltered call log and page 0, so an expected title such as "By person - 365 days"
        // follows from these values.
        prefs.setCallQueryRangeIndex(CallFragment.CHART_QUERY_TIME_365D);
        prefs.setCallChartTypeIndex(CallFragment.CHART_TYPE_PIE_PERSON);
        prefs.setDistributionCallChartIndex(CallFragment.DISTRIBUTION_HOUR);
        prefs.setCallLogFilterIndex(CalllogFragment.FILTER_ALL);
        prefs.setCallLogChartDistributionModeIndex(CalllogFragment.CALL_LOG_CHART_TYPE_BY_TIME);
        prefs.setLastViewPageNum(0);
        // Of these four modules only the signal module stays on.
        prefs.setModuleSignal(true);
        prefs.setModuleSimCard(false);
        prefs.setModuleStorage(false);
        prefs.setModuleInfo(false);
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CALL_LOG, READ_CONTACTS);
    }

    /** Puts the page on MainActivity as the pager does with the page it shows. */
    private <T extends Fragment> T show(T page) {
        // Registered before every build, because show can run more than once in a test, as the
        // restart test does.
        AppStart.registerBillingStandIn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu is made visible as it is for the page the pager shows, so the toolbar menu
        // actions the tests perform take effect.
        page.setMenuVisibility(true);
        // commitNow adds the page at once over the activity's content, and the idle below runs the
        // work the page posted while starting.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        ShadowLooper.idleMainLooper();
        return page;
    }

    private void addCall(String number, String name, long date, int type, long seconds) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.CACHED_NAME, name);
        call.put(CallLog.Calls.DATE, date);
        call.put(CallLog.Calls.TYPE, type);
        // The duration column holds seconds, so 90 is shown as 01:30.
        call.put(CallLog.Calls.DURATION, seconds);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    private void addContact(String number, String name) {
        ContentValues contact = new ContentValues();
        // The key "number" is the column the provider's phone lookup matches on.
        contact.put("number", number);
        contact.put(ContactsContract.Data.DISPLAY_NAME, name);
        // This path is not "calls", so the provider stores the row in its contacts table.
        app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
    }

    /** The slices of a pie chart as "label=value", in the order the app gave them. */
    private static List<String> slices(View chart) {
        Object dataSet = ReflectionHelpers.getField(((PieChart) chart).getData(), "dataSet");
        List<String> slices = new ArrayList<>();
        for (PieEntry entry : ReflectionHelpers.<List<PieEntry>>getField(dataSet, "entries")) {
            // The label is trimmed and the value cast to long, so a slice reads like "Ann=180".
            slices.add(ReflectionHelpers.<String>getField(entry, "label").trim() + "=" + (long) entry.getValue());
        }
        return slices;
    }

    /** The bars of a bar chart as label to value, in x order. */
    private static Map<String, Long> bars(BarChart chart) {
        BarDataSet set = ReflectionHelpers.getField(chart.getData(), "dataSet");
        Map<String, Long> bars = new LinkedHashMap<>();
        for (int i = 0; i < set.getEntryCount(); i++) {
            BarEntry entry = set.getEntryForIndex(i);
            // Checks that entry i sits at x = i, so the map's insertion order is the bars' x
            // order; each label is taken from the entry's data.
            assertEquals(i, (int) entry.getX());
            bars.put(entry.getData().toString(), (long) ReflectionHelpers.<Float>getField(entry, "y").floatValue());
        }
        return bars;
    }

    private static String hourLabel(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        // The hour has no zero padding, so 2 o'clock gives "2:00", matching the bar labels.
        return calendar.get(Calendar.HOUR_OF_DAY) + ":00";
    }

    /**
     * The Call log page lists the calls with time, newest first, under a count and total
     * header; tapping a call opens that number's calls with their chart by hour.
     */
    @Test
    public void callLogPageListsCallsAndOpensNumberDetail() {
        long now = System.currentTimeMillis();
        Calendar sameHourEarlier = Calendar.getInstance();
        sameHourEarlier.setTimeInMillis(now - HOUR);
        // Taking the hour off first and the two days after keeps this call in the same hour of day
        // as Ann's call an hour ago, so both fall in one bar of the detail chart.
        sameHourEarlier.add(Calendar.DAY_OF_YEAR, -2);
        addCall("5550101", "Ann", sameHourEarlier.getTimeInMillis(), CallLog.Calls.INCOMING_TYPE, 45);
        addCall("5550102", null, now - 2 * HOUR, CallLog.Calls.OUTGOING_TYPE, 30);
        addCall("5550103", null, now - 90 * 60000, CallLog.Calls.MISSED_TYPE, 0);
        // Listed calls are 45, 30 and 90 seconds, 165 seconds in all, hence "3 calls  /  02:45";
        // the missed 5550103 call is not listed, and the rows run newest first: 01:30, 00:30,
        // 00:45.
        addCall("5550101", "Ann", now - HOUR, CallLog.Calls.OUTGOING_TYPE, 90);

        CalllogFragment page = show(CalllogFragment.newInstance());
        activity.calllogFragment = page;

        ListView list = page.getView().findViewById(R.id.lvCall);
        String shown = shown(list);
        assertShows(shown, "3 calls  /  02:45|", "\nAnn|", "|5550101|Outgoing - 01:30|", "\n5550102|",
                "|Outgoing - 00:30|", "|5550101|Incoming - 00:45|");
        assertTrue(shown, shown.indexOf("- 01:30") < shown.indexOf("- 00:30")
                && shown.indexOf("- 00:30") < shown.indexOf("- 00:45") && !shown.contains("5550103"));

        // The position after the header rows is the first call row, Ann's call an hour ago.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        ShadowLooper.idleMainLooper();
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        assertEquals("Ann", toolbar.getTitle().toString());
        // Ann's two calls take 90 + 45 = 135 seconds, shown as 02:15.
        assertEquals("2 calls  /  02:15", toolbar.getSubtitle().toString());
        assertEquals(2, ((ListView) detail.findViewById(R.id.lvDetail)).getAdapter().getCount());
        BarChart chart = (BarChart) ((LinearLayout) detail.findViewById(R.id.chartHolderLayout)).getChildAt(0);
        // Both of Ann's calls land in the hour of now - HOUR, giving 135 in that bar.
        assertEquals(Long.valueOf(135), bars(chart).get(hourLabel(now - HOUR)));
    }

    /** The missed filter lists missed calls, which have no call time, on the page and in the number's detail. */
    @Test
    public void callLogMissedFilterListsMissedCalls() {
        long now = System.currentTimeMillis();
        addCall("5550101", "Ann", now - HOUR, CallLog.Calls.INCOMING_TYPE, 45);
        addCall("5550103", "Cid", now - 2 * HOUR, CallLog.Calls.MISSED_TYPE, 0);
        PrefsUtil.getDefault(app).setCallLogFilterIndex(CalllogFragment.FILTER_MISSED);

        CalllogFragment page = show(CalllogFragment.newInstance());
        ListView list = page.getView().findViewById(R.id.lvCall);
        String shown = shown(list);
        // Only Cid's missed call passes the filter, so the header counts one call and Ann is
        // absent.
        assertShows(shown, "1 calls|", "Cid|");
        assertFalse(shown, shown.contains("Ann"));

        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        ShadowLooper.idleMainLooper();
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, ((ListView) detail.findViewById(R.id.lvDetail)).getAdapter().getCount());
    }

    /** The grant button with the permission held rebinds the page onto its one header and footer. */
    @Test
    public void callLogRebindKeepsOneHeaderAndFooter() {
        long now = System.currentTimeMillis();
        addCall("5550101", "Ann", now - HOUR, CallLog.Calls.INCOMING_TYPE, 45);
        CalllogFragment page = show(CalllogFragment.newInstance());
        // Added after the page was shown, so the 2 calls and 45 + 30 = 75 seconds (01:15) after
        // the click prove the page queried again.
        addCall("5550102", "Bob", now - 2 * HOUR, CallLog.Calls.OUTGOING_TYPE, 30);

        page.getView().findViewById(R.id.btnPermission).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = page.getView().findViewById(R.id.lvCall);
        // After the rebind there is still one header and one footer, not one more of each.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(1, list.getFooterViewsCount());
        assertShows(shown(list), "2 calls  /  01:15|");
    }

    /**
     * The Call analysis page charts talk time by person, call counts by type, and time
     * by hour and by weekday; the range menu narrows the calls charted.
     */
    @Test
    public void callAnalysisPageChartsByPersonTypeHourWeekdayAndRange() {
        long now = System.currentTimeMillis();
        addCall("5550101", "Ann", now - HOUR, CallLog.Calls.INCOMING_TYPE, 120);
        addCall("5550101", "Ann", now - 2 * HOUR, CallLog.Calls.OUTGOING_TYPE, 60);
        addCall("5550102", "Bob", now - 3 * HOUR, CallLog.Calls.INCOMING_TYPE, 30);
        addCall("5550103", null, now - 20 * 24 * HOUR, CallLog.Calls.OUTGOING_TYPE, 600);
        // Ann has 120 + 60 = 180 seconds, Bob 30 and 5550103 600 from twenty days back; the missed
        // call has no time.
        addCall("5550104", null, now - HOUR, CallLog.Calls.MISSED_TYPE, 0);

        CallFragment page = show(CallFragment.newInstance());
        activity.callFragment = page;
        View root = page.getView();
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        // Slices run from the longest talk time down, and 5550103 has no name, so its number is
        // the label.
        assertEquals(Arrays.asList("5550103=600", "Ann=180", "Bob=30"), slices(root.findViewById(R.id.piechart)));
        assertEquals("By person - 365 days", toolbar.getTitle().toString());

        toolbar.getMenu().performIdentifierAction(R.id.action_chart_type, 0);
        assertEquals(View.VISIBLE, root.findViewById(R.id.piechartType).getVisibility());
        // Two outgoing calls (Ann's and 5550103's) and two incoming (Ann's and Bob's); the missed
        // call has no slice.
        assertEquals(Arrays.asList("Outgoing - 2=2", "Incoming - 2=2"), slices(root.findViewById(R.id.piechartType)));

        toolbar.getMenu().performIdentifierAction(R.id.action_chart_distribution, 0);
        toolbar.getMenu().performIdentifierAction(R.id.action_distribution_hour, 0);
        Map<String, Long> hours = bars((BarChart) root.findViewById(R.id.barchart));
        assertEquals(24, hours.size());
        // The bar for the hour of now - HOUR holds Ann's 120 seconds; the missed call in that hour
        // adds nothing.
        assertEquals(Long.valueOf(120), hours.get(hourLabel(now - HOUR)));
        assertEquals(Long.valueOf(30), hours.get(hourLabel(now - 3 * HOUR)));

        toolbar.getMenu().performIdentifierAction(R.id.action_distribution_weekday, 0);
        Map<String, Long> days = bars((BarChart) root.findViewById(R.id.barchart));
        assertEquals(Arrays.asList("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"), new ArrayList<>(days.keySet()));
        // The weekday bars hold every call in the range: 120 + 60 + 30 + 600 = 810 seconds.
        assertEquals(810, days.values().stream().mapToLong(Long::longValue).sum());

        toolbar.getMenu().performIdentifierAction(R.id.action_chart_person, 0);
        toolbar.getMenu().performIdentifierAction(R.id.action_range_week, 0);
        // The week range drops the call from twenty days back, leaving Ann and Bob.
        assertEquals(Arrays.asList("Ann=180", "Bob=30"), slices(root.findViewById(R.id.piechart)));
        assertEquals("By person - 7 days", toolbar.getTitle().toString());
        // Every call log cursor the page took from the provider must have been closed.
        CallLogTestProvider.assertCallCursorsClosed();
    }

    /** The bar chart is emptied for a range without calls, not left with the last range's bars. */
    @Test
    public void callDistributionChartEmptiesForRangeWithoutCalls() {
        addCall("5550103", null, System.currentTimeMillis() - 20 * 24 * HOUR, CallLog.Calls.OUTGOING_TYPE, 600);
        PrefsUtil.getDefault(app).setCallChartTypeIndex(CallFragment.CHART_TYPE_BAR_DISTRIBUTION);
        View root = show(CallFragment.newInstance()).getView();
        BarChart chart = root.findViewById(R.id.barchart);
        assertNotNull(chart.getData());

        ((Toolbar) root.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_range_week, 0);
        // The only call is twenty days old, so the week range has none and the chart data is
        // expected to be null rather than the bars of the 365 day range.
        assertNull(chart.getData());
    }

    /** The chart and range chosen on the Call analysis page are still chosen after the app restarts. */
    @Test
    public void callAnalysisChoiceSurvivesRestart() {
        Toolbar toolbar = show(CallFragment.newInstance()).getView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_chart_type, 0);
        toolbar.getMenu().performIdentifierAction(R.id.action_range_week, 0);
        // The statics go back to their defaults, so the second show must take the type and week
        // choice from the stored settings to get "By type - 7 days".
        PrefsUtil.callChartTypeIndex = CallFragment.CHART_TYPE_PIE_PERSON;
        PrefsUtil.callQueryRangeIndex = CallFragment.CHART_QUERY_TIME_365D;

        toolbar = show(CallFragment.newInstance()).getView().findViewById(R.id.toolbar);
        assertEquals("By type - 7 days", toolbar.getTitle().toString());
    }

    /**
     * The Contacts page shows a cell per number with its name (cached, or looked up in
     * contacts), total call time and call count, longest first.
     */
    @Test
    public void contactsPageShowsNumbersByCallTime() {
        long now = System.currentTimeMillis();
        addContact("5550101", "Ann");
        // These calls carry no cached name, so the page finds "Ann" through the contacts lookup.
        addCall("5550101", null, now - HOUR, CallLog.Calls.INCOMING_TYPE, 90);
        addCall("5550101", null, now - 2 * HOUR, CallLog.Calls.OUTGOING_TYPE, 45);
        addCall("5550102", "Bob", now - 3 * HOUR, CallLog.Calls.INCOMING_TYPE, 300);
        addCall("5550104", null, now - 4 * HOUR, CallLog.Calls.OUTGOING_TYPE, 20);

        ContactFragment page = show(ContactFragment.newInstance());
        activity.contactFragment = page;

        GridViewWithHeaderAndFooter grid = page.getView().findViewById(R.id.gridviewWidget);
        String shown = shown(grid.getOriginalAdapter(), grid);
        // Bob has 300 seconds (05:00), Ann 90 + 45 = 135 (02:15) and 5550104 20 (00:20); 5550104
        // has no name or contact, so its number is shown.
        assertShows(shown, "Bob|", "05:00|", "Ann|", "02:15|", "5550104|", "00:20|");
        assertTrue(shown, shown.indexOf("Bob") < shown.indexOf("Ann") && shown.indexOf("Ann") < shown.indexOf("00:20"));
        // The second line, Ann's cell, carries her count of 2 calls.
        assertTrue(shown, shown.split("\n")[1].contains("|2|"));
        CallLogTestProvider.assertCallCursorsClosed();
    }

    /**
     * Rule: getContactName keeps a cached name (even empty), looks an uncached number up in
     * contacts ("" when not found or without the contacts permission), and gives null for no number.
     */
    @Test
    public void contactNameLookup() {
        addContact("5550101", "Ann");
        assertEquals("Cached", CalllogHelper.getContactName(app, "Cached", "5550101"));
        assertEquals("", CalllogHelper.getContactName(app, "", "5550101"));
        assertEquals("Ann", CalllogHelper.getContactName(app, null, "5550101"));
        assertEquals("", CalllogHelper.getContactName(app, null, "5550199"));
        // A cached name, even the empty one, is kept without a lookup; a number missing from
        // contacts gives "", and an empty number gives null.
        assertNull(CalllogHelper.getContactName(app, null, ""));
        shadowOf(app).denyPermissions(READ_CONTACTS);
        // Without the contacts permission a listed number also gives "".
        assertEquals("", CalllogHelper.getContactName(app, null, "5550101"));
    }

    /**
     * Rule: the person chart keeps six numbers and sums the rest into "Others" from eight numbers
     * on, skipping calls without number or time; the hour chart (which counts calls without
     * number) starts at 5:00, so 14:00 is bar 9 and 2:00 bar 21.
     */
    @Test
    public void callChartDataFromCallLog() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // The calendar keeps the current minutes; only the hour of day is set to 14.
        yesterday.set(Calendar.HOUR_OF_DAY, 14);
        for (int i = 1; i <= 8; i++) {
            addCall("555010" + i, null, yesterday.getTimeInMillis(), CallLog.Calls.INCOMING_TYPE, 100 * i);
        }
        // This call has no number: the pie skips it, while the hour chart counts its 5000 seconds.
        addCall("", null, yesterday.getTimeInMillis(), CallLog.Calls.INCOMING_TYPE, 5000);
        yesterday.set(Calendar.HOUR_OF_DAY, 2);
        addCall("5550101", null, yesterday.getTimeInMillis(), CallLog.Calls.OUTGOING_TYPE, 50);
        // The missed call has no time, so the person chart leaves 5550109 out.
        addCall("5550109", null, yesterday.getTimeInMillis(), CallLog.Calls.MISSED_TYPE, 0);

        View root = show(CallFragment.newInstance()).getView();
        // The six longest numbers are 800 down to 300; Others sums 5550102's 200 with 5550101's
        // 100 + 50, giving 350.
        assertEquals(Arrays.asList("5550108=800", "5550107=700", "5550106=600", "5550105=500", "5550104=400",
                "5550103=300", "Others=350"), slices(root.findViewById(R.id.piechart)));

        ((Toolbar) root.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_chart_distribution, 0);
        Map<String, Long> hours = bars((BarChart) root.findViewById(R.id.barchart));
        // The bars start at 5:00, so index 9 is 5 + 9 = 14:00 and index 21 is 26 - 24 = 2:00.
        assertEquals("14:00", new ArrayList<>(hours.keySet()).get(9));
        assertEquals("2:00", new ArrayList<>(hours.keySet()).get(21));
        // 14:00 holds 100 + 200 + ... + 800 = 3600 seconds plus the 5000 of the call without
        // number.
        assertEquals(Long.valueOf(3600 + 5000), hours.get("14:00"));
        assertEquals(Long.valueOf(50), hours.get("2:00"));
    }
}

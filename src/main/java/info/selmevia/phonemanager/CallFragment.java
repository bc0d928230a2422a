/*
 * Shows statistics from the device call log as one of three charts. The charts are a pie of talk
 * time per phone number, a pie of call counts per call type, and a bar chart of talk time by hour
 * or by weekday. The call log for the chosen time range is read into callLogList, and each draw
 * method rebuilds its chart from that list, so a range change must query again before drawing
 * while a chart type change only redraws. Chart type, range and distribution mode are stored
 * through PrefsUtil and read back from its static fields by the draw, menu and title code. Without
 * call permission the toolbar and charts are hidden and a permission panel is shown instead.
 */
package info.selmevia.phonemanager;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class CallFragment extends Fragment {
    /**
     * Drawable and string resource ids for this page, kept as public static fields.
     */
    public static int iconRes = R.drawable.ic_call_stat;
    public static int nameRes = R.string.phone_call_stat;

    /**
     * Stored range indices. queryCallLog turns each one into a start time 7, 14, 30 or 365 days
     * before now, and turns any other value into a start of 0, which matches every entry.
     */
    public static final int CHART_QUERY_TIME_7D = 0;
    public static final int CHART_QUERY_TIME_14D = 1;
    public static final int CHART_QUERY_TIME_30D = 2;
    public static final int CHART_QUERY_TIME_365D = 3;

    /**
     * Stored chart type indices, read from PrefsUtil.callChartTypeIndex by drawChart,
     * updateMenuState and refreshInfo.
     */
    public static final int CHART_TYPE_PIE_PERSON = 0;
    public static final int CHART_TYPE_PIE_TYPE = 1;
    public static final int CHART_TYPE_BAR_DISTRIBUTION = 2;

    /**
     * Set by loadChartMode and by the two distribution menu items. drawDistributionChart reads the
     * preference value, not this field.
     */
    public int mode = 0; // 0:Hour, 1: Weekday
    /**
     * DISTRIBUTION_HOUR groups calls by Calendar.HOUR_OF_DAY (0 to 23). DISTRIBUTION_DAY groups
     * them by Calendar.DAY_OF_WEEK (1 to 7, with Sunday as 1).
     */
    public static final int DISTRIBUTION_HOUR = 0;
    public static final int DISTRIBUTION_DAY = 1;

    /**
     * Number of top phone numbers that keep their own slice once the person pie has 8 or more
     * distinct numbers. All the other numbers are merged into a single others slice.
     */
    public static final int OTHER_ELEMENT_COUNT = 6; // include others, so 6 + 1 = 7

    private Context context;
    private PieChart pieChart;
    private PieChart pieChartType;
    private BarChart barChart;

    private View rootView;
    private RelativeLayout chartLayout;
    private RelativeLayout permissionLayout;
    private Button permissionButton;
    /**
     * Calls of the current range whose duration is above zero. queryCallLog clears and refills it
     * whenever it has permission, and all three draw methods read it.
     */
    private List<CalllogData> callLogList = new ArrayList<>();

    /**
     * menuVisible mirrors setMenuVisibility. dataLoaded becomes true once a query returns at least
     * one row; until then, each onResume with permission queries again.
     */
    private boolean menuVisible = false;
    private boolean dataLoaded = false;

    /**
     * Returns a new fragment with an empty arguments bundle.
     */
    public static CallFragment newInstance() {
        CallFragment fragment = new CallFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFragmentState();
    }

    private Toolbar toolbar;
    private MenuItem personChartItem;
    private MenuItem typeChartItem;
    private MenuItem distributionChartItem;
    private MenuItem rangeWeekItem;
    private MenuItem range2WeekItem;
    private MenuItem rangeMonthItem;
    private MenuItem rangeYearItem;
    private MenuItem distributionItem;
    private MenuItem distributionHourItem;
    private MenuItem distributionWeekdayItem;

    private View dummyFooter;

    /**
     * Copies the stored distribution mode into mode. A stored value other than hour or day is
     * replaced by DISTRIBUTION_DAY and written back through PrefsUtil, so later reads of the
     * preference also see a valid mode.
     */
    private void loadChartMode() {
        mode = PrefsUtil.distributionCallChartIndex;
        if (mode == DISTRIBUTION_DAY || mode == DISTRIBUTION_HOUR) {
            // ignore
        } else {
            mode = DISTRIBUTION_DAY; // this is a default value
            PrefsUtil prefsUtil = PrefsUtil.getDefault(context);
            prefsUtil.setDistributionCallChartIndex(DISTRIBUTION_DAY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // context must be set before loadChartMode and setupViews. While it is null,
        // hasCallPermission reports no permission and queryCallLog and drawChart do nothing.
        context = getActivity();

        loadChartMode();

        // rootView must exist before setupViews, because every bind, draw and menu step looks up
        // its views in it.
        rootView = inflater.inflate(R.layout.fragment_call, container, false);
        setupViews();

        return rootView;
    }

    private void setupViews() {
        refreshAll();
    }

    /**
     * Runs from onResume. The permission panel or the charts are shown according to the current
     * permission. With permission, the log is reloaded and drawn only while no rows have been
     * loaded yet. The toolbar menu and title are not rebuilt here.
     */
    private void refreshOnResume() {
        boolean hasCallPermission = hasCallPermission();
        if (!hasCallPermission) {
            bindViews();
        } else {
            bindViews();
            if (!dataLoaded) {
                redrawList();
            }
        }
    }


    /**
     * Bound to the permission button. It asks the system for
     * MainActivity.CALL_PERMISSIONS_REQUIRED, or rebuilds the whole page at once when those
     * permissions are already held.
     */
    private void requestCallPermission() {
        boolean hasCallPermission = hasCallPermission();
        if (!hasCallPermission) {
            ActivityCompat.requestPermissions(getActivity(), MainActivity.CALL_PERMISSIONS_REQUIRED,
                    MainActivity.REQUEST_CALL_PERMISSION);
        } else {
            refreshAll();
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        this.menuVisible = menuVisible;
    }

    /**
     * Full rebuild in a fixed order. Views and their visibility come first, then the query, so
     * that drawChart sees the new list. The menu follows, and its updateMenuState sets a generic
     * toolbar title that refreshInfo replaces last.
     */
    private void refreshAll() {
        bindViews();
        loadCallLog();
        drawChart();
        setupMenu();
        refreshInfo();
    }


    /**
     * Looks the views up again from rootView on every call. The button's click listener is
     * replaced each time, not stacked. The toolbar and chart area are swapped against the
     * permission panel according to the current permission.
     */
    private void bindViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        chartLayout = (RelativeLayout) rootView.findViewById(R.id.chartLayout);
        permissionLayout = (RelativeLayout) rootView.findViewById(R.id.permissionLayout);
        permissionButton = (Button) rootView.findViewById(R.id.btnPermission);
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCallPermission();
            }
        });

        // The toolbar is hidden together with the charts, so its menu cannot change settings while
        // no call log can be read.
        boolean hasCallPermission = hasCallPermission();
        if (!hasCallPermission) {
            toolbar.setVisibility(View.GONE);
            chartLayout.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            chartLayout.setVisibility(View.VISIBLE);
            permissionLayout.setVisibility(View.GONE);
        }

    }

    /**
     * For REQUEST_CALL_PERMISSION, hands PermissionUtil a runnable that rebuilds the page,
     * together with the explanation text and the permission list. The block is skipped when the
     * fragment has no activity, because getString and the handler both need one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MainActivity.REQUEST_CALL_PERMISSION:
                if (getActivity() != null) {
                    String permissionDescription = getString(R.string.phone_call_permission_required);
                    String[] permissions_required = MainActivity.CALL_PERMISSIONS_REQUIRED;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            refreshAll();
                        }
                    };
                    PermissionUtil.onRequestPermissionHandler4PhonePermission(getActivity(), runnable,
                            permissionDescription, requestCode, permissions_required);
                }
                break;
        }
    }

    /**
     * Returns false while context is null, that is before onCreateView has run.
     */
    private boolean hasCallPermission() {
        return context != null && PermissionUtil.hasPermissions(context, MainActivity.CALL_PERMISSIONS_REQUIRED);
    }

    /**
     * Clears the toolbar menu and inflates it again on every call, so items are not added twice.
     * It caches the items that updateMenuState marks, then installs the click handler.
     */
    private void setupMenu() {
        dummyFooter = rootView.findViewById(R.id.dummyFooter);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // Clearing first matters because refreshAll can run several times, for example after the
        // permission button or the permission result.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.call_menu);
        Menu menu = toolbar.getMenu();

        distributionItem = menu.findItem(R.id.action_distribution);
        personChartItem = menu.findItem(R.id.action_chart_person);
        typeChartItem = menu.findItem(R.id.action_chart_type);
        distributionChartItem = menu.findItem(R.id.action_chart_distribution);
        distributionHourItem = menu.findItem(R.id.action_distribution_hour);
        distributionWeekdayItem = menu.findItem(R.id.action_distribution_weekday);
        rangeYearItem = menu.findItem(R.id.action_range_year);
        rangeMonthItem = menu.findItem(R.id.action_range_month);
        range2WeekItem = menu.findItem(R.id.action_range_week2);
        rangeWeekItem = menu.findItem(R.id.action_range_week);

        updateMenuState();

        // Each item first stores its choice through PrefsUtil and then redraws. Range items must
        // also call queryCallLog, because callLogList still holds the previous range; chart type
        // and distribution items reuse the loaded list. Returning false tells the toolbar the
        // click was not consumed.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId())
                {
                    case R.id.action_chart_person:
                    {
                        PrefsUtil prefsUtil = PrefsUtil.getDefault(context);
                        prefsUtil.setCallChartTypeIndex(CHART_TYPE_PIE_PERSON);
                        drawChart();
                        updateMenuState();
                    }
                    break;
                    case R.id.action_chart_type:
                    {
                        PrefsUtil prefsUtil = PrefsUtil.getDefault(context);
                        prefsUtil.setCallChartTypeIndex(CHART_TYPE_PIE_TYPE);
                        drawChart();
                        updateMenuState();
                    }
                    break;
                    case R.id.action_chart_distribution:
                    {
                        PrefsUtil prefsUtil = PrefsUtil.getDefault(context);
                        prefsUtil.setCallChartTypeIndex(CHART_TYPE_BAR_DISTRIBUTION);
                        drawChart();
                        updateMenuState();
                    }
                    break;
                    // Both the preference and the mode field are updated. The preference is what
                    // drawDistributionChart actually reads.
                    case R.id.action_distribution_weekday:
                    {
                        PrefsUtil prefsUtil = PrefsUtil.getDefault(context);
                        prefsUtil.setDistributionCallChartIndex(DISTRIBUTION_DAY);
                        mode = DISTRIBUTION_DAY;
                        drawChart();
                        updateMenuState();
                    }
                    break;
                    case R.id.action_distribution_hour:
                    {
                        PrefsUtil prefsUtil = PrefsUtil.getDefault(context);
                        prefsUtil.setDistributionCallChartIndex(DISTRIBUTION_HOUR);
                        mode = DISTRIBUTION_HOUR;
                        drawChart();
                        updateMenuState();
                    }
                    break;
                    // Example: choosing two weeks stores CHART_QUERY_TIME_14D. The new query then
                    // keeps calls dated after now minus 14 days, and the chart is drawn from that
                    // shorter or longer list.
                    case R.id.action_range_week2:
                    {
                        PrefsUtil prefsUtil = PrefsUtil.getDefault(context);
                        prefsUtil.setCallQueryRangeIndex(CHART_QUERY_TIME_14D);
                        range2WeekItem.setChecked(true);
                        queryCallLog();
                        drawChart();
                        updateMenuState();
                    }
                    break;
                    case R.id.action_range_month:
                    {
                        PrefsUtil prefsUtil = PrefsUtil.getDefault(context);
                        prefsUtil.setCallQueryRangeIndex(CHART_QUERY_TIME_30D);
                        rangeMonthItem.setChecked(true);
                        queryCallLog();
                        drawChart();
                        updateMenuState();
                    }
                    break;
                    case R.id.action_range_year:
                    {
                        PrefsUtil prefsUtil = PrefsUtil.getDefault(context);
                        prefsUtil.setCallQueryRangeIndex(CHART_QUERY_TIME_365D);
                        rangeYearItem.setChecked(true);
                        queryCallLog();
                        drawChart();
                        updateMenuState();
                    }
                    break;
                    case R.id.action_range_week:
                    {
                        PrefsUtil prefsUtil = PrefsUtil.getDefault(context);
                        prefsUtil.setCallQueryRangeIndex(CHART_QUERY_TIME_7D);
                        rangeWeekItem.setChecked(true);
                        queryCallLog();
                        drawChart();
                        updateMenuState();
                    }
                    break;
                }

                // Runs after every click, including ids with no case above. It refreshes the
                // host's call list and rebuilds the title that updateMenuState just reset.
                refreshCallListView();
                refreshInfo();

                return false;
            }
        });
    }

    /**
     * Makes the check marks match the stored preferences. Each item is null checked because the
     * items exist only after setupMenu. The distribution submenu and its two items are enabled
     * only for the bar chart, since the hour or weekday mode has no effect on either pie.
     */
    private void updateMenuState() {
        if (toolbar != null) {
            toolbar.setTitle(R.string.call_stat_page_toolbar_title);

            // Distribution marks are set from the preference regardless of the phone feature check
            // below.
            if (PrefsUtil.distributionCallChartIndex == DISTRIBUTION_DAY) {
                if (distributionWeekdayItem != null) {
                    distributionWeekdayItem.setChecked(true);
                }
            } else if (PrefsUtil.distributionCallChartIndex == DISTRIBUTION_HOUR) {
                if (distributionHourItem != null) {
                    distributionHourItem.setChecked(true);
                }
            }

            // Chart type and range marks are set only when BGService.bHasPhoneFeature is true.
            if (BGService.bHasPhoneFeature) {
                switch (PrefsUtil.callChartTypeIndex) {
                    case CHART_TYPE_PIE_PERSON:
                        if (personChartItem != null) {
                            personChartItem.setChecked(true);
                        }
                        if (distributionItem != null) {
                            distributionItem.setEnabled(false);
                        }
                        if (distributionHourItem != null) {
                            distributionHourItem.setEnabled(false);
                        }
                        if (distributionWeekdayItem != null) {
                            distributionWeekdayItem.setEnabled(false);
                        }
                        break;
                    case CHART_TYPE_PIE_TYPE:
                        if (typeChartItem != null) {
                            typeChartItem.setChecked(true);
                        }
                        if (distributionItem != null) {
                            distributionItem.setEnabled(false);
                        }
                        if (distributionHourItem != null) {
                            distributionHourItem.setEnabled(false);
                        }
                        if (distributionWeekdayItem != null) {
                            distributionWeekdayItem.setEnabled(false);
                        }
                        break;
                    case CHART_TYPE_BAR_DISTRIBUTION:
                        if (distributionChartItem != null) {
                            distributionChartItem.setChecked(true);
                        }
                        if (distributionItem != null) {
                            distributionItem.setEnabled(true);
                        }
                        if (distributionHourItem != null) {
                            distributionHourItem.setEnabled(true);
                        }
                        if (distributionWeekdayItem != null) {
                            distributionWeekdayItem.setEnabled(true);
                        }
                        break;
                }

                // The range check follows the same stored index that queryCallLog uses to compute
                // its start time.
                switch (PrefsUtil.callQueryRangeIndex) {
                    case CHART_QUERY_TIME_14D:
                        if (range2WeekItem != null) {
                            range2WeekItem.setChecked(true);
                        }
                        break;
                    case CHART_QUERY_TIME_30D:
                        if (rangeMonthItem != null) {
                            rangeMonthItem.setChecked(true);
                        }
                        break;
                    case CHART_QUERY_TIME_365D:
                        if (rangeYearItem != null) {
                            rangeYearItem.setChecked(true);
                        }
                        break;
                    case CHART_QUERY_TIME_7D:
                        if (rangeWeekItem != null) {
                            rangeWeekItem.setChecked(true);
                        }
                        break;
                    // An unknown range index marks the year item.
                    default:
                        if (rangeYearItem != null) {
                            rangeYearItem.setChecked(true);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Builds the toolbar title from chart type and range. For example, the person chart over 30
     * days gives the call_person string, " - ", then the call_range_month string. An unknown chart
     * type starts from an empty string, and an unknown range adds nothing.
     */
    public void refreshInfo() {
        if (toolbar != null) {
            String title = "";

            switch (PrefsUtil.callChartTypeIndex) {
                case CHART_TYPE_PIE_PERSON:
                    title = getString(R.string.call_person);
                    break;
                case CHART_TYPE_PIE_TYPE:
                    title = getString(R.string.call_type);
                    break;
                case CHART_TYPE_BAR_DISTRIBUTION:
                    title = getString(R.string.call_distribution);
                    break;
            }
            switch (PrefsUtil.callQueryRangeIndex) {
                case CHART_QUERY_TIME_7D:
                    title = title + " - " + getString(R.string.call_range_week);
                    break;
                case CHART_QUERY_TIME_14D:
                    title = title + " - " + getString(R.string.call_range_week2);
                    break;
                case CHART_QUERY_TIME_30D:
                    title = title + " - " + getString(R.string.call_range_month);
                    break;
                case CHART_QUERY_TIME_365D:
                    title = title + " - " + getString(R.string.call_range_year);
                    break;
            }

            toolbar.setTitle(title);
        }
    }

    /**
     * Asks the host's call log list fragment to redraw after a menu change. Any exception,
     * including a host that is not a MainActivity, is only printed.
     */
    private void refreshCallListView() {
        try {
            if (getActivity() != null) {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity.calllogFragment != null) {
                    mainActivity.calllogFragment.redrawList(true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Shows one of the three charts according to the stored chart type and hides the others first;
     * an unknown type leaves all three hidden. The chart views are looked up again because
     * drawChart also runs from onConfigurationChanged and from menu clicks.
     */
    private void drawChart() {
        if (rootView != null) {
            pieChart = (PieChart) rootView.findViewById(R.id.piechart);
            pieChartType = (PieChart) rootView.findViewById(R.id.piechartType);
            barChart = (BarChart) rootView.findViewById(R.id.barchart);
        }

        if (context != null) {
            // All charts are hidden before one is shown, so switching type never leaves two charts
            // visible.
            pieChart.setVisibility(View.GONE);
            pieChartType.setVisibility(View.GONE);
            barChart.setVisibility(View.GONE);

            if (PrefsUtil.callChartTypeIndex == CHART_TYPE_PIE_PERSON) {
                pieChart.setVisibility(View.VISIBLE);
                drawPersonPieChart(context, pieChart);
            } else if (PrefsUtil.callChartTypeIndex == CHART_TYPE_PIE_TYPE) {
                pieChartType.setVisibility(View.VISIBLE);
                drawTypePieChart(context, pieChartType);
            } else if (PrefsUtil.callChartTypeIndex == CHART_TYPE_BAR_DISTRIBUTION) {
                barChart.setVisibility(View.VISIBLE);
                drawDistributionChart(context, barChart);
            }

        }
    }

    /**
     * Guards the query on context. queryCallLog checks context again and also checks the read
     * permission.
     */
    private void loadCallLog() {
        if (context != null) {
            queryCallLog();
        }
    }

    /**
     * Without read permission the method returns before clearing, so callLogList keeps whatever an
     * earlier query loaded.
     */
    private void queryCallLog() {
        if (context == null) {
            return;
        }

        boolean hasReadCallLogPermission = Util.checkReadCallLog(context);
        if (!hasReadCallLogPermission) {
            return;
        }

        // The list is cleared before the new query, so a range change replaces the rows instead of
        // adding to them.
        callLogList.clear();
        Uri allCalls = CallLog.Calls.CONTENT_URI;
        Calendar calendar = Calendar.getInstance();
        // Start of the range in epoch milliseconds. Example: with CHART_QUERY_TIME_7D it is the
        // current time moved back 7 calendar days by Calendar.add. An unknown index keeps 0, so
        // the DATE > 0 filter below passes every entry.
        long sdata = 0;
        switch (PrefsUtil.callQueryRangeIndex) {
            case CHART_QUERY_TIME_7D:
                calendar.add(Calendar.DAY_OF_YEAR, -7);
                sdata = calendar.getTimeInMillis();
                break;
            case CHART_QUERY_TIME_14D:
                calendar.add(Calendar.DAY_OF_YEAR, -14);
                sdata = calendar.getTimeInMillis();
                break;
            case CHART_QUERY_TIME_30D:
                calendar.add(Calendar.DAY_OF_YEAR, -30);
                sdata = calendar.getTimeInMillis();
                break;
            case CHART_QUERY_TIME_365D:
                calendar.add(Calendar.DAY_OF_YEAR, -365);
                sdata = calendar.getTimeInMillis();
                break;
        }
        // The start time is passed as a selection argument, not joined into the where string.
        // Projection and sort order are null, so all columns come back in the provider's default
        // order.
        String where = CallLog.Calls.DATE + " > ? ";
        String[] selectionArgs = {sdata + ""};
        Cursor cursor = context.getContentResolver().query(allCalls, null, where, selectionArgs, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Columns are looked up by name with getColumnIndex on every row.
                String id = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
                String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));

                String photoUri = "";
                // CACHED_PHOTO_URI is read only when Util.IsAndroid6OrLater is true; otherwise
                // photoUri stays the empty string.
                if (Util.IsAndroid6OrLater()) {
                    photoUri = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_URI));
                }
                String photoId = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_ID));
                String date = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
                // TYPE is read as a string and parsed to the integer call type. The type pie and
                // the per-number counts compare that integer against the CallLog.Calls constants.
                int type = Integer.parseInt(cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE)));
                long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));

                // Verbose log line for incoming, outgoing and missed calls. Other types are not
                // logged but are still stored.
                String showText = id + ": " + name + " (" + number + ") - ";
                switch (type) {
                    case CallLog.Calls.INCOMING_TYPE:
                        Log.v("PhoneManager", showText + ": INCOMING");
                        break;
                    case CallLog.Calls.OUTGOING_TYPE:
                        Log.v("PhoneManager", showText + ": OUTGOING");
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        Log.v("PhoneManager", showText + ": MISSED");
                        break;
                }

                CalllogData calllogData = new CalllogData();
                calllogData.name = name;
                calllogData.id = id;
                calllogData.date = date;
                calllogData.number = number;
                calllogData.duration = duration;
                calllogData.photoUri = photoUri;
                calllogData.photoId = photoId;
                calllogData.type = type;

                // Only calls with a duration above 0 seconds are kept. Every chart, including the
                // call type counts, therefore ignores zero-length calls.
                if (calllogData.duration > 0) {
                    callLogList.add(calllogData);
                }

            } while (cursor.moveToNext());

            // Set only when the cursor had at least one row, so an empty range leaves dataLoaded
            // false and the next resume queries again.
            dataLoaded = true;
        }
        // The cursor is closed whether or not it had any rows.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Reloads and redraws without rebuilding the menu or the title; refreshOnResume uses it.
     */
    public void redrawList() {
        loadCallLog();
        drawChart();
    }

    /**
     * Builds the call type pie. There is one slice per call type, sized by how many kept calls had
     * that type and labelled with the type name and its count. Calls without a number are skipped.
     * totalDuration only tells an empty result from a filled one.
     */
    private void drawTypePieChart(Context context, PieChart pieChartX) {
        if (context != null) {

            // Palette used by slices in entry order. MPAndroidChart starts again from the first
            // color when there are more entries than colors.
            int[] colors = new int[] {
                    Color.parseColor("#2196F3"),
                    Color.parseColor("#7C4DFF"),
                    Color.parseColor("#109618"),
                    Color.parseColor("#FF9900"),
                    Color.parseColor("#DC3912"),
                    Color.parseColor("#64DD17"),
                    Color.parseColor("#1804f4"),
                    Color.parseColor("#E25668"),
                    Color.parseColor("#E28956"),
                    Color.parseColor("#E2CF56")
            };

            ArrayList<PieEntry> yvals = new ArrayList<PieEntry>();
            // The Hashtable finds a type's bucket in one lookup, and datalist keeps the buckets
            // for sorting and for building the slices.
            Hashtable<Integer, CallingTypeData> data = new Hashtable();
            List<CallingTypeData> datalist = new ArrayList();

            long totalDuration = 0;
            for (int i = 0; i != callLogList.size(); i++) {
                CalllogData calllogData = callLogList.get(i);

                // Calls with a null or empty number are left out of both the counts and the
                // duration total.
                if (calllogData.number == null || calllogData.number.equals("")) {
                    continue;
                }

                // The first call of a type creates its bucket with a count of 1. Later calls of
                // that type only raise the count.
                if (data.containsKey(calllogData.type) == false) {
                    CallingTypeData callData = new CallingTypeData();
                    callData.type = calllogData.type;
                    if (calllogData.type == CallLog.Calls.INCOMING_TYPE) {
                        callData.name = context.getString(R.string.incoming);
                    } else if (calllogData.type == CallLog.Calls.OUTGOING_TYPE) {
                        callData.name = context.getString(R.string.outgoing);
                    } else if (calllogData.type == CallLog.Calls.MISSED_TYPE) {
                        callData.name = context.getString(R.string.missed);
                    }
                    callData.typeCount++;
                    data.put(callData.type, callData); // Add to hashtable
                    datalist.add(callData); // Add to list
                } else {
                    CallingTypeData callData = data.get(calllogData.type);
                    callData.typeCount++;
                }

                totalDuration += calllogData.duration;
            }

            // Sorts the buckets by descending type value, so the slice order follows the
            // CallLog.Calls constants, not the counts.
            Collections.sort(datalist, new Comparator() {
                @Override
                public int compare(Object object1, Object object2) {
                    CallingTypeData callData1 = (CallingTypeData) object1;
                    CallingTypeData callData2 = (CallingTypeData) object2;
                    return compareCallingTypes(callData1, callData2);
                }

                public int compareCallingTypes(CallingTypeData callData1, CallingTypeData callData2) {
                    if (callData1.type > callData2.type) {
                        return -1;
                    } else if (callData1.type < callData2.type) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            // For an empty result the first palette entry is replaced, the same way as in the
            // person pie.
            if (totalDuration == 0) {
                colors[0] = Color.parseColor("#F5F5F5"); // it is hardcoded color for empty data
            }

            boolean isTablet = context != null && Util.IsTablet(context);

            // Slices are added only when some duration was summed; otherwise yvals stays empty.
            // The label is rebuilt here because the count is known only after the loop. Example:
            // 12 incoming calls give the incoming string followed by " - 12", plus the x_time
            // string when PrefsUtil.bChineseLocale is set.
            long totalCount = 0;
            if (totalDuration > 0) {
                for (int j = 0; j != datalist.size(); j++) {
                    CallingTypeData callingTypeData = datalist.get(j);
                    totalCount += callingTypeData.typeCount;
                    if (callingTypeData.type == CallLog.Calls.INCOMING_TYPE) {
                        callingTypeData.name = context.getString(R.string.incoming) + " - " + callingTypeData.typeCount;
                    } else if (callingTypeData.type == CallLog.Calls.OUTGOING_TYPE) {
                        callingTypeData.name = context.getString(R.string.outgoing) + " - " + callingTypeData.typeCount;
                    } else if (callingTypeData.type == CallLog.Calls.MISSED_TYPE) {
                        callingTypeData.name = context.getString(R.string.missed) + " - " + callingTypeData.typeCount;
                    }

                    if (PrefsUtil.bChineseLocale) {
                        callingTypeData.name += context.getString(R.string.x_time);
                    }
                    // The slice value is the call count, and the index j is stored as entry data.
                    yvals.add(new PieEntry(callingTypeData.typeCount, callingTypeData.name, j));
                }
            }

            PieDataSet dataSet = new PieDataSet(yvals, "");
            dataSet.setColors(colors);
            // Zero slice space draws the slices edge to edge.
            dataSet.setSliceSpace(0f);

            int centerTextSizeDP = 12;
            int pieChartPercentVisibleSize = 10;
            if (context != null) {
                centerTextSizeDP = Util.px2dip(context, context.getResources().getDimension(R.dimen.pie_chart_font_size_dp));
                pieChartPercentVisibleSize = Util.px2dip(context, context.getResources().getDimension(R.dimen.pie_chart_percent_font_size_dp));
            }

            PieData pieData = new PieData();
            pieData.setDataSet(dataSet);
            // With percent values on, the formatter below receives each slice's share in percent,
            // not the raw count.
            pieChartX.setUsePercentValues(true);

            // Percent labels are rounded to whole numbers. They are hidden below 5 percent and
            // when one slice holds everything. Example: counts 12, 6 and 2 show 60%, 30% and 10%;
            // counts 30 and 1 show about 96.8% as 97% and leave the 3.2% slice without a label.
            pieData.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    DecimalFormat df = new DecimalFormat("###,###,###");
                    if (value == 100) {
                        return "";
                    } else {
                        if (value >= 5) {
                            return df.format(value) + "%";
                        } else {
                            return "";
                        }
                    }
                }
            });

            pieData.setDrawValues(true);
            pieData.setValueTextColor(Color.WHITE);
            pieData.setValueTextSize(pieChartPercentVisibleSize);

            // The legend is vertical, aligned top-left and drawn outside the pie with its spacing
            // removed. It is hidden when there is no data.
            Legend l = pieChartX.getLegend();
            l.setEnabled(true);
            l.setWordWrapEnabled(true);
            l.setTextColor(Color.DKGRAY);
            l.setTextSize(centerTextSizeDP);
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.VERTICAL);
            l.setDrawInside(false);
            l.setWordWrapEnabled(true);
            l.setYEntrySpace(0f);
            l.setXEntrySpace(0f);
            l.setXOffset(0f);
            l.setStackSpace(0f);
            l.setYOffset(-50.0f);

            pieChartX.getLegend().setPosition(Legend.LegendPosition.LEFT_OF_CHART_CENTER);
            if (totalDuration == 0) {
                pieChartX.getLegend().setEnabled(false);
            }


            // The centre shows the number_of_call string over the total count of the listed types,
            // with x_time appended for Chinese locale. With no data the total is 0.
            String totalText = totalCount + "";
            if (PrefsUtil.bChineseLocale) {
                totalText += context.getString(R.string.x_time);
            }
            if (totalText.equals("-")) {
                totalText = "";
            } else {
                totalText = "\n" + totalText;
            }
            pieChartX.setCenterText(context.getString(R.string.number_of_call) + totalText);
            pieChartX.setCenterTextSize(centerTextSizeDP);
            pieChartX.setCenterTextColor(Color.DKGRAY);

            // An empty description keeps MPAndroidChart's default description text off the chart.
            pieChartX.getDescription().setText("");
            pieChartX.setData(pieData);

            pieChartX.setEntryLabelTextSize(centerTextSizeDP);
            pieChartX.setEntryLabelColor(Color.WHITE);
            pieChartX.setDrawSliceText(false);
            pieChartX.setRotationEnabled(false);

            // A transparent hole and a zero transparent circle radius let the centre text sit on
            // the page background.
            pieChartX.setHoleColor(Color.TRANSPARENT);
            pieChartX.setTransparentCircleRadius(0f);

            pieChartX.offsetLeftAndRight(0);
            pieChartX.setExtraOffsets(0, 0, 0, 0); // left, top, right, bottom

            if (totalDuration > 0) {
                Util.px2dip(context, context.getResources().getDimension(R.dimen.daily_net_chart_width_half_pie_chart_shift));
                float pieChartWidth = pieChartX.getWidth();

                Log.d("PhoneManager", "*** Pie width: " + pieChartWidth);
            } else {
                // Without data the centre text is drawn light gray instead of dark gray.
                pieChartX.setCenterTextColor(Color.LTGRAY);
            }

            pieChartX.setVisibility(View.VISIBLE);
        } else {
            pieChartX.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the person pie. Calls are grouped by phone number, each slice is the summed talk time
     * of one number, and the centre shows the total talk time. Calls without a number are skipped.
     * A number with no cached name is labelled by the number itself.
     */
    private void drawPersonPieChart(Context context, PieChart pieChartX) {
        if (context != null) {

            int[] colors = new int[] {
                    Color.parseColor("#2196F3"),
                    Color.parseColor("#7C4DFF"),
                    Color.parseColor("#109618"),
                    Color.parseColor("#FF9900"),
                    Color.parseColor("#DC3912"),
                    Color.parseColor("#64DD17"),
                    Color.parseColor("#1804f4"),
                    Color.parseColor("#E25668"),
                    Color.parseColor("#E28956"),
                    Color.parseColor("#E2CF56")
            };

            ArrayList<PieEntry> yvals = new ArrayList<PieEntry>();
            Hashtable<String, CalllogPieData> data = new Hashtable();
            List<CalllogPieData> datalist = new ArrayList();

            long totalDuration = 0;
            for (int i = 0; i != callLogList.size(); i++) {
                CalllogData calllogData = callLogList.get(i);

                if (calllogData.number == null || calllogData.number.equals("")) {
                    continue;
                }

                // The first call of a number fixes its label name; later calls add to the
                // duration, the call count and the per-type counts. Example: two calls from one
                // number of 30 s and 90 s give one bucket with totalDuration 120 and callCount 2.
                if (data.containsKey(calllogData.number) == false) {
                    CalllogPieData calllogPieData = new CalllogPieData();
                    calllogPieData.name = calllogData.name;
                    if (calllogPieData.name == null || calllogPieData.name.equals("")) {
                        calllogPieData.name = calllogData.number;
                    }
                    calllogPieData.number = calllogData.number;
                    calllogPieData.totalDuration = calllogData.duration;
                    calllogPieData.callCount = 1;
                    if (calllogData.type == CallLog.Calls.INCOMING_TYPE) {
                        ++calllogPieData.incomingCount;
                    }
                    if (calllogData.type == CallLog.Calls.OUTGOING_TYPE) {
                        ++calllogPieData.outgoingCount;
                    }
                    if (calllogData.type == CallLog.Calls.MISSED_TYPE) {
                        ++calllogPieData.missedCount;
                    }

                    data.put(calllogPieData.number, calllogPieData);
                    datalist.add(calllogPieData);
                } else {
                    CalllogPieData calllogPieData = data.get(calllogData.number);
                    calllogPieData.totalDuration += calllogData.duration;
                    ++calllogPieData.callCount;
                    if (calllogData.type == CallLog.Calls.INCOMING_TYPE) {
                        ++calllogPieData.incomingCount;
                    }
                    if (calllogData.type == CallLog.Calls.OUTGOING_TYPE) {
                        ++calllogPieData.outgoingCount;
                    }
                    if (calllogData.type == CallLog.Calls.MISSED_TYPE) {
                        ++calllogPieData.missedCount;
                    }
                }

                totalDuration += calllogData.duration;
            }

            // Sorts by descending total duration, so the numbers with the most talk time come
            // first. Equal totals fall back to name order, which is never null because of the
            // number fallback.
            Collections.sort(datalist, new Comparator() {
                @Override
                public int compare(Object object1, Object object2) {
                    CalllogPieData pieData1 = (CalllogPieData) object1;
                    CalllogPieData pieData2 = (CalllogPieData) object2;
                    return compareCalllogPieData(pieData1, pieData2);
                }

                public int compareCalllogPieData(CalllogPieData pieData1, CalllogPieData pieData2) {
                    if (pieData1.totalDuration > pieData2.totalDuration) {
                        return -1;
                    } else if (pieData1.totalDuration < pieData2.totalDuration) {
                        return 1;
                    } else {
                        return pieData1.name.compareTo(pieData2.name);
                    }
                }
            });

            if (totalDuration == 0) {
                colors[0] = Color.parseColor("#F5F5F5"); // it is hardcoded color for empty data
            }


            // The label width limit is 35 characters on tablets and 20 on other devices.
            long otherDuration = 0;
            boolean isTablet = context != null && Util.IsTablet(context);
            int maxStrLength = isTablet ? 35 : 20;
            if (totalDuration > 0) {
                // With up to 7 numbers, each number gets its own slice. With 8 or more, only the
                // first OTHER_ELEMENT_COUNT sorted numbers keep a slice and the rest add to
                // otherDuration. Example with 10 numbers: positions 0 to 5 are drawn and 6 to 9
                // are summed into one others slice, for 7 slices in total.
                if (datalist.size() < 8) {
                    for (int j = 0; j != datalist.size(); j++) {
                        CalllogPieData calllogPieData = datalist.get(j);
                        String labelX = "";
                        if (calllogPieData.name.equals("")) {
                            calllogPieData.name = calllogPieData.number;
                        }

                        labelX = calllogPieData.name;

                        // Strings that Util.IsCKJString accepts are shortened once longer than
                        // half the limit (10 characters on phones); other strings only when above
                        // the full limit. Both kinds then go through Util.ellipsize with the full
                        // limit and Util.addSpace to the same width.
                        boolean isCKJ = Util.IsCKJString(labelX.trim());
                        if (isCKJ) {
                            int minLength = maxStrLength / 2;
                            if (labelX.length() > minLength) {
                                labelX = Util.ellipsize(labelX, maxStrLength, isCKJ);
                            }
                        } else {
                            if (labelX.length() > maxStrLength) {
                                labelX = Util.ellipsize(labelX, maxStrLength, isCKJ);
                            }
                        }

                        labelX = Util.addSpace(labelX, maxStrLength);

                        yvals.add(new PieEntry(calllogPieData.totalDuration, labelX, j));
                    }
                } else {
                    for (int j = 0; j != datalist.size(); j++) {
                        CalllogPieData calllogPieData = datalist.get(j);
                        String labelX = "";
                        if (calllogPieData.name == null || calllogPieData.name.equals("")) {
                            calllogPieData.name = calllogPieData.number;
                        }
                        labelX = calllogPieData.name;

                        boolean isCKJ = Util.IsCKJString(labelX.trim());
                        if (isCKJ) {
                            int minLength = maxStrLength / 2;
                            if (labelX.length() > minLength) {
                                labelX = Util.ellipsize(labelX, maxStrLength, isCKJ);
                            }
                        } else {
                            if (labelX.length() > maxStrLength) {
                                labelX = Util.ellipsize(labelX, maxStrLength, isCKJ);
                            }
                        }
                        labelX = Util.addSpace(labelX, maxStrLength);
                        // Labels are built for every number, but only the first
                        // OTHER_ELEMENT_COUNT positions become slices.
                        if (j < OTHER_ELEMENT_COUNT) {
                            yvals.add(new PieEntry(calllogPieData.totalDuration, labelX + "", j));
                        } else {
                            otherDuration += calllogPieData.totalDuration;
                        }
                    }

                    // The others slice is added only when the merged numbers have some duration.
                    // Its entry data is OTHER_ELEMENT_COUNT, the position after the last kept
                    // slice.
                    if (otherDuration > 0) {
                        String text = "" + context.getString(R.string.others);
                        yvals.add(new PieEntry(otherDuration, text, OTHER_ELEMENT_COUNT));
                    }
                }
            } else {
                // With no duration, a single placeholder slice of value 1 with an empty label
                // fills the circle in the replaced first color.
                yvals.add(new PieEntry(1f, "", 1));
            }


            if (totalDuration > 0) {
                float maxDuration = -99999.0f;
                for (int j = 0; j != yvals.size(); j++) {
                    PieEntry pieEntry = yvals.get(j);
                    float value = pieEntry.getValue();
                    if (value > maxDuration) {
                        maxDuration = value;
                    }
                }
            }

            // Slice colors follow entry order, so the number with the most talk time always gets
            // the first palette color when there is data.
            PieDataSet dataSet = new PieDataSet(yvals, "");
            dataSet.setColors(colors);
            dataSet.setSliceSpace(0f);

            int centerTextSizeDP = 12;
            int pieChartPercentVisibleSize = 10;
            if (context != null) {
                centerTextSizeDP = Util.px2dip(context, context.getResources().getDimension(R.dimen.pie_chart_font_size_dp));
                pieChartPercentVisibleSize = Util.px2dip(context, context.getResources().getDimension(R.dimen.pie_chart_percent_font_size_dp));
            }

            PieData pieData = new PieData();
            pieData.setDataSet(dataSet);
            pieChartX.setUsePercentValues(true);

            // Same percent formatting as the type pie: whole numbers, nothing below 5 percent and
            // nothing for a single full slice.
            pieData.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    DecimalFormat df = new DecimalFormat("###,###,###");
                    if (value == 100) {
                        return "";
                    } else {
                        if (value >= 5) {
                            return df.format(value) + "%";
                        } else {
                            return "";
                        }
                    }
                }
            });

            pieData.setDrawValues(true);
            pieData.setValueTextColor(Color.WHITE);
            pieData.setValueTextSize(pieChartPercentVisibleSize);

            Legend l = pieChartX.getLegend();
            l.setEnabled(true);
            l.setWordWrapEnabled(true);
            l.setTextColor(Color.DKGRAY);
            l.setTextSize(centerTextSizeDP);
            l.setWordWrapEnabled(true);
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.VERTICAL);
            l.setDrawInside(false);
            l.setWordWrapEnabled(true);
            l.setYEntrySpace(0f);
            l.setXEntrySpace(0f);
            l.setXOffset(0f);
            l.setStackSpace(0f);
            l.setYOffset(-50.0f);

            pieChartX.getLegend().setPosition(Legend.LegendPosition.LEFT_OF_CHART_CENTER);
            // The legend is turned off for the placeholder slice, whose empty label would
            // otherwise show as a lone color box.
            if (totalDuration == 0) {
                pieChartX.getLegend().setEnabled(false);
            }

            // Total talk time formatted by Util.formatSecond is shown under the used_time string.
            // A "-" result leaves only the heading.
            String totalText = Util.formatSecond(context, totalDuration);
            if (totalText.equals("-")) {
                totalText = "";
            } else {
                totalText = "\n" + totalText;
            }
            pieChartX.setCenterText(context.getString(R.string.used_time) + totalText);
            pieChartX.setCenterTextSize(centerTextSizeDP);
            pieChartX.setCenterTextColor(Color.DKGRAY);
            pieChartX.getDescription().setText("");
            pieChartX.setData(pieData);

            pieChartX.setEntryLabelTextSize(centerTextSizeDP);
            pieChartX.setEntryLabelColor(Color.WHITE);
            pieChartX.setDrawSliceText(false);
            pieChartX.setRotationEnabled(false);

            pieChartX.setHoleColor(Color.TRANSPARENT);
            pieChartX.setTransparentCircleRadius(0f);

            pieChartX.offsetLeftAndRight(0);
            pieChartX.setExtraOffsets(0, 0, 0, 0); // left, top, right, bottom

            if (totalDuration > 0) {
                Util.px2dip(context, context.getResources().getDimension(R.dimen.daily_net_chart_width_half_pie_chart_shift));
                float pieChartWidth = pieChartX.getWidth();

                Log.d("PhoneManager", "*** Pie width: " + pieChartWidth);
            } else {
                pieChartX.setCenterTextColor(Color.LTGRAY);
            }

            pieChartX.setVisibility(View.VISIBLE);

        } else {
            pieChartX.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the bar chart of talk time by hour or by weekday from callLogList, using the mode
     * stored in PrefsUtil.
     */
    private void drawDistributionChart(Context context, BarChart barChart1) {
        // With no calls the chart's data is cleared, so no bars of an earlier range stay.
        if (context == null || callLogList.size() <= 0) {
            barChart1.clear();
            return;
        }

        // This local mode shadows the field and is read from the preference. The x axis formatter
        // below captures this local.
        int mode = PrefsUtil.distributionCallChartIndex;

        Hashtable<Integer, Long> data = new Hashtable<>();

        boolean hasData = false;

        for (int i = 0; i != callLogList.size(); i++) {
            CalllogData calllogData = callLogList.get(i);

            // Entries whose date is missing or not numeric are skipped. The date holds epoch
            // milliseconds as read from CallLog.Calls.DATE.
            if (calllogData.date == null || calllogData.date.equals("") || !Util.isNumeric(calllogData.date)) {
                continue;
            }

            long callDate = Long.parseLong(calllogData.date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(callDate);

            // Durations are summed per bucket in local time. Example: calls at 9:15 for 120 s and
            // at 9:50 for 60 s add up to 180 under hour key 9.
            if (mode == DISTRIBUTION_HOUR) {
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                if (!data.containsKey(hour)) {
                    data.put(hour, calllogData.duration);
                } else {
                    long totalDuration = data.get(hour);
                    totalDuration += calllogData.duration;
                    data.put(hour, totalDuration);
                }
                hasData = true;
            } else if (mode == DISTRIBUTION_DAY) {
                // DAY_OF_WEEK keys run from 1 to 7, matching the day numbers that
                // getBarDataSetList4Widget looks up.
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                if (!data.containsKey(dayOfWeek)) {
                    data.put(dayOfWeek, calllogData.duration);
                } else {
                    long totalDuration = data.get(dayOfWeek);
                    totalDuration += calllogData.duration;
                    data.put(dayOfWeek, totalDuration);
                }
                hasData = true;
            }
        }

        // If every entry was skipped, nothing is set, and the chart keeps whatever data it had
        // before.
        if (hasData) {
            try {
                int normalColor = Color.parseColor("#42A5F5");

                int centerTextSizeDP = 12;
                if (context != null) {
                    centerTextSizeDP = Util.px2dip(context, context.getResources().getDimension(R.dimen.pie_chart_font_size_dp));
                    Util.px2dip(context, context.getResources().getDimension(R.dimen.pie_chart_percent_font_size_dp));
                }

                BarDataSet set1 = null;

                // Every bucket of the mode is filled, including empty ones, so each bar keeps a
                // fixed x position.
                set1 = getBarDataSetList4Widget(context, normalColor, centerTextSizeDP, mode, data);

                BarData barData = new BarData(set1);
                barChart1.setData(barData);

                Description description = new Description();
                description.setText("");
                barChart1.setDescription(description);



                // The legend, zooming and touch are all turned off, so the chart only displays
                // data.
                barChart1.getLegend().setEnabled(false);
                barChart1.setDrawValueAboveBar(false);
                barChart1.setScaleEnabled(false);

                barChart1.setDrawGridBackground(false);

                XAxis xAxis = barChart1.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setEnabled(true);

                xAxis.setTextSize(centerTextSizeDP);
                // Hour mode has 24 labels, so they are turned 45 degrees; weekday labels stay
                // level.
                if (mode == DISTRIBUTION_HOUR) {
                    xAxis.setLabelRotationAngle(45.0f);
                } else {
                    xAxis.setLabelRotationAngle(0.0f);
                }
                xAxis.setTextSize(centerTextSizeDP);
                xAxis.setGridColor(Color.WHITE);

                // The left axis is disabled. Only the right axis shows values, starting at 0, with
                // 3 labels requested.
                YAxis left = barChart1.getAxisLeft();
                left.setDrawAxisLine(true);
                left.setDrawGridLines(false);
                left.setAxisMinimum(0f);
                left.setEnabled(false);

                YAxis rightAxis = barChart1.getAxisRight();
                rightAxis.setDrawAxisLine(false);
                rightAxis.setDrawGridLines(false);
                rightAxis.setAxisMinimum(0f);
                rightAxis.setEnabled(true);
                rightAxis.setLabelCount(3);
                rightAxis.setTextSize(centerTextSizeDP);
                rightAxis.setTextSize(centerTextSizeDP);
                // Axis values are seconds of talk time formatted by Util.formatSecond. The label
                // at 0 stays blank.
                rightAxis.setValueFormatter(new IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        if (value == 0) {
                            return "";
                        } else {
                            return Util.formatSecond(context, (long) value);
                        }
                    }
                });



                final BarDataSet finalSet = set1;
                // Maps an axis position back to the label stored as entry data by
                // getBarDataSetList4Widget by searching the entries for a matching x. Positions
                // with no matching bar get an empty label.
                xAxis.setValueFormatter(new IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        for (int k = 0; k != finalSet.getEntryCount(); k++) {
                            BarEntry barEntry = finalSet.getEntryForIndex(k);
                            if (mode == DISTRIBUTION_HOUR) {
                                if (value == barEntry.getX()) {
                                    if (barEntry.getData() == null) {
                                        continue;
                                    } else {
                                        // In hour mode the first bar, at x 0, holds 5:00. Since
                                        // that label is left out, the loop finds no other entry at
                                        // x 0 and the first bar shows an empty string.
                                        String timeLabel = barEntry.getData().toString();
                                        // the 5:00 label is left out
                                        if (!timeLabel.equals("5:00")) {
                                            return barEntry.getData().toString();
                                        }
                                    }
                                }
                            } else {
                                if (value == barEntry.getX()) {
                                    if (barEntry.getData() == null) {
                                        continue;
                                    } else {
                                        return barEntry.getData().toString();
                                    }
                                }
                            }
                        }

                        return "";
                    }
                });

                // Adds an extra offset of 15 below the plot, under the x axis labels.
                barChart1.setExtraBottomOffset(15f);

                barChart1.setTouchEnabled(false);
                barChart1.setScaleEnabled(false);

            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (OutOfMemoryError ofm) {
                ofm.printStackTrace();
            }
        }

    }

    private void initFragmentState() {
    }

    /**
     * Redraws the charts on a configuration change. The dummy footer is hidden in landscape and
     * shown otherwise; it is null until setupMenu has run.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            drawChart();

            if (dummyFooter != null) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    dummyFooter.setVisibility(View.GONE);
                } else {
                    dummyFooter.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void hideAdPadding() {
    }

    public void showAdPadding() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each resume checks the permission again and may reload the log; see refreshOnResume.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshOnResume();
    }

    /**
     * Static, so it needs no fragment state. It returns one bar entry per bucket in display order,
     * each with its x position, summed seconds and a label as entry data. Hour mode gives 24
     * entries starting at 5:00: x 0 is hour 5, x 18 is hour 23 and x 19 is hour 0. Day mode gives
     * 7 entries. Any other mode gives an empty set.
     */
    public static BarDataSet getBarDataSetList4Widget(Context context, int color, int textSize, int mode, Hashtable<Integer, Long> rawData) {
        ArrayList<BarEntry> values = new ArrayList<>();

        // startHour and endHour bound the first hour loop. Day mode sets them too, but its loop
        // uses 0 to 7 directly.
        int startHour = 5; // 5:00am as the 1st element
        int endHour = 24;

        if (mode == DISTRIBUTION_HOUR) {
            startHour = 5; // 5:00am as the 1st element
            endHour = 24;
        } else if (mode == DISTRIBUTION_DAY) {
            startHour = 1;
            endHour = 8;
        }

        int index = 0;
        if (mode == DISTRIBUTION_HOUR) {
            // 5am to 4am, 1st element is 5am (val:5)
            for (int i = startHour; i != endHour; i++) {
                // Hours with no calls still get a bar of 0, so each hour keeps its own x slot.
                if (rawData.containsKey(i)) {
                    long value = rawData.get(i);
                    values.add(new BarEntry(index, value, i + ":00"));
                } else {
                    values.add(new BarEntry(index, 0, i + ":00"));
                }
                ++index;
            }

            // 0 element to 4 element
            for (int i = 0; i != startHour; i++) {
                // index carries on from 19, so hour 0 lands at x 19 and hour 4 at x 23, after
                // 23:00.
                if (rawData.containsKey(i)) {
                    long value = rawData.get(i);
                    values.add(new BarEntry(index, value, i + ":00"));
                } else {
                    values.add(new BarEntry(index, 0, i + ":00"));
                }
                ++index;
            }

        } else if (mode == DISTRIBUTION_DAY) {
            // x i holds Calendar day i + 1, so Sunday, value 1, is at x 0 and Saturday at x 6.
            for (int i = 0; i != 7; i++) {
                int dayOfWeek = i+1;
                if (rawData.containsKey(dayOfWeek)) {
                    long value = rawData.get(dayOfWeek);
                    values.add(new BarEntry(i, value, getWeekdayName(context, dayOfWeek)));
                } else {
                    values.add(new BarEntry(i, 0, getWeekdayName(context, dayOfWeek)));
                }
            }
        }

        BarDataSet set = new BarDataSet(values, "");

        // Values are not drawn on the bars, so the text size set here is used only if values are
        // turned on.
        set.setColor(color);
        set.setValueTextSize(textSize);
        set.setDrawValues(false);

        return set;
    }

    /**
     * Returns the localized short name for a Calendar day constant. Any other value, or a string
     * lookup that throws, gives an empty string.
     */
    private static String getWeekdayName(Context context, int dayOfWeek) {
        try {
            switch (dayOfWeek) {
                case Calendar.SUNDAY:
                    return context.getString(R.string.sun);
                case Calendar.MONDAY:
                    return context.getString(R.string.mon);
                case Calendar.TUESDAY:
                    return context.getString(R.string.tue);
                case Calendar.WEDNESDAY:
                    return context.getString(R.string.wed);
                case Calendar.THURSDAY:
                    return context.getString(R.string.thu);
                case Calendar.FRIDAY:
                    return context.getString(R.string.fri);
                case Calendar.SATURDAY:
                    return context.getString(R.string.sat);
            }

            return "";

        } catch (Exception ex) {
            return "";
        }
    }

}

/*
 * Shows the device call log as a filterable list, with a per-number detail dialog that holds a
 * call-history bar chart. Two background tasks read the call-log content provider: refreshCallLogs
 * fills callLogs for the main list, and a click task calls queryCallLogsForNumber for the detail
 * dialog. Both apply the same saved date range and call-type filter from PrefsUtil, and both write
 * the shared duration fields that the header summary, toolbar subtitle and row duration bars read.
 * A popup menu writes new filter or range choices back to PrefsUtil and forces a reload. Every
 * load is gated on the call-log permission and on the fragment's menu being visible.
 */
package info.selmevia.phonemanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class CalllogFragment extends Fragment {

    /**
     * Set from getActivity() in onCreateView, so it stays null before the view exists;
     * hasCallLogPermission and refreshCallLogs treat null as "not ready".
     */
    private Context context = null;
    private View rootView = null;
    private TextView emptyTextView = null;
    private ListView listView = null;
    private View headerView = null;
    private TextView summaryText = null;
    private TextView filterText = null;
    private ImageView moreIcon = null;
    private CalllogAdapter adapter = null;
    /**
     * Backs the main list. refreshCallLogs replaces it with a new list on each load, and adapter
     * positions index into it after subtracting the header count.
     */
    private List<CalllogData> callLogs = new ArrayList<>();
    private RelativeLayout noPermissionLayout = null;
    private Button grantButton = null;
    private RelativeLayout listContainer = null;

    /**
     * Built in initColorsAndFormats, which onCreateView runs before any row is drawn; getView
     * formats each row's time as hours:minutes with it.
     */
    private DateFormat timeFormat = null;
    private SimpleDateFormat timeSecondFormat = null;

    /**
     * Set to true once a range query returns at least one row; the cursor loop leaves it unchanged
     * when the query is empty.
     */
    private boolean queryDone = false;

    // call type colors, max and total duration
    private int outgoingColor = Color.GRAY;
    private int incomingColor = Color.GRAY;
    /**
     * maxDuration and totalDuration belong to the main-list query: both are reset in onPreExecute,
     * added to on the background thread and read in onPostExecute. The ByNumber pair is reset and
     * filled by queryCallLogsForNumber for the detail dialog.
     */
    private long maxDuration = 0L;
    private long totalDuration = 0L;
    private long maxDurationByNumber = 0L;
    private long totalDurationByNumber = 0L;

    /**
     * Mirrors the value passed to setMenuVisibility; refreshCallLogs does nothing while it is
     * false.
     */
    private boolean menuVisible = false;
    /**
     * Each popup is kept so that opening a new one first dismisses the old one; no two filter
     * menus or two item menus are ever open at once.
     */
    private PopupMenu filterMenu = null;
    private PopupMenu itemMenu = null;

    /**
     * True from a detail click until its task finishes or is cancelled. While it is set, further
     * row clicks open the item popup instead of starting a second detail query.
     */
    private boolean detailLoading = false;
    /**
     * Cleared after the first loading toast and never set again, so each fragment instance shows
     * that toast at most once.
     */
    private boolean showLoadingToast = true;
    /**
     * Holds the current detail dialog so showCallDetailDialog can dismiss it before it builds the
     * next one.
     */
    private AlertDialog detailDialog = null;
    /**
     * Set in onPreExecute and cleared in onPostExecute of the refresh task; refreshCallLogs
     * returns early while it is true, so refresh tasks never overlap.
     */
    public boolean bRefreshing = false;

    /**
     * Static, so it is shared by every instance. When true, both queries drop zero-second calls
     * (except under FILTER_MISSED) and only kept calls add to the total duration. When false,
     * every matching call is kept but the totals stay at zero.
     */
    public static boolean bShowOnlyWithCallTime = true;
    /**
     * Stored in PrefsUtil.callLogFilterIndex. Any other stored value is treated like FILTER_ALL by
     * both queries and shows the generic type label.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_INCOMING = 1;
    public static final int FILTER_OUTGOING = 2;
    public static final int FILTER_MISSED = 3;
    /**
     * Stored in PrefsUtil.callLogChartDistributionModeIndex. They match the two positions of the
     * chart-type spinner in the detail dialog.
     */
    public static final int CALL_LOG_CHART_TYPE_BY_TIME = 0;
    public static final int CALL_LOG_CHART_TYPE_BY_WEEKDAY = 1;

    // factory
    public static CalllogFragment newInstance() {
        // The arguments bundle is left empty; the fragment reads all of its settings from
        // PrefsUtil instead.
        CalllogFragment fragment = new CalllogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPlaceholder();
    }

    private void initPlaceholder() {
    }

    /**
     * Must run before any row is bound, because getView uses timeFormat without a null check;
     * onCreateView calls it before inflating the layout.
     */
    private void initColorsAndFormats() {
        timeFormat = new SimpleDateFormat("HH:mm");
        timeSecondFormat = new SimpleDateFormat("HH:mm:ss");

        // init color
        incomingColor = Color.parseColor("#304FFE"); // blue
        outgoingColor = Color.parseColor("#1B5E20"); // green
    }

    /**
     * Loads calls (without forcing) each time the fragment's menu becomes visible. Calls that
     * arrive before onCreateView stop inside refreshCallLogs, because context is still null.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        this.menuVisible = menuVisible;
        if (this.menuVisible) {
            refreshCallLogs(false);
        }
    }

    /**
     * Order matters here: context is set first because the color setup, the layout binding and the
     * permission check all read it.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = this.getActivity();

        initColorsAndFormats();

        rootView = inflater.inflate(R.layout.fragment_call_log, container, false);

        initLayout();

        return rootView;
    }

    /**
     * Runs once per created view, and again after a permission is granted.
     */
    private void initLayout() {
        bindViews();
    }

    /**
     * The refresh is started before any view is looked up. Its onPostExecute is posted to the main
     * thread, so it runs after this method returns and finds the adapter, header and empty view
     * already bound.
     */
    private void bindViews() {
        refreshCallLogs(true);

        emptyTextView = (TextView) rootView.findViewById(R.id.emptyView);
        listView = (ListView) rootView.findViewById(R.id.lvCall);

        LayoutInflater inflater = LayoutInflater.from(context);

        // get header view; a rebind keeps the one already on the list
        if (listView.getHeaderViewsCount() == 0) {
            // headerView is inflated only when the list has no header yet; when a header is
            // already present, the field still holds the one added earlier.
            headerView = inflater.inflate(R.layout.calllog_list_row_header, null);
        }
        // These three views belong to the header row, not the fragment layout, so they are looked
        // up in headerView.
        summaryText = (TextView) headerView.findViewById(R.id.tvName);
        filterText = (TextView) headerView.findViewById(R.id.tvType);
        moreIcon = (ImageView) headerView.findViewById(R.id.ivMore);

        // add view
        if (listView.getHeaderViewsCount() == 0) {
            listView.addHeaderView(headerView);
        }

        // pmt
        noPermissionLayout = (RelativeLayout) rootView.findViewById(R.id.permissionLayout);
        grantButton = (Button) rootView.findViewById(R.id.btnPermission);
        listContainer = (RelativeLayout) rootView.findViewById(R.id.listLayout);

        // header event
        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the filter label opens the same popup as the more icon, anchored on the
                // icon.
                moreIcon.performClick();
            }
        });

        moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupFilter(context, v);
            }
        });

        // footer view; a rebind keeps the one already on the list
        if (listView.getFooterViewsCount() == 0) {
            // Added as not selectable, so a tap on it does not reach the item click listener.
            View footerView = inflater.inflate(R.layout.dummy_footer, null);
            listView.addFooterView(footerView, null, false);
        }

        // adapter
        adapter = new CalllogAdapter(context, R.layout.calllog_list_row, callLogs, "");
        // The adapter starts with selectedId "", so no row in the main list is highlighted; the
        // detail dialog passes a real id instead.
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // adjust position since ListView inserts header when using addHeaderView()
                    final int adjustedPosition = position - listView.getHeaderViewsCount();
                    // With one header, a click at position 3 reads callLogs index 2. A click on
                    // the header gives index -1, so get throws and the catch below clears
                    // detailLoading.
                    final CalllogData item = callLogs.get(adjustedPosition);
                    // The item popup (call or SMS) stands in for the detail dialog when the row
                    // has no data, the context is missing, or a detail query is still running.
                    if (item == null || context == null || detailLoading == true) {
                        showItemPopup(context, view, adjustedPosition);
                    } else {
                        // normal click behaviour
                        if (item.number != null && item.number.equals("") == false) {
                            // Rows with a null or empty number never start a detail query; the
                            // click does nothing.
                            detailLoading = true; // released once the dialog is shown

                            // The per-number query reads the content provider, so it runs in
                            // doInBackground. The dialog is built in onPostExecute on the main
                            // thread, using the results and totalDurationByNumber that the query
                            // left behind.
                            AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
                                List<CalllogData> results = new ArrayList<>();

                                @Override
                                protected Void doInBackground(Integer... arg0) {
                                    // The query runs with the current range and type filter, so
                                    // the dialog lists only calls that the main list's settings
                                    // would also allow.
                                    results = queryCallLogsForNumber(context, item.number);
                                    return null;
                                }

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();

                                    // show the loading toast only once
                                    if (context != null && showLoadingToast == true) {
                                        Toast toast = Toast.makeText(context, context.getString(R.string.loading), Toast.LENGTH_SHORT);
                                        toast.show();
                                        showLoadingToast = false;
                                    }

                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    // item.id is passed as selectedId, so the entry that was
                                    // tapped is highlighted in the dialog's list; adjustedPosition
                                    // is passed on for the dialog's call button.
                                    super.onPostExecute(result);
                                    // show detail dialog
                                    showCallDetailDialog(context, item, results, adjustedPosition, item.id);

                                    // release loading flag
                                    detailLoading = false;
                                }

                                @Override
                                protected void onCancelled(Void result) {
                                    // Cancellation must also clear the flag, or every later click
                                    // would fall through to the item popup.
                                    super.onCancelled(result);

                                    // release loading flag
                                    detailLoading = false;
                                }
                            };
                            // The integer argument is never read by doInBackground.
                            task.execute(1);
                        }
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                    detailLoading = false;
                }
            }
        });

        grantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCallLogPermission();
            }
        });

        // The list and the permission prompt are alternatives: exactly one of the two is visible
        // after this check.
        if (!hasCallLogPermission()) {
            listContainer.setVisibility(View.GONE);
            noPermissionLayout.setVisibility(View.VISIBLE);
        } else {
            listContainer.setVisibility(View.VISIBLE);
            noPermissionLayout.setVisibility(View.GONE);
        }

        // Brings the header label in line with the saved filter index once filterText has been
        // bound.
        updateFilterLabel();
    }

    /**
     * Exceptions from a dialog whose window has gone away are caught and logged, so callers can
     * always call this before showing a new dialog.
     */
    private void dismissDetailDialog() {
        try {
            if (detailDialog != null) {
                if (detailDialog.isShowing() == true) {
                    detailDialog.dismiss();
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Builds and shows the per-number dialog. Items come from queryCallLogsForNumber, and the
     * subtitle uses the totalDurationByNumber that the query left behind. A null context, a
     * missing item or an empty number shows nothing, and any exception is logged instead of
     * thrown.
     */
    private void showCallDetailDialog(final Context context, final CalllogData parentItem, final List<CalllogData> items, final int position, final String selectedId) {
        try {
            if (callLogs != null && context != null && parentItem != null &&
                    parentItem.number != null && parentItem.number.equals("") == false) {

                // dismiss dialog
                dismissDetailDialog();

                // The spinner's entries come from this string array, in the same order as the
                // chart-type constants: position 0 is by time and position 1 is by weekday.
                String[] chartTypes = getResources().getStringArray(R.array.chartType);

                // get string
                String title = context.getString(R.string.call);
                String okText = context.getString(R.string.ok);
                // The neutral button uses the same string as the title; its action dials the
                // number.
                String neutralText = context.getString(R.string.call);

                // init view
                LayoutInflater inflater = LayoutInflater.from(context);
                // A fresh layout is inflated for each dialog, so no view is shared with the main
                // list.
                View view2Show = inflater.inflate(R.layout.dialog_person_call_detail_list, null);

                final Toolbar toolbar = (Toolbar) view2Show.findViewById(R.id.toolbar);
                ListView listView = (ListView) view2Show.findViewById(R.id.lvDetail);
                TextView emptyTextView = (TextView) view2Show.findViewById(R.id.emptyView);
                final Spinner typeSpinner = (Spinner) view2Show.findViewById(R.id.typeSpinner);
                // The empty view shows only when the per-number query returned no rows.
                listView.setEmptyView(emptyTextView);

                // draw call history chart
                final LinearLayout chartHolder = (LinearLayout) view2Show.findViewById(R.id.chartHolderLayout);
                // The chart is drawn once with the saved mode before the spinner is set up; each
                // later spinner choice redraws it.
                loadCallChart(context, chartHolder, parentItem, view2Show);

                // bind event to chart type spinner
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context,
                        R.layout.align_right_spinner, chartTypes) {
                    // Both overrides only delegate to ArrayAdapter, so the rows look the same as
                    // without them.
                    public View getView(int position, View convertView, ViewGroup parent) {
                        return super.getView(position, convertView, parent);
                    }

                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        return super.getDropDownView(position, convertView, parent);
                    }
                };

                // The spinner's start selection follows the saved mode: any value other than the
                // by-time mode selects position 1.
                typeSpinner.setAdapter(spinnerArrayAdapter);

                // A single check decides between the two spinner positions.
                if (PrefsUtil.callLogChartDistributionModeIndex == CALL_LOG_CHART_TYPE_BY_TIME) {
                    typeSpinner.setSelection(0);
                } else {
                    typeSpinner.setSelection(1);
                }

                typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position2, long id) {
                        try {
                            // refresh chart for different type
                            if (position2 == 0) {
                                // The chosen mode is saved through PrefsUtil before the redraw,
                                // because loadCallChart reads the static mode index rather than
                                // taking a parameter. Positions other than 0 and 1 fall back to by
                                // time.
                                PrefsUtil.getDefault(context).setCallLogChartDistributionModeIndex(CALL_LOG_CHART_TYPE_BY_TIME);
                            } else if (position2 == 1) {
                                PrefsUtil.getDefault(context).setCallLogChartDistributionModeIndex(CALL_LOG_CHART_TYPE_BY_WEEKDAY);
                            } else {
                                PrefsUtil.getDefault(context).setCallLogChartDistributionModeIndex(CALL_LOG_CHART_TYPE_BY_TIME);
                            }

                            // The selected spinner row's view is passed as view2Show;
                            // loadCallChart only checks that parameter for null.
                            loadCallChart(context, chartHolder, parentItem, view);
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // This list uses its own adapter over the per-number results; the bars in its rows
                // still scale against the main query's maxDuration.
                CalllogAdapter calllogAdapter = new CalllogAdapter(context, R.layout.calllog_list_row, items, selectedId);
                listView.setAdapter(calllogAdapter);

                // A non-empty cached name becomes the title; otherwise the title is the
                // phone-number label followed by the number.
                if (parentItem.name != null && parentItem.name.equals("") == false) {
                    toolbar.setTitle(parentItem.name);
                } else {
                    toolbar.setTitle(context.getString(R.string.phone_number) + ": " + parentItem.number);
                }

                // Same formatting as the header summary: a leading "00:" is removed, and a bare
                // two-character result gets the short-second suffix. For example, "00:45" becomes
                // "45" and then gets the suffix.
                String time = Util.formatSecond(context, totalDurationByNumber);
                if (time.startsWith("00:")) {
                    time = time.substring(3);
                }
                // All three locale branches append the same resource; the resource itself supplies
                // the localized text.
                if (time.length() == 2) {
                    if (PrefsUtil.bChineseLocale) {
                        time += context.getString(R.string.short_second);
                    } else if (PrefsUtil.bJapaneseLocale) {
                        time += context.getString(R.string.short_second);
                    } else {
                        time += context.getString(R.string.short_second);
                    }
                }

                // With a total of zero (nothing kept, or bShowOnlyWithCallTime false) the subtitle
                // shows only the call count and no time.
                if (totalDurationByNumber > 0) {
                    toolbar.setSubtitle(getString(R.string.call_name, items.size()) + "  /  " + time);
                } else {
                    toolbar.setSubtitle(getString(R.string.call_name, items.size()));
                }

                // set listener
                detailDialog = Util.showOkNeutralDialogWithView(context,
                        title, okText, neutralText, new Runnable() {
                            @Override
                            public void run() {
                                // nothing ...
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                // position is the index into callLogs of the row the user tapped,
                                // so this dials that row's number from the main list.
                                callNumber(position);
                            }
                        }, view2Show
                );


            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Rebuilds the history chart for one number in chartHolder. It returns without drawing if the
     * context, the view or the holder is null.
     */
    private void loadCallChart(final Context context, LinearLayout chartHolder, CalllogData item, View view2Show) {
        if (context == null || view2Show == null || chartHolder == null) {
            return;
        }

        // Old charts are removed first, so switching the spinner replaces the chart instead of
        // stacking a second one.
        chartHolder.removeAllViews();
        BarChart barChart = new BarChart(context);
        // Defined LayoutParams.MATCH_PARENT for both height & width
        chartHolder.addView(barChart, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The chart is cleared and padded before any data is set.
        barChart.clear();
        barChart.setExtraOffsets(10, 10, 10, 10);
        barChart.invalidate();

        Hashtable<Integer, Long> history = new Hashtable<>();
        // The helper's result replaces the empty table created above; the mode constant passed to
        // it decides how the calls are grouped.
        if (PrefsUtil.callLogChartDistributionModeIndex == CALL_LOG_CHART_TYPE_BY_TIME) {
            history = HistoryChartHelper.loadChartData4Type(context, item.number, CALL_LOG_CHART_TYPE_BY_TIME); // by time
        } else {
            history = HistoryChartHelper.loadChartData4Type(context, item.number, CALL_LOG_CHART_TYPE_BY_WEEKDAY); // by day of week
        }

        // load blue bar chart
        HistoryChartHelper.prepareBarChart4CallLog(context, barChart, Color.parseColor("#42A5F5"), 13, history, "", PrefsUtil.callLogChartDistributionModeIndex);
    }

    ///////////////////// pmt
    private void requestCallLogPermission() {
        // When permission is already granted, the views are rebound directly, and this brings the
        // list back without a system prompt.
        if (!hasCallLogPermission()) {
            ActivityCompat.requestPermissions(
                    this.getActivity(),
                    MainActivity.CALL_LOG_PERMISSIONS_REQUIRED,
                    MainActivity.REQUEST_CALL_LOG_PERMISSION);
        } else {
            // Rebinding shows the list layout and starts a forced load.
            bindViews();
        }
    }

    /**
     * Only results for the call-log request code are handled. The result is passed to
     * PermissionUtil with bindViews as the runnable and the permission explanation string.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MainActivity.REQUEST_CALL_LOG_PERMISSION) {
            // getActivity() is checked because a result can arrive after the fragment has been
            // detached.
            if (this.getActivity() != null) {
                PermissionUtil.onRequestPermissionHandler4PhonePermission(this.getActivity(),
                        new Runnable() {
                            @Override
                            public void run() {
                                bindViews();
                            }
                        },
                        getString(R.string.phone_call_log_permission_required),
                        requestCode,
                        MainActivity.CALL_LOG_PERMISSIONS_REQUIRED);
            }
        }
    }

    /**
     * Returns false while context is null, which covers the time before onCreateView.
     */
    private boolean hasCallLogPermission() {
        return (context != null && PermissionUtil.hasPermissions(context, MainActivity.CALL_LOG_PERMISSIONS_REQUIRED));
    }

    /**
     * position is already adjusted for the header. The menu is anchored on the row's duration
     * text. Call and SMS are disabled when the number is null or empty, and the edit item is
     * hidden.
     */
    public void showItemPopup(final Context context, final View anchorView, final int position) {
        if (context == null || anchorView == null || callLogs == null) {
            return;
        }

        try {
            // Any earlier item popup is dismissed first.
            if (itemMenu != null) {
                itemMenu.dismiss();
                itemMenu = null;
            }

            // The number is read once here; the SMS action sends to this captured value, while the
            // call action reads callLogs again at the same position.
            final String number = callLogs.get(position).number;

            // The anchor is looked up inside anchorView, so anchorView must be a row built from
            // the calllog row layout.
            itemMenu = new PopupMenu(context, anchorView.findViewById(R.id.tvDuration));
            //Inflating the Popup using xml file
            itemMenu.getMenuInflater().inflate(R.menu.calllog_item_menu, itemMenu.getMenu());

            MenuItem actionCall = itemMenu.getMenu().findItem(R.id.action_call);
            MenuItem actionSms = itemMenu.getMenu().findItem(R.id.action_sms);

            MenuItem actionEdit = itemMenu.getMenu().findItem(R.id.action_edit);
            // Because the edit item is hidden, its branch in the click listener is never reached
            // from this menu.
            actionEdit.setVisible(false); // not support now

            // A null or empty number greys out both actions, so neither intent is built with an
            // empty number.
            if (number == null || number.equals("")) {
                actionCall.setEnabled(false);
                actionSms.setEnabled(false);
            } else {
                actionCall.setEnabled(true);
                actionSms.setEnabled(true);
            }

            //registering popup with OnMenuItemClickListener
            itemMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.action_call) {
                        callNumber(position);
                        return true;
                    } else if (id == R.id.action_edit) {
                        // onCallItemAction has no body.
                        onCallItemAction(context, position);
                        return true;
                    } else if (id == R.id.action_sms) {
                        sendSms(number);
                        return true;
                    }
                    return false;
                }

            });

            // Errors while building the menu (for example an index outside callLogs) are caught
            // below and logged, and no popup is shown.
            itemMenu.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the messaging app addressed to num. A null or empty number does nothing, and a failure
     * to start the activity is logged.
     */
    private void sendSms(String num) {
        try {
            if (num != null && num.equals("") == false) {
                // Uri.fromParts builds an sms URI and encodes the number.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", num, null));
                startActivity(sendIntent);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call, so no
     * call-phone permission is needed. position indexes callLogs.
     */
    private void callNumber(int position) {
        try {
            if (callLogs.get(position).number != null && callLogs.get(position).number.equals("") == false) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                // The number is joined to "tel:" without encoding.
                callIntent.setData(Uri.parse("tel:" + callLogs.get(position).number));
                startActivity(callIntent);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Does nothing until rootView, context and filterText are all set, so calls made before
     * bindViews are harmless.
     */
    private void updateFilterLabel() {
        if (rootView != null && context != null && filterText != null) {
            // init filter by type
            if (PrefsUtil.callLogFilterIndex == FILTER_ALL) {
                filterText.setText(getString(R.string.all));
            } else if (PrefsUtil.callLogFilterIndex == FILTER_INCOMING) {
                filterText.setText(getString(R.string.incoming));
            } else if (PrefsUtil.callLogFilterIndex == FILTER_OUTGOING) {
                filterText.setText(getString(R.string.outgoing));
            } else if (PrefsUtil.callLogFilterIndex == FILTER_MISSED) {
                filterText.setText(getString(R.string.missed));
            } else {
                // nothing ...
                filterText.setText(getString(R.string.type));
            }
        }
    }

    /**
     * Opens the range and type popup anchored on v. The current PrefsUtil values are shown as
     * checked items, and any choice is saved and then forces a reload.
     */
    public void showPopupFilter(final Context context, View v) {
        if (context == null || v == null) {
            return;
        }

        try {
            // Any earlier filter popup is dismissed first.
            if (filterMenu != null) {
                filterMenu.dismiss();
                filterMenu = null;
            }

            //Creating the instance of PopupMenu
            filterMenu = new PopupMenu(context, v);
            //Inflating the Popup using xml file
            filterMenu.getMenuInflater().inflate(R.menu.calllog_fragment_config_popup_menu, filterMenu.getMenu());
            // The range items are null-checked before use; the type items below are not.
            MenuItem actionAll = filterMenu.getMenu().findItem(R.id.action_all);
            MenuItem actionIncoming = filterMenu.getMenu().findItem(R.id.action_incoming);
            MenuItem actionOutgoing = filterMenu.getMenu().findItem(R.id.action_outgoing);
            MenuItem actionMissed = filterMenu.getMenu().findItem(R.id.action_missed);
            MenuItem actionRangeYear = filterMenu.getMenu().findItem(R.id.action_range_year);
            MenuItem actionRangeMonth = filterMenu.getMenu().findItem(R.id.action_range_month);
            MenuItem actionRangeTwoWeek = filterMenu.getMenu().findItem(R.id.action_range_week2);
            MenuItem actionRangeWeek = filterMenu.getMenu().findItem(R.id.action_range_week);

            // check range item
            if (PrefsUtil.callQueryRangeIndex == CallFragment.CHART_QUERY_TIME_7D) {
                // Each range constant checks its own item. An unknown range index checks the year
                // item, although the queries treat an unknown index as having no start date.
                if (actionRangeWeek != null) {
                    actionRangeWeek.setChecked(true);
                }
            } else if (PrefsUtil.callQueryRangeIndex == CallFragment.CHART_QUERY_TIME_14D) {
                if (actionRangeTwoWeek != null) {
                    actionRangeTwoWeek.setChecked(true);
                }
            } else if (PrefsUtil.callQueryRangeIndex == CallFragment.CHART_QUERY_TIME_30D) {
                if (actionRangeMonth != null) {
                    actionRangeMonth.setChecked(true);
                }
            } else if (PrefsUtil.callQueryRangeIndex == CallFragment.CHART_QUERY_TIME_365D) {
                if (actionRangeYear != null) {
                    actionRangeYear.setChecked(true);
                }
            } else {
                if (actionRangeYear != null) {
                    actionRangeYear.setChecked(true);
                }
            }

            // init filter by type
            if (PrefsUtil.callLogFilterIndex == FILTER_ALL) {
                // An unknown filter index leaves no type item checked.
                actionAll.setChecked(true);
            } else if (PrefsUtil.callLogFilterIndex == FILTER_INCOMING) {
                actionIncoming.setChecked(true);
            } else if (PrefsUtil.callLogFilterIndex == FILTER_OUTGOING) {
                actionOutgoing.setChecked(true);
            } else if (PrefsUtil.callLogFilterIndex == FILTER_MISSED) {
                actionMissed.setChecked(true);
            }

            //registering popup with OnMenuItemClickListener
            filterMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();
                    // Each choice saves the index first and then forces a refresh, because the
                    // refresh task reads the static PrefsUtil fields.
                    if (id == R.id.action_all) {
                        PrefsUtil.getDefault(context).setCallLogFilterIndex(FILTER_ALL);
                        refreshCallLogs(true);
                        return true;
                    } else if (id == R.id.action_incoming) {
                        PrefsUtil.getDefault(context).setCallLogFilterIndex(FILTER_INCOMING);
                        refreshCallLogs(true);
                        return true;
                    } else if (id == R.id.action_missed) {
                        PrefsUtil.getDefault(context).setCallLogFilterIndex(FILTER_MISSED);
                        refreshCallLogs(true);
                        return true;
                    } else if (id == R.id.action_outgoing) {
                        PrefsUtil.getDefault(context).setCallLogFilterIndex(FILTER_OUTGOING);
                        refreshCallLogs(true);
                        return true;
                    } else if (id == R.id.action_range_year) {
                        // The range choices are written through the fragment's own context rather
                        // than the popup parameter.
                        PrefsUtil.getDefault(CalllogFragment.this.context).setCallQueryRangeIndex(CallFragment.CHART_QUERY_TIME_365D);
                        refreshCallLogs(true);
                        return true;
                    }else if (id == R.id.action_range_month) {
                        PrefsUtil.getDefault(CalllogFragment.this.context).setCallQueryRangeIndex(CallFragment.CHART_QUERY_TIME_30D);
                        refreshCallLogs(true);
                        return true;
                    } else if (id == R.id.action_range_week) {
                        PrefsUtil.getDefault(CalllogFragment.this.context).setCallQueryRangeIndex(CallFragment.CHART_QUERY_TIME_7D);
                        refreshCallLogs(true);
                        return true;
                    } else if (id == R.id.action_range_week2) {
                        PrefsUtil.getDefault(CalllogFragment.this.context).setCallQueryRangeIndex(CallFragment.CHART_QUERY_TIME_14D);
                        refreshCallLogs(true);
                        return true;
                    }
                    return false;
                }

            });

            filterMenu.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a background reload of callLogs. It stops early when there is no context, the menu is
     * hidden, permission is missing, a load is already running, or data exists and force is false.
     */
    private void refreshCallLogs(boolean force) {
        // The loading text is set before any early return, so a skipped refresh still leaves
        // "loading" in the empty view until a later load finishes.
        if (emptyTextView != null) {
            emptyTextView.setText(context.getString(R.string.loading));
        }

        // nothing loaded yet, force a refresh
        if (callLogs.size() == 0) {
            // An empty list always counts as stale, so a non-forced call from setMenuVisibility
            // still loads the first time.
            force = true;
        }

        // context is checked here, but it is already used above when the empty view exists.
        if (context == null || (menuVisible == false)) {
            return;
        }

        // check permission
        if (!PermissionUtil.hasPermissions(context, MainActivity.CALL_LOG_PERMISSIONS_REQUIRED)) {
            // do nothing
            return;
        }

        // skip refreshing if possible with same data
        if (callLogs.size() > 0 && (force == false)) {
            // Only non-forced calls with data already loaded stop here; onResume and the filter
            // menu always pass true.
            return;
        }

        // Because this check comes after the force logic, a forced call made while a load is
        // running is dropped, not queued.
        if (bRefreshing == true) {
            return;
        }

        // Works out the rows on the background thread into a task-local list and only swaps it
        // into callLogs on the main thread, so the adapter never sees a half-filled list.
        AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
            List<CalllogData> results = new ArrayList<>();
            // Recorded in onPreExecute; the end time is taken later, and the two values are not
            // compared in shown code.
            long startedAt = 0;

            @Override
            protected Void doInBackground(Integer... arg0) {

                // init collecting data
                if (Util.checkReadCallLog(context)) {
                    // query all call logs within the selected range
                    Uri allCalls = Uri.parse("content://call_log/calls");
                    // The cursor is queried with a null projection, so every column is returned
                    // and read by name below.
                    Cursor c;

                    // get date range
                    long afterTimestamp = 0;
                    // For example, with the 7-day range the cutoff is the current time minus 7
                    // days, so only calls from the last week match. An unknown range index leaves
                    // the cutoff at 0, and "DATE > 0" matches every call.
                    Calendar cal = Calendar.getInstance();
                    if (PrefsUtil.callQueryRangeIndex == CallFragment.CHART_QUERY_TIME_7D) {
                        cal.add(Calendar.DAY_OF_YEAR, -7); // get a week ago ...
                        afterTimestamp = cal.getTimeInMillis();
                    } else if (PrefsUtil.callQueryRangeIndex == CallFragment.CHART_QUERY_TIME_14D) {
                        cal.add(Calendar.DAY_OF_YEAR, -14); // get two weeks ago ...
                        afterTimestamp = cal.getTimeInMillis();
                    } else if (PrefsUtil.callQueryRangeIndex == CallFragment.CHART_QUERY_TIME_30D) {
                        cal.add(Calendar.DAY_OF_YEAR, -30); // get a month ago ...
                        afterTimestamp = cal.getTimeInMillis();
                    } else if (PrefsUtil.callQueryRangeIndex == CallFragment.CHART_QUERY_TIME_365D) {
                        cal.add(Calendar.DAY_OF_YEAR, -365); // get a year ago ...
                        afterTimestamp = cal.getTimeInMillis();
                    } else {
                        // dummy
                    }

                    // The cutoff is passed as a selection argument rather than built into the SQL
                    // string.
                    String where = android.provider.CallLog.Calls.DATE + " > ? ";
                    String[] args = {"" + afterTimestamp};

                    // The main query has no number condition; type filtering happens in the loop
                    // below, not in SQL.
                    c = context.getContentResolver().query(allCalls, null, where, args, null);

                    if (c == null) {
                        //there is no calllog
                    } else {
                        // moveToFirst returns false on an empty result, which skips the loop and
                        // leaves results empty.
                        if (c.moveToFirst()) {
                            do {
                                String id = c.getString(c.getColumnIndex(CallLog.Calls._ID));
                                String number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
                                String name = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME)); // cached name
                                String photoUri = "";
                                // CACHED_PHOTO_URI is read only when Util.IsAndroid6OrLater() is
                                // true; otherwise photoUri stays "".
                                if (Util.IsAndroid6OrLater()) {
                                    photoUri = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_PHOTO_URI));
                                }
                                String photoId = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_PHOTO_ID));
                                String date = c.getString(c.getColumnIndex(CallLog.Calls.DATE));
                                // TYPE is read as a string and parsed to an int, so a non-numeric
                                // value throws on the background thread.
                                int type = Integer.parseInt(c.getString(c.getColumnIndex(CallLog.Calls.TYPE)));
                                long duration = c.getLong(c.getColumnIndex(CallLog.Calls.DURATION));
                                // PHONE_ACCOUNT_ID is read with getLong into subscriptionId.
                                long subscriptionId = c.getLong(c.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID));

                                String idMessage = id + ": " + name + " (" + number + ") - ";
                                // Only logging; types other than these three are still kept under
                                // FILTER_ALL and drawn with a hidden status icon.
                                switch (type) {
                                    case CallLog.Calls.OUTGOING_TYPE:
                                        Log.v("PhoneManager", idMessage + ": OUTGOING");
                                        break;
                                    case CallLog.Calls.INCOMING_TYPE:
                                        Log.v("PhoneManager", idMessage + ": INCOMING");
                                        break;
                                    case CallLog.Calls.MISSED_TYPE:
                                        Log.v("PhoneManager", idMessage + ": MISSED");
                                        break;
                                }

                                // For example, under FILTER_INCOMING an outgoing call leaves valid
                                // false and is skipped, while under FILTER_ALL every row passes.
                                boolean valid = false;
                                if (PrefsUtil.callLogFilterIndex == FILTER_ALL) {
                                    valid = true;
                                } else {
                                    if (PrefsUtil.callLogFilterIndex == FILTER_INCOMING) {
                                        if (type == CallLog.Calls.INCOMING_TYPE) {
                                            valid = true;
                                        }
                                    } else if (PrefsUtil.callLogFilterIndex == FILTER_OUTGOING) {
                                        if (type == CallLog.Calls.OUTGOING_TYPE) {
                                            valid = true;
                                        }
                                    } else if (PrefsUtil.callLogFilterIndex == FILTER_MISSED) {
                                        if (type == CallLog.Calls.MISSED_TYPE) {
                                            valid = true;
                                        }
                                    } else {
                                        // unknown filter, show everything
                                        valid = true;
                                    }
                                }

                                // maxDuration is updated before the zero-second skip, so it is the
                                // longest call among all rows that pass the type filter, including
                                // rows dropped afterwards.
                                if (valid == true) {
                                    CalllogData callItem = new CalllogData();
                                    callItem.name = name;
                                    callItem.id = id;
                                    callItem.date = date;
                                    callItem.number = number;
                                    callItem.duration = duration;
                                    callItem.photoUri = photoUri;
                                    callItem.photoId = photoId;
                                    callItem.type = type;
                                    callItem.subscriptionId = subscriptionId;

                                    // get max duration
                                    if (duration > maxDuration) {
                                        // The row duration bars use this value as their maximum.
                                        maxDuration = duration;
                                    }

                                    // Under the missed filter every kept call adds its zero
                                    // duration, so the total stays zero and the header shows only
                                    // the count.
                                    if (bShowOnlyWithCallTime == true) {
                                        // skip 0 second item, except under the missed filter, where
                                        // every call has 0 seconds
                                        if (callItem.duration > 0 || PrefsUtil.callLogFilterIndex == FILTER_MISSED) {
                                            totalDuration += callItem.duration;
                                            results.add(callItem);
                                        }
                                    } else {
                                        // add everything
                                        results.add(callItem);
                                    }
                                }

                            } while (c.moveToNext());

                            // Reached only when the cursor had at least one row.
                            queryDone = true;
                        }

                        // The cursor is closed on the normal path, including when it had no rows.
                        c.close();
                    }
                }

                // always reverse the order to make the newest item to display top
                Collections.reverse(results);

                // The background step returns nothing; onPostExecute reads the task's own results
                // field.
                return null;
            }

            @Override
            protected void onPreExecute() {
                // The resets run on the main thread before doInBackground starts, so the totals
                // never mix with a previous load.
                startedAt = System.currentTimeMillis();
                maxDuration = 0; // reset it
                totalDuration = 0; // reset it
                // Set before the task leaves the main thread, so a refresh call right after
                // execute already sees it.
                bRefreshing = true;
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                bRefreshing = false;
                // A new list object is assigned, so code that keeps the old list reference sees
                // old data.
                callLogs = results; // always update callLogs

                // update list adapter
                if (adapter != null) {
                    // The adapter's own items field is pointed at the new list, and getView and
                    // getCount read that field.
                    adapter.items = callLogs;
                    adapter.notifyDataSetChanged();
                }

                long endedAt = System.currentTimeMillis();

                // show duration
                if (summaryText != null) {
                    // For example, a formatted "00:12" becomes "12", which is two characters long,
                    // so the short-second suffix is added.
                    String time = Util.formatSecond(context, totalDuration);
                    if (time.startsWith("00:")) {
                        time = time.substring(3);
                    }
                    if (time.length() == 2) {
                        if (PrefsUtil.bChineseLocale) {
                            time += context.getString(R.string.short_second);
                        } else if (PrefsUtil.bJapaneseLocale) {
                            time += context.getString(R.string.short_second);
                        } else {
                            time += context.getString(R.string.short_second);
                        }
                    }

                    // When bShowOnlyWithCallTime is false, totalDuration stays zero and only the
                    // count is shown.
                    if (totalDuration > 0) {
                        summaryText.setText(getString(R.string.call_name, callLogs.size()) + "  /  " + time);
                    } else {
                        summaryText.setText(getString(R.string.call_name, callLogs.size()));
                    }
                }

                // The label is refreshed here because the filter may have changed while the task
                // ran.
                updateFilterLabel();

                // The empty view only switches to "no info" when the finished load has no rows;
                // otherwise it is hidden.
                if (listView != null && callLogs.size() == 0) {
                    if (emptyTextView != null) {
                        emptyTextView.setText(context.getString(R.string.no_info));
                        emptyTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (emptyTextView != null) {
                        emptyTextView.setVisibility(View.GONE);
                    }
                }
            }
        };
        task.execute(1);
    }

    /*
     *  query details from call logs for a specific number
     */
    private List<CalllogData> queryCallLogsForNumber(Context context, String number) {
        // Returns an empty list when the context is null or permission is missing. This method is
        // called from a background task, and it also resets and fills the ByNumber totals that
        // showCallDetailDialog reads next.
        List<CalllogData> results = new ArrayList<>();

        // reset it ...
        maxDurationByNumber = 0L;
        // The reset happens on the background thread at the start of every query, before the
        // permission check, so a denied query leaves both totals at zero.
        totalDurationByNumber = 0L;

        // Both checks must pass: PermissionUtil.hasPermissions, and Util.checkReadCallLog below.
        if (context != null && PermissionUtil.hasPermissions(context, MainActivity.CALL_LOG_PERMISSIONS_REQUIRED)) {
            results = new ArrayList<>();

            // init collecting data
            Cursor c;
            if (Util.checkReadCallLog(context)) {
                // query all call logs
                Uri allCalls = Uri.parse("content://call_log/calls");


                // get date range
                long afterTimestamp = 0;
                Calendar cal = Calendar.getInstance();
                if (PrefsUtil.callQueryRangeIndex == CallFragment.CHART_QUERY_TIME_7D) {
                    cal.add(Calendar.DAY_OF_YEAR, -7); // get a week ago ...
                    afterTimestamp = cal.getTimeInMillis();
                } else if (PrefsUtil.callQueryRangeIndex == CallFragment.CHART_QUERY_TIME_14D) {
                    cal.add(Calendar.DAY_OF_YEAR, -14); // get two weeks ago ...
                    afterTimestamp = cal.getTimeInMillis();
                } else if (PrefsUtil.callQueryRangeIndex == CallFragment.CHART_QUERY_TIME_30D) {
                    cal.add(Calendar.DAY_OF_YEAR, -30); // get a month ago ...
                    afterTimestamp = cal.getTimeInMillis();
                } else if (PrefsUtil.callQueryRangeIndex == CallFragment.CHART_QUERY_TIME_365D) {
                    cal.add(Calendar.DAY_OF_YEAR, -365); // get a year ago ...
                    afterTimestamp = cal.getTimeInMillis();
                } else {
                    // dummy
                }

                // The number is matched exactly as stored, so the same number saved in another
                // format is not included.
                String where = android.provider.CallLog.Calls.DATE + " > ? AND " + android.provider.CallLog.Calls.NUMBER + " = ?";
                String[] args = {"" + afterTimestamp, "" + number};

                c = context.getContentResolver().query(allCalls, null, where, args, null);

                // A null cursor and an empty cursor both skip the loop.
                if (c != null && c.moveToFirst()) {
                    do {
                        String id = c.getString(c.getColumnIndex(CallLog.Calls._ID));
                        String numberA = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
                        String name = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME)); // cached name
                        String photoUri = "";
                        if (Util.IsAndroid6OrLater()) {
                            photoUri = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_PHOTO_URI));
                        }
                        String photoId = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_PHOTO_ID));
                        String date = c.getString(c.getColumnIndex(CallLog.Calls.DATE));
                        int type = Integer.parseInt(c.getString(c.getColumnIndex(CallLog.Calls.TYPE)));
                        long duration = c.getLong(c.getColumnIndex(CallLog.Calls.DURATION));
                        long subscriptionId = c.getLong(c.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID));

                        String idMessage = id + ": " + name + " (" + numberA + ") - ";
                        switch (type) {
                            case CallLog.Calls.OUTGOING_TYPE:
                                Log.v("PhoneManager", idMessage + ": OUTGOING");
                                break;
                            case CallLog.Calls.INCOMING_TYPE:
                                Log.v("PhoneManager", idMessage + ": INCOMING");
                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                Log.v("PhoneManager", idMessage + ": MISSED");
                                break;
                        }

                        // filter
                        if (PrefsUtil.callLogFilterIndex != FILTER_ALL) {
                            // In a do-while, continue jumps to the moveToNext() condition, so a
                            // skipped row still moves the cursor forward. An unknown filter index
                            // matches none of these checks and keeps every row.
                            if (PrefsUtil.callLogFilterIndex == FILTER_INCOMING && type != CallLog.Calls.INCOMING_TYPE) {
                                continue;
                            }
                            if (PrefsUtil.callLogFilterIndex == FILTER_OUTGOING && type != CallLog.Calls.OUTGOING_TYPE) {
                                continue;
                            }
                            if (PrefsUtil.callLogFilterIndex == FILTER_MISSED && type != CallLog.Calls.MISSED_TYPE) {
                                continue;
                            }
                        }

                        // Column reading, the type filter and the zero-duration rule match the
                        // main query, so the dialog list stays in step with the main list's
                        // settings.
                        CalllogData callItem = new CalllogData();
                        callItem.name = name;
                        callItem.id = id;
                        callItem.date = date;
                        callItem.number = numberA;
                        callItem.duration = duration;
                        callItem.photoUri = photoUri;
                        callItem.photoId = photoId;
                        callItem.type = type;
                        callItem.subscriptionId = subscriptionId;

                        // get max duration
                        if (duration > maxDurationByNumber) {
                            // Tracked for the number, but the dialog's duration bars scale against
                            // the fragment's maxDuration.
                            maxDurationByNumber = duration;
                        }

                        // As in the main query, a false flag keeps every row and leaves
                        // totalDurationByNumber at zero.
                        if (bShowOnlyWithCallTime == true) {
                            // skip 0 second item, except under the missed filter
                            if (callItem.duration > 0 || PrefsUtil.callLogFilterIndex == FILTER_MISSED) {
                                totalDurationByNumber += callItem.duration;
                                results.add(callItem);
                            }
                        } else {
                            // add everything
                            results.add(callItem);
                        }

                    } while (c.moveToNext());
                }

                // Closed whether or not it had rows.
                if (c != null) {
                    c.close();
                }
            }

            // always reverse the order to make the newest item to display top
            Collections.reverse(results);
        }

        // Newest first, after the reverse above.
        return results;
    }

    /**
     * This method and the next have no body.
     */
    public void showAdPadding() {
    }

    public void hideAdPadding() {
    }

    /**
     * clearAdapter is passed on as the force flag; true always reloads unless a load is already
     * running or a guard fails.
     */
    public void redrawList(boolean clearAdapter) {
        refreshCallLogs(clearAdapter);
    }

    /**
     * A forced reload on every resume picks up calls made while the fragment was in the
     * background. The permission view is refreshed afterwards, because the user may have changed
     * permissions in system settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        redrawList(true);
        updatePermissionView();
    }

    /**
     * Does nothing until both layouts are bound; the label update runs either way, and errors are
     * caught and logged.
     */
    private void updatePermissionView() {
        try {
            if (noPermissionLayout != null && listContainer != null) {
                if (!hasCallLogPermission()) {
                    listContainer.setVisibility(View.GONE);
                    noPermissionLayout.setVisibility(View.VISIBLE);
                } else {
                    listContainer.setVisibility(View.VISIBLE);
                    noPermissionLayout.setVisibility(View.GONE);
                }
            }

            updateFilterLabel();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Has no body, so the edit action in the item popup has no effect.
     */
    private void onCallItemAction(Context context, int position) {
        // not support now
    }

    /**
     * Static and shared by every instance of this fragment. Keys are phone numbers and values are
     * contact photos; loadContactPhoto reads and fills it.
     */
    public static LruCache<String, Bitmap> bitmapCache;
    /**
     * The heap limit in kilobytes, for example 262144 for a 256 MB heap.
     */
    public static final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    /**
     * One eighth of the heap limit in kilobytes: 262144 / 8 = 32768 KB. sizeOf below also counts
     * in kilobytes, so the two units match.
     */
    public static final int cacheSize = maxMemory / 8;

    static {
        // Built once in a static initializer when the class loads.
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return sizeOfBitmap(key, bitmap);
            }

            // size in kilobytes
            protected int sizeOfBitmap(String key, Bitmap bitmap) {
                // Integer division rounds down, so a 100x100 ARGB_8888 bitmap (40000 bytes) counts
                // as 39, and a bitmap under 1024 bytes counts as 0.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Inner class, so rows can read the fragment's maxDuration, colors, timeFormat and getString.
     * The fragment swaps items after each refresh, and getView and getCount read that field.
     */
    class CalllogAdapter extends ArrayAdapter<CalllogData> {

        Context context;
        int layoutResId;
        List<CalllogData> items;
        /**
         * An item whose id equals this value gets the highlight background; "" highlights nothing
         * in the main list.
         */
        String selectedId = "";

        /**
         * items is stored both in ArrayAdapter and in this class's own field.
         */
        public CalllogAdapter(Context context, int layoutResourceId, List<CalllogData> items, String selectedId) {
            super(context, layoutResourceId, items);
            this.context = context;
            this.layoutResId = layoutResourceId;
            this.items = items;
            this.selectedId = selectedId;
        }

        /**
         * Reuses convertView and its tag holder when there is one, then fills every row field for
         * the item. Each view is set on every path, so a recycled row never keeps values from its
         * earlier item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            CallLogViewHolder holder = null;

            // A new row is inflated and its holder is stored as the tag, so later reuse skips the
            // findViewById calls.
            if (row == null) {
                row = View.inflate(getContext(), layoutResId, null);

                holder = new CallLogViewHolder(row);

                row.setTag(holder);
            } else {
                // Any convertView passed in is assumed to carry a CallLogViewHolder tag, which
                // only rows made above have.
                holder = (CallLogViewHolder) row.getTag();
            }

            // position counts from the first data row; the ListView has already taken the header
            // into account before calling getView.
            final CalllogData item = items.get(position);

            // assign values ...
            if (item.name != null) {
                // A non-null name, even an empty one, takes this branch: the name is bold and the
                // number goes into the second line.
                holder.nameView.setText(item.name);
                holder.numberView.setText(item.number);
                holder.nameView.setTypeface(null, Typeface.BOLD);

            } else if (item.number != null) {
                // With no name, the number becomes the title, or the unknown string when it is
                // empty.
                if (item.number.equals("")) {
                    holder.nameView.setText(getString(R.string.unknown));
                } else {
                    holder.nameView.setText(item.number);
                }
                holder.numberView.setText("");
                holder.nameView.setTypeface(null, Typeface.NORMAL);
            } else {
                holder.nameView.setText(getString(R.string.unknown));
                holder.numberView.setText("");
                holder.nameView.setTypeface(null, Typeface.NORMAL);
            }

            // A missing or non-numeric date hides the date view; the time view keeps whatever text
            // it had.
            if (item.date == null || item.date.equals("") || (Util.isNumeric(item.date) == false)) {
                holder.dateView.setVisibility(View.GONE);
            } else {
                try {
                    // The date column holds epoch milliseconds, so it is parsed as a long.
                    long timeInMilliSeconds = Long.parseLong(item.date);

                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTimeInMillis(timeInMilliSeconds);
                    String day1 = cal1.get(Calendar.YEAR) + "-" + cal1.get(Calendar.MONTH) + "-" + cal1.get(Calendar.DAY_OF_MONTH);

                    Calendar cal2 = Calendar.getInstance();
                    String day2 = cal2.get(Calendar.YEAR) + "-" + cal2.get(Calendar.MONTH) + "-" + cal2.get(Calendar.DAY_OF_MONTH);

                    // timeFormat uses the device's default time zone and an hours:minutes pattern.
                    String time = timeFormat.format(timeInMilliSeconds);

                    // Shows weekday and date in abbreviated form, with surrounding spaces removed.
                    holder.dateView.setText((DateUtils.formatDateTime(context, timeInMilliSeconds,
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL)).trim());
                    holder.timeView.setText(time);

                    holder.dateView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    holder.dateView.setVisibility(View.GONE);
                }
            }

            // force to use minutes
            String duration = "";
            // Both -1 and 0 give an empty duration, so an outgoing or incoming row then shows only
            // its type label and the separator.
            if (item.duration == -1 || item.duration == 0) {
                duration = "";
            } else {
                //Min n sec
                duration = Util.formatSecond(context, item.duration);
            }

            // pmt
            holder.durationBar.setMax((int) maxDuration);
            // Both values are cast to int; the bar shows this call's share of the longest call,
            // for example 30 s against a 120 s maximum fills a quarter.
            holder.durationBar.setProgress((int) item.duration);

            // Each branch sets the icon, its visibility, the icon tint, the date color and the
            // duration text, so a recycled row gets a full set of values.
            switch (item.type) {
                case Calls.OUTGOING_TYPE:
                    holder.statusIcon.setImageResource(R.drawable.ic_outgoing);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setColorFilter(outgoingColor);
                    holder.dateView.setTextColor(Color.GRAY);
                    holder.durationView.setText(getString(R.string.outgoing) + " - " + duration);
                    holder.durationView.setTextColor(grayColor());
                    break;

                case Calls.INCOMING_TYPE:
                    holder.statusIcon.setImageResource(R.drawable.ic_incoming);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setColorFilter(incomingColor);
                    holder.dateView.setTextColor(Color.GRAY);
                    holder.durationView.setText(getString(R.string.incoming) + " - " + duration);
                    holder.durationView.setTextColor(grayColor()); // pmt
                    break;

                // Missed calls show the missed label instead of a duration, with the icon, date
                // and label in red.
                case Calls.MISSED_TYPE:
                    holder.statusIcon.setImageResource(R.drawable.ic_missed_incoming);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setColorFilter(Color.RED);
                    holder.dateView.setTextColor(Color.RED);
                    holder.durationView.setText(getString(R.string.missed));
                    holder.durationView.setTextColor(Color.RED);
                    break;

                // Types outside these three hide the icon and clear the duration text.
                default:
                    // hide icon
                    holder.statusIcon.setVisibility(View.GONE);
                    holder.statusIcon.setColorFilter(Color.GRAY);
                    holder.dateView.setTextColor(Color.GRAY);
                    holder.durationView.setText("");
                    holder.durationView.setTextColor(grayColor());
                    break;
            }

            // load contact photo
            loadContactPhoto(context, holder.photoView, item.name, item.number);

            // item.id comes from the provider's _ID column and is compared as a string.
            if (item.id.equals(selectedId)) {
                // pmt
                holder.highlightLayout.setBackgroundColor(Color.parseColor("#55A7FFEB"));
            } else {
                holder.highlightLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            // The bottom number line gets the number, or the unknown string when it is empty.
            if (item.number != null && !item.number.equals("")) {
                holder.phoneNumberView.setText(item.number);
            } else {
                holder.phoneNumberView.setText(getString(R.string.unknown));
            }

            // if we shows number in title, then no more drawing for bottom number
            if (item.name != null) {
                // Shown only when a non-empty name is in the title. A null or empty name hides it,
                // because the title or the second line already carries the number.
                if (item.name.equals("")) {
                    holder.phoneNumberView.setVisibility(View.GONE);
                } else {
                    holder.phoneNumberView.setVisibility(View.VISIBLE);
                }
            } else {
                holder.phoneNumberView.setVisibility(View.GONE);
            }

            return row;
        }

        /**
         * Used for the duration text of outgoing, incoming and unknown-type rows.
         */
        private int grayColor() {
            return Color.parseColor("#aaaaaa");
        }

        // load contact photo
        private void loadContactPhoto(Context context, ImageView photoView,
                                      String name, String number) {

            // Rows with a null or empty name get the grey placeholder. Named rows need the contact
            // permission, then try the cache, then Util.getContactPhoto, and otherwise get a
            // tinted placeholder. An error on any path also falls back to a placeholder.
            try {
                if (name == null) {
                    photoView.setImageResource(R.drawable.ic_person_call);
                    photoView.setColorFilter(Color.LTGRAY);
                } else if (name.equals("")) {
                    photoView.setImageResource(R.drawable.ic_person_call);
                    photoView.setColorFilter(Color.LTGRAY);
                } else { // not empty ...
                    // Without the contact permission no lookup is tried and no cache entry is
                    // made.
                    if (PermissionUtil.hasPermissions(context, MainActivity.CALL_LOG_READ_CONTACT_PERMISSION)) {
                        Bitmap mBitmap = null;

                        try {
                            // pmt
                            if (number != null) {
                                // Entries are keyed by number, so two names that share a number
                                // share a photo.
                                mBitmap = bitmapCache.get(number);

                                if (mBitmap == null) {
                                    // Only found photos are cached; a miss is looked up again the
                                    // next time the row is drawn.
                                    mBitmap = Util.getContactPhoto(context, number);
                                    if (mBitmap != null) {
                                        bitmapCache.put(number, mBitmap);
                                    }
                                }
                            }

                            // set photo to image view
                            if (mBitmap != null) {
                                // The color filter is cleared so the contact photo is not tinted
                                // like the placeholder.
                                photoView.setImageBitmap(mBitmap);
                                photoView.clearColorFilter();
                            } else {
                                photoView.setImageResource(R.drawable.ic_person_call);
                                // pmt
                                photoView.setColorFilter(Color.parseColor("#00C853"));
                            }
                        } catch (Exception ee1) {
                            ee1.printStackTrace();

                            // set default image in case of ...
                            photoView.setImageResource(R.drawable.ic_person_call);
                            // pmt
                            photoView.setColorFilter(Color.parseColor("#00C853"));
                        }
                    } else {
                        // no contact permission, show default image
                        photoView.setImageResource(R.drawable.ic_person_call);
                        // pmt
                        photoView.setColorFilter(Color.parseColor("#00C853"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                photoView.setImageResource(R.drawable.ic_person_call);
                photoView.setColorFilter(Color.LTGRAY);
            }
        }

        /**
         * A null items field reports zero rows instead of throwing.
         */
        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            }

            return items.size();
        }
    }

    /**
     * Holds the row's views once per inflated row, so getView does not search the view tree each
     * time. The ids must exist in the calllog row layout.
     */
    static class CallLogViewHolder {

        public TextView nameView;
        public TextView dateView;
        public TextView timeView;
        public TextView numberView;
        public TextView durationView;
        public TextView phoneNumberView;
        public ImageView photoView;
        public ImageView statusIcon;
        public ProgressBar durationBar;
        public LinearLayout highlightLayout;

        /**
         * Looks up every view once, when the row is first inflated.
         */
        public CallLogViewHolder(View vi) {
            this.nameView = (TextView) vi.findViewById(R.id.tvName);
            this.dateView = (TextView) vi.findViewById(R.id.tvDate);
            this.timeView = (TextView) vi.findViewById(R.id.tvTime);
            this.numberView = (TextView) vi.findViewById(R.id.tvNumber);
            this.durationView = (TextView) vi.findViewById(R.id.tvDuration);
            this.phoneNumberView = (TextView) vi.findViewById(R.id.tvPhoneNum);
            this.photoView = (ImageView) vi.findViewById(R.id.image);
            this.statusIcon = (ImageView) vi.findViewById(R.id.status);
            this.durationBar = (ProgressBar) vi.findViewById(R.id.progressbar);
            this.highlightLayout = (LinearLayout) vi.findViewById(R.id.holderLayout);
        }
    }

    /**
     * Public static resource ids: an icon drawable and a name string.
     */
    public static int iconRes = R.drawable.ic_person_call_log;
    public static int nameRes = R.string.phone_call;
}

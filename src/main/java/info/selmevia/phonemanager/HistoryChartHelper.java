/*
 * Reads the device call log for one phone number and turns it into a bar chart of total talk time
 * per hour of day or per weekday. queryCallLogs applies the time range and call-type filter held
 * in PrefsUtil, plus CalllogFragment's call-time flag. loadChartData4Type sums durations into a
 * Hashtable keyed by hour or Calendar weekday, and getCallLogBarDataSetList4Type lays those totals
 * out as one bar per slot. prepareBarChart4CallLog takes such a Hashtable, built with the same
 * chart type as its bHourOrWeek, and configures the MPAndroidChart BarChart's data, axes and
 * labels.
 */
package info.selmevia.phonemanager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.util.Log;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class HistoryChartHelper {
    /**
     * Bar value formatter that getCallLogBarDataSetList4Type builds with the largest bucket total,
     * in seconds.
     */
    public static class MaxValueFormatter4Distribution implements IValueFormatter {
        long maxValue = 0;
        public MaxValueFormatter4Distribution(long maxValue){
            this.maxValue = maxValue;
        }

        // bar values are never labelled
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return "";
        }

    }

    /**
     * Returns the calls in the chosen range whose number matches targetNumberToQuery, filtered by
     * type, in the reverse of the provider's order. A null context, missing permissions or a false
     * Util.checkReadCallLog give an empty list, never null.
     */
    private static List<CalllogData> queryCallLogs (Context context, String targetNumberToQuery) {
        List<CalllogData> calllogDataList = new ArrayList<CalllogData>();

        if (context == null){
            return calllogDataList;
        }

        if (!PermissionUtil.hasPermissions(context, MainActivity.CALL_LOG_PERMISSIONS_REQUIRED)) {
            return calllogDataList;
        }

        calllogDataList = new ArrayList<CalllogData>();

        if (Util.checkReadCallLog (context)) {
            Uri allCalls = Uri.parse("content://call_log/calls");

            // Lower bound for DATE in epoch milliseconds. An unknown range index leaves it at 0,
            // so calls of every date match. For example, CHART_QUERY_TIME_7D moves the calendar
            // back 7 days from now and uses that instant.
            long getTime = 0;
            Calendar offsetCalendar =  Calendar.getInstance();
            switch( PrefsUtil.callQueryRangeIndex){
                case CallFragment.CHART_QUERY_TIME_7D://1week
                    offsetCalendar.add(Calendar.DAY_OF_YEAR, -7);
                    getTime = offsetCalendar.getTimeInMillis();
                    break;
                case CallFragment.CHART_QUERY_TIME_14D: //two
                    offsetCalendar.add(Calendar.DAY_OF_YEAR, -14);
                    getTime = offsetCalendar.getTimeInMillis();
                    break;
                case CallFragment.CHART_QUERY_TIME_30D: //one month
                    offsetCalendar.add(Calendar.DAY_OF_YEAR, -30);
                    getTime = offsetCalendar.getTimeInMillis();
                    break;
                case CallFragment.CHART_QUERY_TIME_365D: //one year
                    offsetCalendar.add(Calendar.DAY_OF_YEAR, -365);
                    getTime = offsetCalendar.getTimeInMillis();
                    break;
                default:
                    break;

            }

            // Keeps only calls newer than getTime whose NUMBER equals the target string exactly. A
            // number stored in another format, such as with a country prefix, does not match.
            String whereFilter = CallLog.Calls.DATE + " > ? AND " + CallLog.Calls.NUMBER + " = ?";

            // Both values are bound as text arguments; the millisecond bound is passed as its
            // decimal string.
            String[] selectionArgs = new String[] {
                    "" + getTime + "", ""+targetNumberToQuery+""
            };
            // A null projection returns all columns, and a null sort order leaves the row order to
            // the provider.
            Cursor cursor = context.getContentResolver().query(allCalls, null, whereFilter, selectionArgs, null);

            // A null cursor returns the list while it is still empty.
            if (cursor == null)
                return calllogDataList;
            if (cursor.moveToFirst()) {
                do{
                    String id = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
                    String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    String photo_uri = "";
                    // CACHED_PHOTO_URI is read only on Android 6 and later; earlier versions keep
                    // the empty string.
                    if (Util.IsAndroid6OrLater()) {
                        photo_uri = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_URI));
                    }

                    String photo_id =cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_ID));
                    String date = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));

                    // TYPE is read as text and parsed, so the switches below can compare it with
                    // the CallLog.Calls type constants.
                    int type = Integer.parseInt(cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE)));

                    long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));

                    long subscriptionId = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID));


                    String output = id + ": "+ name + " (" + number + ") - " ;
                    // Logs each row's type at verbose level. Types other than incoming, outgoing
                    // and missed are not logged.
                    switch (type) {
                        case CallLog.Calls.INCOMING_TYPE:
                            Log.v("PhoneManager", output + ": INCOMING");
                            break;
                        case CallLog.Calls.OUTGOING_TYPE:
                            Log.v("PhoneManager", output + ": OUTGOING");
                            break;
                        case CallLog.Calls.MISSED_TYPE:
                            Log.v("PhoneManager", output + ": MISSED");
                            break;
                    }

                    // A continue inside this do-while jumps to the moveToNext() condition, so a
                    // filtered-out row is skipped and the loop still advances. For example, under
                    // FILTER_INCOMING an outgoing call never reaches the list.
                    switch (PrefsUtil.callLogFilterIndex) {
                        case CalllogFragment.FILTER_ALL: //all
                            break;
                        case CalllogFragment.FILTER_INCOMING://in
                            if (type != CallLog.Calls.INCOMING_TYPE) {
                                continue;
                            }
                            break;
                        case CalllogFragment.FILTER_OUTGOING://out
                            if (type != CallLog.Calls.OUTGOING_TYPE) {
                                continue;
                            }
                            break;
                        case CalllogFragment.FILTER_MISSED://missed
                            if (type != CallLog.Calls.MISSED_TYPE) {
                                continue;
                            }
                            break;
                        default:
                            break;
                    }
                    CalllogData logData = new CalllogData();
                    logData.name = name;
                    logData.id = id;
                    logData.date = date;
                    logData.number = number;
                    logData.duration = duration;
                    logData.photoUri = photo_uri;
                    logData.photoId = photo_id;
                    logData.type = type;
                    logData.subscriptionId = subscriptionId;
                    // DURATION is in seconds. With this flag set, zero-second calls are dropped,
                    // except under the missed filter, where every call has zero seconds.
                    if (CalllogFragment.bShowOnlyWithCallTime) {
                        if (logData.duration > 0 || PrefsUtil.callLogFilterIndex == CalllogFragment.FILTER_MISSED) {
                            calllogDataList.add(logData);
                        }
                    } else {
                        calllogDataList.add(logData);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reverses the whole list, so rows end in the opposite order to the provider's result.
        Collections.reverse(calllogDataList);
        return calllogDataList;
    }

    /**
     * Sums call durations in seconds into buckets. The keys are hours of day 0–23 when chartType
     * is CALL_LOG_CHART_TYPE_BY_TIME, and otherwise Calendar.DAY_OF_WEEK values from 1 (Sunday) to
     * 7 (Saturday). Only buckets with at least one call get a key. For example, calls of 60 s and
     * 90 s that both start during hour 14 give key 14 → 150.
     */
    public static Hashtable<Integer, Long> loadChartData4Type
            (Context context, String targetNumberToQuery, int chartType) {
        Hashtable<Integer,Long> rtnHash = new Hashtable<>();

        List<CalllogData> calllogs = queryCallLogs(context, targetNumberToQuery);

        rtnHash.clear();
        for (int j = 0; j != calllogs.size(); j++) {
            CalllogData callLogObj = calllogs.get(j);

            // DATE holds epoch milliseconds as text. The calendar places it in the device's
            // default time zone before the hour or weekday is taken.
            long dateLong = Long.parseLong(callLogObj.date);
            Calendar createCal = Calendar.getInstance();
            createCal.setTimeInMillis(dateLong);
            if(chartType == CalllogFragment.CALL_LOG_CHART_TYPE_BY_TIME){
                int hour = createCal.get(Calendar.HOUR_OF_DAY);
                if (!rtnHash.containsKey(hour)) {
                    rtnHash.put(hour, callLogObj.duration);
                } else {
                    // Unboxes the stored Long, adds the duration, and puts the new total back,
                    // since a Long in the table cannot change in place.
                    Long total = rtnHash.get(hour);
                    total += callLogObj.duration;

                    rtnHash.put(hour, total);
                }

            } else {
                int dayOfWeek = createCal.get(Calendar.DAY_OF_WEEK);
                if (!rtnHash.containsKey(dayOfWeek)) {
                    rtnHash.put(dayOfWeek, callLogObj.duration);
                } else {
                    Long total = rtnHash.get(dayOfWeek);
                    total += callLogObj.duration;

                    rtnHash.put(dayOfWeek, total);
                }
            }
        }

        return rtnHash;
    }

    /**
     * Fills mBarChart from a bucket table and styles it. It returns without touching the chart if
     * the chart, the table or the context is null. bHourOrWeek must match the type the table was
     * built with, because it decides both the bar layout and the x labels. context and bHourOrWeek
     * are final because the anonymous formatters below capture them.
     */
    public static void prepareBarChart4CallLog(final Context context,
                                               BarChart mBarChart,
                                               int textcolor,
                                               int textsize,
                                               Hashtable<Integer,Long> hashCallLog4Type,
                                               String desc,
                                               final int bHourOrWeek) {

        if (mBarChart == null) {
            return;
        }
        if (hashCallLog4Type == null) {
            return;
        }
        if (context == null) {
            return;
        }

        final BarDataSet callLogBarDataSetList4Type = getCallLogBarDataSetList4Type(
                context,
                textcolor,
                textsize,
                hashCallLog4Type,
                bHourOrWeek
        );

        BarData barData = new BarData(callLogBarDataSetList4Type);
        mBarChart.setData(barData);

        Description description = new Description();
        description.setText(desc);
        description.setPosition(0, 0);
        mBarChart.setDescription(description);

        Legend legend = mBarChart.getLegend();
        // The legend is hidden because the chart has a single data set with an empty label.
        legend.setEnabled(false);

        // Turning scaling off keeps the 24 or 7 bars at a fixed zoom.
        mBarChart.setDrawValueAboveBar(true);
        mBarChart.setScaleEnabled(false);

        XAxis xAxis = mBarChart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setEnabled(true);
        // Hourly charts have 24 labels, so they are tilted 45 degrees; the 7 weekday labels stay
        // flat.
        if (bHourOrWeek == CalllogFragment.CALL_LOG_CHART_TYPE_BY_TIME) {
            xAxis.setLabelRotationAngle(45);
        } else {
            xAxis.setLabelRotationAngle(0);
        }

        xAxis.setTextSize(textsize);
        YAxis axisLeft = mBarChart.getAxisLeft();
        axisLeft.setDrawAxisLine(true);
        axisLeft.setDrawGridLines(false);
        axisLeft.setAxisMinimum(0f);
        // Only the right axis is shown. Both axes start at 0, so 0-second bars sit on the
        // baseline.
        axisLeft.setEnabled(false);

        YAxis axisRight = mBarChart.getAxisRight();
        axisRight.setDrawAxisLine(true);
        axisRight.setDrawGridLines(false);
        axisRight.setAxisMinimum(0f);
        axisRight.setEnabled(true);
        axisRight.setLabelCount(3); //3 gridlines
        axisRight.setTextSize(12);
        // Right-axis labels are durations in seconds, formatted by Util.formatSecond; the zero
        // line is left blank.
        axisRight.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (value == 0) {
                    return "";
                }
                return Util.formatSecond(context, (long) value);
            }
        });

        // Maps an x position back to its bar's stored label by scanning the data set for the entry
        // with the same x; for example, in the hourly layout x 1 finds "5:00". In the hourly chart
        // the entry labelled 4:00, at x 0, is passed over, so the first bar has no label. A
        // position with no bar also gives an empty string.
        xAxis.setValueFormatter(
                new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                String xValue = null;
                for (int i = 0; i != callLogBarDataSetList4Type.getEntryCount(); i++) {
                    BarEntry barEntry = callLogBarDataSetList4Type.getEntryForIndex(i);
                    if (bHourOrWeek == CalllogFragment.CALL_LOG_CHART_TYPE_BY_TIME) {
                        if (value == barEntry.getX()) {
                            if (barEntry.getData() != null) {
                                xValue = barEntry.getData().toString();
                                if (!xValue.equals("4:00")) {
                                    return xValue;
                                }
                            }
                        }
                    } else {
                        if (value == barEntry.getX()) {
                            if (barEntry.getData() != null) {
                                xValue = barEntry.getData().toString();
                                return xValue;
                            }
                        }
                    }
                }

                return "";
            }
        });

        mBarChart.setScaleEnabled(false);
        mBarChart.invalidate();
    }

    /**
     * Builds one bar per slot from the bucket table, or returns null if the table is null. The
     * hourly layout starts at 4:00: hours 4–23 take x 0–19 and hours 0–3 take x 20–23, so hour 0
     * lands at x 20. The weekday layout runs from Calendar.SUNDAY (1) to SATURDAY (7) at x 0–6.
     * Slots missing from the table get a 0 bar, so those two types always give 24 or 7 entries;
     * any other type gives an empty set.
     */
    public static BarDataSet getCallLogBarDataSetList4Type(Context context, int textcolor, int textsize, Hashtable<Integer, Long> hashCallLog4Type, int bHourOrWeek) {

        BarDataSet barDataSet = null;

        if (hashCallLog4Type != null) {
            List<BarEntry> callLogListByType = new ArrayList<>();

            int startHour = 4;
            int endHour = 24;

            int startDay = 0;
            if (bHourOrWeek == CalllogFragment.CALL_LOG_CHART_TYPE_BY_TIME) {//hour
                startHour = 4;
                endHour = 24;
            } else if (bHourOrWeek == CalllogFragment.CALL_LOG_CHART_TYPE_BY_WEEKDAY){//week
                startDay = Calendar.SUNDAY;
            }
            if (bHourOrWeek == CalllogFragment.CALL_LOG_CHART_TYPE_BY_TIME) {
                // hours from 4:00 to 23:00 first, then 0:00 to 3:00
                int barEntryCount = 0;
                // Each bar carries its hour label, such as "13:00", as entry data that the x-axis
                // formatter reads.
                for (int i = startHour; i != endHour; i++) {
                    if (hashCallLog4Type.containsKey(i)) {
                        Long totalDuration = hashCallLog4Type.get(i);

                        // The Long total becomes the float bar height.
                        BarEntry barEntry = new BarEntry(
                                barEntryCount,
                                totalDuration,
                                i + ":00");

                        callLogListByType.add(barEntry);
                    } else {
                        BarEntry barEntry = new BarEntry(barEntryCount, 0f, i + ":00");
                        callLogListByType.add(barEntry);
                    }
                    barEntryCount++;
                }
                // Hours 0–3 continue the same x counter, which places them after 23:00.
                for (int i = 0; i != startHour; i++) {
                    if (hashCallLog4Type.containsKey(i)) {
                        Long totalDuration = hashCallLog4Type.get(i);

                        BarEntry barEntry = new BarEntry(
                                barEntryCount,
                                totalDuration,
                                i + ":00");

                        callLogListByType.add(barEntry);
                    } else {
                        BarEntry barEntry = new BarEntry(barEntryCount, 0f, i + ":00");
                        callLogListByType.add(barEntry);
                    }
                    barEntryCount++;
                }
            } else if (bHourOrWeek == CalllogFragment.CALL_LOG_CHART_TYPE_BY_WEEKDAY) {
                int barEntryCount = 0;
                // The bound is SATURDAY+1 so that Saturday, value 7, is included.
                for (int i=startDay; i!= Calendar.SATURDAY+1; i++) {
                    if (hashCallLog4Type.containsKey(i)) {
                        Long totalDuration = hashCallLog4Type.get(i);

                        BarEntry barEntry = new BarEntry(
                                barEntryCount,
                                totalDuration,
                                getWeekdayName(context, i));

                        callLogListByType.add(barEntry);
                    } else {
                        BarEntry barEntry = new BarEntry(
                                barEntryCount,
                                0f,
                                getWeekdayName(context, i)
                        );
                        callLogListByType.add(barEntry);
                    }

                    barEntryCount++;

                }

            }


            barDataSet = new BarDataSet(callLogListByType, "");

            // Bars are filled with the passed text color.
            barDataSet.setColor(
                    textcolor
            );

            barDataSet.setValueTextSize(
                    textsize
            );
            // The setValueFormatter call below replaces this PercentFormatter, so bar values show
            // as empty text.
            barDataSet.setValueFormatter(new PercentFormatter());

            // Holds the largest single bucket total, or 0 for an empty table.
            long maxValue = 0l;
            for (Integer key : hashCallLog4Type.keySet()) {
                long duration = hashCallLog4Type.get(key);
                if (duration > maxValue) {
                    maxValue = duration;
                }
            }
            MaxValueFormatter4Distribution maxValueFormatter4Distribution =
                    new MaxValueFormatter4Distribution(maxValue);

            barDataSet.setValueFormatter(maxValueFormatter4Distribution);
        }

        return barDataSet;
    }

    /**
     * Maps a Calendar day-of-week constant to its short name from the string resources. Values
     * outside SUNDAY–SATURDAY return an empty string, and so does any exception from the lookup,
     * such as the one a null context causes.
     */
    private static String getWeekdayName (Context context, int calendarDayOfWeekValue) {
            try {

                switch (calendarDayOfWeekValue) {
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
                    default:
                        return "";
                }
            } catch (Exception e) {

            }

        return "";
    }
}

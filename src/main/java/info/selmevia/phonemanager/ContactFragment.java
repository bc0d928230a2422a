/*
 * Reads the device call log for the time range and call-type filter chosen in PrefsUtil, groups
 * the calls by phone number and shows one grid cell per number. Cells are ordered by total talk
 * time. Loading starts from initViews after the view is inflated, from setMenuVisibility when the
 * fragment becomes visible, and from a swipe refresh. It only queries when the fragment is visible
 * and the call log permissions are held. The last result stays in callLogList and is reused unless
 * a reload is forced or the list is empty, and each load replaces the adapter's contact list and
 * refreshes the grid.
 */
package info.selmevia.phonemanager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ContactFragment extends Fragment
{
    /**
     * Static and shared by every instance; when true, calls with zero duration are dropped unless
     * the missed-calls filter is active.
     */
    public static boolean bShowOnlyWithCallTime = true;

    public static int iconRes = R.drawable.ic_person_contact;
    public static int nameRes = R.string.contact;

    private Context context;

    private Toolbar toolbar;

    private View rootView;

    private ProgressBar progressBar;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private GridViewWithHeaderAndFooter gridView;
    private ContactAdapter adapter;

    /**
     * Set only by setMenuVisibility; loadCallLogs leaves the data alone until it is true.
     */
    private boolean isFragmentVisible = false;

    /**
     * Both reset at the start of each reload; maxDuration covers every call that passes the type
     * filter, while totalDuration sums only calls actually kept in the list.
     */
    private long maxDuration = 0;
    private long totalDuration = 0;

    /**
     * Becomes true once a query returns at least one row; it is never reset to false.
     */
    private boolean callLogLoaded = false;

    /**
     * Empty means nothing usable was loaded, which makes the next loadCallLogs call query again
     * even when not forced.
     */
    private List<CalllogData> callLogList = new ArrayList<>();

    public static ContactFragment newInstance() {
        ContactFragment fragment = new ContactFragment();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Captured before setupViews because initViews and loadCallLogs both read context.
        context = getActivity();

        initState();
        rootView = inflater.inflate(R.layout.fragment_contact, container, false);
        setupViews();

        return rootView;
    }

    private void setupViews() {
        prepareToolbar();
        initViews();
    }

    /**
     * Can be called before onCreateView, when context and the views are still null; loadCallLogs
     * then skips the query, and its null checks keep the rest from touching missing views.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

        isFragmentVisible = visible;
        if (isFragmentVisible)
        {
            loadCallLogs(false);
        }
    }

    private void initViews() {

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        emptyView = (TextView) rootView.findViewById(R.id.emptyView);

        swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
        gridView = (GridViewWithHeaderAndFooter)rootView.findViewById(R.id.gridviewWidget);

        View footerView = LayoutInflater.from(context).inflate(R.layout.dummy_footer_medium, null);
        // Passing false makes the footer unselectable; it only adds space below the last row.
        gridView.addFooterView(footerView, null, false);
        gridView.setEmptyView(emptyView);

        // Built from whatever callLogList already holds, so a recreated view shows the previous
        // result right away, before the reload below runs.
        adapter = new ContactAdapter(
                context,
                R.layout.contact_grid_cell, // grid cell
                buildContactList(callLogList));
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Every swipe forces a reload, so the cached list is never reused here;
                // loadCallLogs turns the spinner off when it finishes.
                swipeRefreshLayout.setRefreshing(true);
                loadCallLogs(true);
            }
        });

        loadCallLogs(false);
    }

    /**
     * Groups the calls by phone number into one ContactData per number and sorts the result. The
     * first call seen for a number supplies that entry's id, date, photo and other fields, with
     * the name resolved through CalllogHelper. Later calls only add their duration and a copy.
     * Example: two calls to the same number lasting 30 s and 90 s give one entry with
     * acculumlateDuration 120 and two records in calllogDataList.
     */
    private ArrayList<ContactData> buildContactList(List<CalllogData> calllogDataList) {
        ArrayList<ContactData> arrayList = new ArrayList<>();

        Hashtable<String, ContactData> list = new Hashtable<String, ContactData>();

        for (int index = 0; index != calllogDataList.size(); ++index) {
            CalllogData calllogData = calllogDataList.get(index);
            // A fresh copy of each call goes into the grouped list, so the entries held by the
            // contacts do not share objects with callLogList.
            CalllogData rawCalllogData = new CalllogData();
            rawCalllogData.id = calllogData.id;
            rawCalllogData.name = calllogData.name;
            rawCalllogData.duration = calllogData.duration;
            rawCalllogData.date = calllogData.date;
            rawCalllogData.value = calllogData.value;
            rawCalllogData.number = calllogData.number;
            rawCalllogData.photoUri = calllogData.photoUri;
            rawCalllogData.photoId = calllogData.photoId;
            rawCalllogData.type = calllogData.type;
            rawCalllogData.subscriptionId = calllogData.subscriptionId;

            if (list.containsKey(calllogData.number) == true) {
                ContactData contactData = list.get(calllogData.number);
                contactData.acculumlateDuration += calllogData.duration;

                contactData.calllogDataList.add(rawCalllogData);
            } else {
                ContactData contactData = new ContactData();
                contactData.id = calllogData.id;
                contactData.name = calllogData.name;
                contactData.acculumlateDuration = calllogData.duration;
                contactData.date = calllogData.date;
                contactData.value = calllogData.value;
                contactData.number = calllogData.number;
                contactData.photoUri = calllogData.photoUri;
                contactData.photoId = calllogData.photoId;
                contactData.type = calllogData.type;
                contactData.subscriptionId = calllogData.subscriptionId;

                contactData.name = CalllogHelper.getContactName(context, contactData.name, contactData.number);

                contactData.calllogDataList.add(rawCalllogData);

                list.put(calllogData.number, contactData);
            }
        }

        // Hashtable iteration order is arbitrary; the sort below sets the displayed order.
        Set<String> keySet = list.keySet();
        Iterator<String> iterator=keySet.iterator();
        while(iterator.hasNext()) {
            String key = iterator.next();
            arrayList.add(list.get(key));
        }

        // Orders by total duration, longest first, so 120 s comes before 45 s. Ties go to named
        // entries before unnamed ones, then by name ignoring case, and two unnamed entries compare
        // by id.
        Collections.sort(arrayList, new Comparator<ContactData>(){
            @Override
            public int compare(ContactData v1, ContactData v2) {
                if (v1.acculumlateDuration > v2.acculumlateDuration) {
                    return -1;
                } else if (v1.acculumlateDuration < v2.acculumlateDuration) {
                    return 1;
                }

                if (v1.name == null && v2.name == null) {
                    return v1.id.compareToIgnoreCase(v2.id);
                } else if (v1.name != null && v2.name == null) {
                    return -1;
                } else if (v1.name == null && v2.name != null) {
                    return 1;
                } else {
                    return v1.name.compareToIgnoreCase(v2.name);
                }
            }
        });

        return arrayList;
    }

    private void initState() {
    }

    private void initArguments() {
    }

    public void prepareToolbar()
    {
        toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
        // Clears any menu items left on the toolbar so this screen shows none.
        toolbar.getMenu().clear();
    }

    /**
     * Replaces callLogList with a new query result when the fragment is visible, permissions are
     * held, and either forceReload is set or nothing is cached. After any path that reaches the
     * end, it updates the empty view and stops the refresh spinner. The early return for a cached
     * list skips both of these.
     */
    private void loadCallLogs(boolean forceReload) {
        if(emptyView != null) {
            // The loading text is shown first and is replaced below by the no-info text or hidden,
            // depending on the result.
            emptyView.setText(context.getString(R.string.loading));
        }

        if (callLogList.size() == 0) {
            forceReload = true;
        }

        if (context != null && isFragmentVisible
                && PermissionUtil.hasPermissions(context, MainActivity.CALL_LOG_PERMISSIONS_REQUIRED)) {

            // Reuses the cached list when it has entries and no reload was asked for.
            if (callLogList.size() > 0 && forceReload == false) {
                return;
            }

            maxDuration = 0;
            totalDuration = 0;

            List<CalllogData> newCallLogList = new ArrayList<>();

            // If this check fails, or the cursor below is null, newCallLogList stays empty and
            // still replaces callLogList, so the grid is cleared.
            if (Util.checkReadCallLog(context) == false) {
            } else {
                    long loadFromTime = 0;
                    Uri allCalls = Uri.parse("content://call_log/calls");
                    Calendar time = Calendar.getInstance();
                    // Sets the start time by subtracting whole days from now with Calendar. An
                    // index matching none of these cases leaves loadFromTime at 0, so the "date >
                    // 0" selection loads the whole log.
                    switch (PrefsUtil.callQueryRangeIndex) {
                        case CallFragment.CHART_QUERY_TIME_7D: {
                            time.add(Calendar.DAY_OF_YEAR, -7); // 7 days back
                            loadFromTime = time.getTimeInMillis();
                            break;
                        }
                        case CallFragment.CHART_QUERY_TIME_14D: {
                            time.add(Calendar.DAY_OF_YEAR, -14); // 14 days back
                            loadFromTime = time.getTimeInMillis();
                            break;
                        }
                        case CallFragment.CHART_QUERY_TIME_30D: {
                            time.add(Calendar.DAY_OF_YEAR, -30); // 30 days back
                            loadFromTime = time.getTimeInMillis();
                            break;
                        }
                        case CallFragment.CHART_QUERY_TIME_365D: {
                            time.add(Calendar.DAY_OF_YEAR, -365); // 365 days back
                            loadFromTime = time.getTimeInMillis();
                            break;
                        }
                    }

                    String args[]   =   {   loadFromTime   +   ""   };

                    // Passing a null projection returns every column, and a null sort order leaves
                    // row order to the provider; the grouping and sort in buildContactList make
                    // that order irrelevant.
                    Cursor query = context.getContentResolver().query(allCalls, null, "date > ? ", args, null);
                    if (query == null) {
                    } else {
                        if (query.moveToFirst())
                        {
                            do{

                                String id = query.getString(query.getColumnIndex(CallLog.Calls._ID));
                                String phoneNumber = query.getString(query.getColumnIndex(CallLog.Calls.NUMBER)); // mobile number
                                String name = query.getString(query.getColumnIndex(CallLog.Calls.CACHED_NAME)); // contact name
                                String photoUri = "";
                                // The photo URI column is read only on Android 6 or later; older
                                // versions keep the empty string.
                                if (Util.IsAndroid6OrLater()) {
                                    photoUri = query.getString(query.getColumnIndex(CallLog.Calls.CACHED_PHOTO_URI)); // photo uri
                                }
                                String photoId = query.getString(query.getColumnIndex(CallLog.Calls.CACHED_PHOTO_ID)); // photo id
                                String date = query.getString(query.getColumnIndex(CallLog.Calls.DATE));
                                int callType = Integer.parseInt(query.getString(query.getColumnIndex(CallLog.Calls.TYPE)));
                                long duration = query.getLong(query.getColumnIndex(CallLog.Calls.DURATION));
                                long subscriptionId = query.getLong(query.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID));

                                String idMessage = id + ": " + name + " (" + phoneNumber + ") - ";
                                // Logging only; other call types are kept or dropped only by the
                                // filter below.
                                switch (callType) {
                                    case CallLog.Calls.INCOMING_TYPE:
                                        Log.v("PhoneManager", idMessage + ": INCOMING");
                                        break;
                                    case CallLog.Calls.OUTGOING_TYPE:
                                        Log.v("PhoneManager", idMessage + ": OUTGOING");
                                        break;
                                    case CallLog.Calls.MISSED_TYPE:
                                        Log.v("PhoneManager", idMessage + ": MISSED");
                                        break;
                                }

                                if (PrefsUtil.callLogFilterIndex == CalllogFragment.FILTER_ALL) {
                                    // got all calls
                                }
                                else if (PrefsUtil.callLogFilterIndex == CalllogFragment.FILTER_INCOMING) // incoming only
                                {
                                    if (callType != CallLog.Calls.INCOMING_TYPE) {
                                        // Inside a do-while, continue jumps to the while
                                        // condition, so moveToNext still runs and the loop moves
                                        // to the next row.
                                        continue;
                                    }
                                }
                                else if (PrefsUtil.callLogFilterIndex == CalllogFragment.FILTER_OUTGOING) // outgoing only
                                {
                                    if (callType != CallLog.Calls.OUTGOING_TYPE) {
                                        continue;
                                    }
                                }
                                else if (PrefsUtil.callLogFilterIndex == CalllogFragment.FILTER_MISSED) // missed only
                                {
                                    if (callType != CallLog.Calls.MISSED_TYPE) {
                                        continue;
                                    }
                                }

                                CalllogData data = new CalllogData();
                                data.id = id;
                                data.date = date;
                                data.name = name;

                                data.number = phoneNumber;
                                data.duration = duration;
                                data.photoUri = photoUri;
                                data.photoId = photoId;
                                data.type = callType;
                                data.subscriptionId = subscriptionId;

                                // Updated before the zero-duration check, so a call dropped for
                                // having no talk time can still never raise maxDuration above a
                                // kept one, since it has duration 0.
                                if (duration > maxDuration) {
                                    maxDuration = duration;
                                }

                                if (ContactFragment.bShowOnlyWithCallTime) {
                                    // missed calls have 0 seconds, so the missed filter keeps them
                                    if (data.duration > 0 || PrefsUtil.callLogFilterIndex == CalllogFragment.FILTER_MISSED) {
                                        totalDuration += data.duration;
                                        newCallLogList.add(data);
                                    }
                                } else {
                                    newCallLogList.add(data);
                                }

                            } while (query.moveToNext());

                            callLogLoaded = true;
                        }
                        query.close();
                    }
            }

            // Assigned even when permission or the query gave nothing, which empties the displayed
            // list.
            callLogList = newCallLogList;
            if (adapter != null) {
                // The adapter serves its rows from this contacts field, so swapping the list and
                // notifying is enough to redraw the grid.
                adapter.contacts = buildContactList(callLogList);
                adapter.notifyDataSetChanged();
            }
        }
        onCallLogLoaded();

        // Runs on every path that reaches here, including when the fragment is hidden or
        // permissions are missing; with an empty list the loading text becomes the no-info text.
        if(gridView != null && callLogList.size() == 0) {
            if(emptyView != null) {
                emptyView.setText(context.getString(R.string.no_info));
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if(emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }

        // Stops the spinner whether or not a query ran.
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void onCallLogLoaded() {
    }

    public void redrawList() {

    }

    /**
     * Shows one contact per cell. getCount and getView both read the contacts field, which
     * loadCallLogs replaces with each new result.
     */
    static class ContactAdapter extends ArrayAdapter<ContactData> {
        Context context;
        int layoutRes;

        ArrayList<ContactData> contacts = new ArrayList<>();

        public ContactAdapter(Context context, int layoutRes, ArrayList<ContactData> contacts) {
            super(context, layoutRes, contacts);
            this.context = context;
            this.layoutRes = layoutRes;
            this.contacts = contacts;
        }

        @Override
        public int getCount() {
            // A null list shows an empty grid instead of failing.
            if (contacts == null) {
                return 0;
            }

            return contacts.size();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Recycled cells keep their ContactViewHolder in the view tag, so the findViewById
            // lookups happen only when a cell is first inflated.
            View v = convertView;
            ContactViewHolder holder = null;
            if(v == null) {
                v = View.inflate(getContext(), this.layoutRes, null);
                holder = new ContactViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (ContactViewHolder)v.getTag();
            }

            try {

                ContactData item = contacts.get(position);
                if(item == null) {
                    return v;
                }

                holder.nameView.setText(item.name);
                holder.numberView.setText(item.number);
                int numOfRecs = item.calllogDataList.size();
                // The name shown falls back to the number when the name is null or empty, and to
                // the unknown string when the number is empty too.
                if (item.name != null && !item.name.equals("")) {
                    holder.nameView.setText(item.name);
                } else {
                    if (!item.number.equals("")) {
                        holder.nameView.setText(item.number);
                    } else {
                        holder.nameView.setText(context.getString(R.string.unknown));
                    }

                }
                holder.durationView.setText(Util.formatDuration(item.acculumlateDuration));
                // The count is the number of calls grouped under this number in the current range
                // and filter.
                holder.countView.setText(numOfRecs + "");

                // load contact photo
                if (PermissionUtil.hasPermissions(context, MainActivity.CALL_LOG_READ_CONTACT_PERMISSION) == false) {
                    // Without the contacts permission, every cell gets the tinted placeholder and
                    // no photo lookup is made.
                    holder.photoView.setImageResource(R.drawable.ic_person_call);

                    holder.photoView.setColorFilter(Color.parseColor("#00C853"));
                } else {
                    try {
                        Bitmap bitmap = null;
                        if (item.number != null) {

                            // Photos are cached by number in CalllogFragment's shared bitmapCache.
                            // Only photos that were found are stored, so a number without a photo
                            // is looked up again each time its cell is bound.
                            bitmap = CalllogFragment.bitmapCache.get(item.number);
                            if (bitmap == null) {
                                bitmap = Util.getContactPhoto(context, item.number);

                                if (bitmap != null) {
                                    CalllogFragment.bitmapCache.put(item.number, bitmap);
                                }
                            }
                        }

                        if (bitmap != null) {
                            holder.photoView.setImageBitmap(bitmap);
                            // Recycled cells may still carry the placeholder's tint, so it is
                            // cleared before a real photo is shown.
                            holder.photoView.clearColorFilter();
                        } else {
                            holder.photoView.setImageResource(R.drawable.ic_person_call);

                            holder.photoView.setColorFilter(Color.parseColor("#00C853"));
                        }
                    } catch (Exception e) {
                        // Any failure while loading the photo falls back to the same tinted
                        // placeholder.
                        e.printStackTrace();
                        holder.photoView.setImageResource(R.drawable.ic_person_call);

                        holder.photoView.setColorFilter(Color.parseColor("#00C853"));
                    }
                }
            } catch (Exception e) {
                // A failure while filling the cell is printed, and the cell is returned with
                // whatever text was already set.
                e.printStackTrace();
            }

            return v;
        }
    }

    /**
     * Holds a cell's child views, looked up once when the cell is inflated and reused each time it
     * is recycled.
     */
    static class ContactViewHolder {
        public TextView nameView;
        public TextView durationView;
        public TextView countView;
        public TextView numberView;
        public ImageView photoView;

        public String defaultText = "";

        public ContactViewHolder(View v) {
            nameView = (TextView)v.findViewById(R.id.tvAppName);
            durationView = (TextView)v.findViewById(R.id.tvAppTime);
            countView = (TextView) v.findViewById(R.id.tvNumCall);
            numberView = (TextView)v.findViewById(R.id.tvPhoneNum);
            photoView = (ImageView)v.findViewById(R.id.image);
        }
    }
}

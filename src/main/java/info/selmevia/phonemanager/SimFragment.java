/*
 * Builds one flat list of InfoData rows, a "SIM n" header followed by detail rows for each SIM,
 * and shows it through SimAdapter, which wraps the shared simRows list. init reads the SIMs from
 * MainActivity.getSubscriberIDArray, records each one that has a subscriber id in the sim table,
 * and looks up country and network in the bundled MCC/MNC CSV asset. redrawList then switches the
 * permission view and notifies the adapter. init runs on resume, on swipe refresh, after the
 * permission result and from the permission button's callback, and does nothing until onCreateView
 * has set context and built the views.
 */
package info.selmevia.phonemanager;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.SubscriptionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The SIM page: a header and detail rows for each SIM, in InfoFragment's row style. Each SIM is
 * recorded in the sim table (DBHelperSim), whose rows tell when it was first seen.
 */
public class SimFragment extends Fragment {
    /**
     * Public static resource ids for this page's icon and title.
     */
    public static int iconRes = R.drawable.ic_sim_card_4_fragment_x;
    public static int nameRes = R.string.sim;

    /**
     * Set by init when the SIMs found carry at least two subscriber ids to choose between.
     * MainActivity shows the SIM selector only while it is set.
     */
    public static boolean bCanSetMainCard = false;

    /**
     * The MCC/MNC table: mcc, mnc, iso, country, country code, network; no header line.
     */
    private static final String MCC_MNC_ASSET = "mcc_mnc.csv";

    /**
     * Indexed by the TelephonyManager.SIM_STATE_* value.
     */
    private static final String[] SIM_STATES = {"UNKNOWN", "ABSENT", "PIN_REQUIRED", "PUK_REQUIRED",
            "NETWORK_LOCKED", "READY", "NOT_READY", "PERM_DISABLED", "CARD_IO_ERROR", "CARD_RESTRICTED"};

    private Context context;
    private View rootView;
    private ListView listView;
    private TextView emptyView;
    /**
     * Inflated once per view. showAdPadding and hideAdPadding add and remove this same instance.
     */
    private View footerView;
    private View permissionLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SimAdapter adapter;
    /**
     * Shared with the adapter, so init refills it in place.
     */
    private List<InfoData> simRows = new ArrayList<InfoData>();

    public SimFragment() {
    }

    public static SimFragment newInstance() {
        SimFragment fragment = new SimFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();

        rootView = inflater.inflate(R.layout.fragment_info, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        listView = (ListView) rootView.findViewById(R.id.lvInfo);
        listView.setEmptyView(emptyView);
        adapter = new SimAdapter(context, R.layout.info_list_row);
        listView.setAdapter(adapter);
        // Inflated with no parent because ListView.addFooterView attaches it later.
        footerView = LayoutInflater.from(context).inflate(R.layout.dummy_footer, null);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        // init runs synchronously on this thread, so the spinner can be stopped straight after it.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                init();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        permissionLayout = rootView.findViewById(R.id.permissionLayout);
        Button permissionButton = (Button) rootView.findViewById(R.id.btnPermission);
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs init when the permission request reports back.
                PermissionUtil.onRequestPermissionHandler(getActivity(),
                        new Runnable() {
                            @Override
                            public void run() {
                                init();
                            }
                        },
                        getString(R.string.sim_permission_required),
                        MainActivity.REQUEST_SIM_PHONE_PERMISSION,
                        MainActivity.SIM_PERMISSIONS_REQUIRED);
            }
        });
    }

    /**
     * Reads the SIMs again, records each one with a subscriber id in the sim table (adding an
     * unknown id, updating a known one) and rebuilds the rows. Without READ_PHONE_STATE the rows
     * are emptied and the permission view shows. Does nothing until onCreateView has set context.
     */
    public void init() {
        if (context == null) {
            return;
        }
        // Cleared before the permission check, so without permission the list ends up empty and
        // the permission view shows.
        simRows.clear();

        if (PermissionUtil.hasPermissions(context, MainActivity.SIM_PERMISSIONS_REQUIRED)) {
            SubscriberInfo[] sims = MainActivity.getSubscriberIDArray(context);
            DBHelperSim dbHelper = new DBHelperSim(context);
            int numSubscriberIds = 0;

            for (SubscriberInfo sim : sims) {
                DataSim dataSim = null;
                // A SIM with no subscriber id still gets its rows but is neither recorded nor
                // counted, and so gets no first-seen row. E.g. two SIMs, one without an id, count
                // 1.
                if (sim.subscriberId != null && !sim.subscriberId.equals("")) {
                    numSubscriberIds++;
                    dataSim = recordSim(dbHelper, sim);
                }
                addSimRows(sim, dataSim);
            }

            // Needs two or more recorded SIMs. Without permission this line is skipped and the
            // flag keeps its last value.
            bCanSetMainCard = numSubscriberIds > 1;
        }

        // Set here rather than in the layout, once a load has been attempted.
        emptyView.setText(context.getString(R.string.no_info));
        redrawList();
    }

    /**
     * Returns the sim table row of this SIM, added when its subscriber id is not there yet.
     */
    private DataSim recordSim(DBHelperSim dbHelper, SubscriberInfo sim) {
        // Linear scan over every stored SIM, comparing subscriber ids exactly. The first match
        // gets its name, carrier and country updated; its create date is left alone, so first seen
        // keeps the earliest visit.
        for (DataSim dataSim : dbHelper.getAllSim()) {
            if (sim.subscriberId.equals(dataSim.getSubscriberid())) {
                dataSim.setName(sim.displayName);
                dataSim.setCarriername(sim.carrierName);
                dataSim.setCountryiso(sim.countryIso);
                dbHelper.updateSimRecord(dataSim);
                return dataSim;
            }
        }

        DataSim dataSim = new DataSim();
        dataSim.setName(sim.displayName);
        dataSim.setSubscriberid(sim.subscriberId);
        dataSim.setCarriername(sim.carrierName);
        dataSim.setCountryiso(sim.countryIso);
        // The object built here sets no create date, so the row read back by its new id (cast from
        // long to int) is what the first-seen row shows.
        return dbHelper.getSim((int) dbHelper.addSimRecord(dataSim));
    }

    private void addSimRows(SubscriberInfo sim, DataSim dataSim) {
        // The slot index is 0-based, so slot 0 is labelled "SIM 1".
        addRow(false, "SIM " + (sim.slotIndex + 1), "");

        addRow(true, context.getString(R.string.name), sim.displayName);
        addRow(true, context.getString(R.string.sim_operator), sim.carrierName);
        addRow(true, context.getString(R.string.country_iso), sim.countryIso);
        addRow(true, "MCC", "" + sim.mcc);
        addRow(true, "MNC", "" + sim.mnc);

        // The numeric codes become strings, e.g. mnc 1 gives "1", which trimCode matches against a
        // table entry "01". The asset is opened and read again for each SIM.
        MccData mccData = parseCSVFileAndGetMccData(context, "" + sim.mcc, "" + sim.mnc);
        // No matching table row means no country or network rows for this SIM.
        if (mccData != null) {
            addRow(true, context.getString(R.string.country), mccData.country);
            addRow(true, context.getString(R.string.network), mccData.network);
        }

        // Any value other than DATA_ROAMING_ENABLE shows as disabled.
        if (sim.dataRoaming == SubscriptionManager.DATA_ROAMING_ENABLE) {
            addRow(true, context.getString(R.string.roaming), context.getString(R.string.enabled));
        } else {
            addRow(true, context.getString(R.string.roaming), context.getString(R.string.disabled));
        }

        addRow(true, "ICCID", sim.iccId);

        // The range check keeps an unexpected state from indexing past SIM_STATES; e.g. 5 shows
        // "READY", 12 shows the unknown text.
        if (sim.simState >= 0 && sim.simState < SIM_STATES.length) {
            addRow(true, context.getString(R.string.sim_state), SIM_STATES[sim.simState]);
        } else {
            addRow(true, context.getString(R.string.sim_state), context.getString(R.string.unknown));
        }

        // Only SIMs recorded in the table have a first-seen date.
        if (dataSim != null) {
            addRow(true, context.getString(R.string.first_seen), dataSim.getCreatedate());
        }
    }

    /**
     * bContent false makes a header row, which SimAdapter draws with the name only.
     */
    private void addRow(boolean bContent, String name, String value) {
        InfoData infoData = new InfoData();
        infoData.bContent = bContent;
        infoData.name = name;
        infoData.value = value;
        simRows.add(infoData);
    }

    /**
     * Returns the table row whose MCC and MNC match, or null. Leading zeros are ignored, since
     * SubscriptionInfo gives them as numbers ("01" in the table matches "1").
     */
    public static MccData parseCSVFileAndGetMccData(Context context, String mcc, String mnc) {
        if (context == null) {
            return null;
        }
        try {
            // CSVFile returns a raw List; each item is taken to be one row's String[] fields.
            List rows = new CSVFile(context.getAssets().open(MCC_MNC_ASSET)).read();
            for (Object item : rows) {
                String[] row = (String[]) item;
                // Rows with fewer than two fields are skipped; the first row whose trimmed MCC and
                // MNC both match wins.
                if (row.length >= 2 && trimCode(row[0]).equals(trimCode(mcc)) && trimCode(row[1]).equals(trimCode(mnc))) {
                    MccData mccData = new MccData();
                    // Keeps the table's own spelling, e.g. "01", not the trimmed form used for
                    // matching.
                    mccData.mcc = row[0];
                    mccData.mnc = row[1];
                    if (row.length > 2) mccData.iso = row[2];
                    if (row.length > 3) mccData.country = row[3];
                    if (row.length > 4) mccData.countryCode = row[4];
                    if (row.length > 5) mccData.network = row[5];
                    return mccData;
                }
            }
        } catch (IOException e) {
            // An asset that cannot be opened or read is only logged, and the method returns null
            // as for no match.
            e.printStackTrace();
        }
        return null;
    }

    private static String trimCode(String code) {
        // Drops leading zeros but the lookahead keeps the last character: "001" gives "1", "000"
        // gives "0", " 07 " gives "7".
        return code.trim().replaceFirst("^0+(?=.)", "");
    }

    /**
     * Shows the permission view while READ_PHONE_STATE is missing and redraws the rows.
     */
    public void redrawList() {
        if (context == null) {
            return;
        }
        // permissionLayout and adapter are null until initViews has run.
        if (permissionLayout != null) {
            if (PermissionUtil.hasPermissions(context, MainActivity.SIM_PERMISSIONS_REQUIRED)) {
                permissionLayout.setVisibility(View.GONE);
            } else {
                permissionLayout.setVisibility(View.VISIBLE);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return, picking up SIM changes and a permission granted in Settings.
        init();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs whatever the grant result; init checks the permission itself.
        if (requestCode == MainActivity.REQUEST_SIM_PHONE_PERMISSION) {
            init();
        }
    }

    /**
     * Room below the list for the banner: the footer is added while the banner shows.
     */
    public void showAdPadding() {
        // The footer count check keeps the footer from being added twice. Passing false for
        // selectable means the padding cannot be tapped.
        if (listView != null && listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footerView, null, false);
        }
    }

    public void hideAdPadding() {
        if (listView != null) {
            // Safe to call when the footer was never added; ListView then removes nothing.
            listView.removeFooterView(footerView);
        }
    }

    /**
     * ArrayAdapter over the shared simRows list, drawing rows with InfoFragment's row holder.
     */
    class SimAdapter extends ArrayAdapter<InfoData> {
        int layoutRes;

        public SimAdapter(Context context, int resource) {
            super(context, resource, simRows);
            layoutRes = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            InfoFragment.InfoViewHolder holder;
            if (view == null) {
                view = View.inflate(getContext(), layoutRes, null);
                holder = new InfoFragment.InfoViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (InfoFragment.InfoViewHolder) view.getTag();
            }

            InfoData infoData = simRows.get(position);
            // A recycled row may last have been a header or a content row, so both layouts'
            // visibility is set every time.
            if (infoData.bContent) {
                holder.nameView.setText(infoData.name);
                holder.valueView.setText(infoData.value);
                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.headerLayout.setVisibility(View.GONE);
            } else {
                holder.headerView.setText(infoData.name);
                holder.contentLayout.setVisibility(View.GONE);
                holder.headerLayout.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }
}

package info.selmevia.phonemanager;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists cell info. It starts listening for cell location and signal changes the first time its
 * view is created.
 */
public class CellFragment extends Fragment {

    private View rootView;

    private ListView listView;

    private TextView emptyView;

    static class ViewHolder {

        public TextView nameView;
        public TextView dbmView;

        public ImageView imageView;

        public ViewHolder(View row) {
            nameView = (TextView) row.findViewById(R.id.tvName);
            dbmView = (TextView) row.findViewById(R.id.tvDBM);

            imageView = (ImageView) row.findViewById(R.id.image);
        }
    }

    /**
     * Rows are reused through the ViewHolder kept in each row's tag.
     */
    class CellAdapter extends ArrayAdapter<EmptyHolder> {
        Context context;
        int layoutResourceId;

        public CellAdapter(Context context, int layoutResourceId) {
            // The adapter shares the cells list itself. Changes to cells appear after
            // notifyDataset.
            super(context, layoutResourceId, cells);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder = null;

            if (row == null) {
                row = View.inflate(getContext(), layoutResourceId, null);
                holder = new ViewHolder(row);
                row.setTag(holder);

            } else {
                holder = (ViewHolder) row.getTag();

            }

            EmptyHolder slice = cells.get(position);

            return row;
        }

        @Override
        public int getCount() {
            if (cells == null)
                return 0;
            return cells.size();
        }
    }

    private CellAdapter adapter;

    private List<EmptyHolder> cells = new ArrayList<EmptyHolder>();

    private Context context;

    private TelephonyManager telephonyManager;

    private String mobileCountryCode;    //移动国家代码
    private String mobileNetworkCode;    //移动网络号码
    private int lac;            //  位置区域码
    private int cid;            //  基站编号
    private List<NeighboringCellInfo> neighboringCells;        //邻区基站信息

    public PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);
            refreshStationInfo();
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            refreshStationInfo();
        }

    };
    public CellFragment() {
    }

    public static CellFragment newInstance() {
        CellFragment fragment = new CellFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initAdapter();
    }

    /**
     * Registers the listener once. A non-null telephonyManager marks it done. context must already
     * be set, which onCreateView does first.
     */
    private void initTelephony() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Must run before initTelephony, which reads context.
        this.context = getActivity();

        initTelephony();

        this.rootView = inflater.inflate(R.layout.fragment_cell, container, false);
        initViews();
        return this.rootView;
    }

    private void initViews() {
        bindViews();
    }

    private void bindViews() {
        this.emptyView = (TextView) rootView.findViewById(R.id.emptyView);

        this.listView = (ListView) rootView.findViewById(R.id.lvCell);
        this.listView.setEmptyView(this.emptyView);

        this.adapter = new CellAdapter(this.context, R.layout.cell_list_row);
        this.listView.setAdapter(this.adapter);
    }

    private void initAdapter() {

    }

    /**
     * The first three characters of the operator string are the country code and the rest is the
     * network code, e.g. "12345" gives "123" and "45". A short operator string, a non-GSM cell
     * location, or a null neighbour list throws, and the exception is only logged.
     */
    protected void refreshStationInfo() {
        try {
            StringBuilder sb = new StringBuilder();

            mobileCountryCode = telephonyManager.getNetworkOperator().substring(0, 3);
            mobileNetworkCode = telephonyManager.getNetworkOperator().substring(mobileCountryCode.length());
            Log.i("PhoneManager", mobileCountryCode + " " + mobileNetworkCode);
            sb.append("Mobile Country Code: " + mobileCountryCode + "\r\n");
            sb.append("Mobile Network Code: " + mobileNetworkCode + "\r\n");
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                GsmCellLocation location = (GsmCellLocation) telephonyManager.getCellLocation();
                lac = location.getLac();
                cid = location.getCid();
                Log.i("PhoneManager", "Current Location LAC:" + lac + ", CID:" + cid);
                sb.append("Current Location Area Code: " + lac + "\r\n");
                sb.append("Current Location Cell ID: " + cid + "\r\n");
            } else {
                sb.append("It's not a GSM phone!\r\n");
            }
            //获取邻区基站信息
            neighboringCells = telephonyManager.getNeighboringCellInfo();
            int i = 1;
            if (!neighboringCells.isEmpty()) {
                for (NeighboringCellInfo info : neighboringCells) {
                    Log.i("PhoneManager", "Neighbor CellInfo No." + i +
                            " LAC:" + info.getLac() + ", CID:" + info.getCid() + ", RSSI:" + info.getRssi());
                    sb.append("Neighbor CellInfo No." + ++i +
                            ", Location Area Code: " + info.getLac() +
                            ", Cell ID: " + info.getCid() +
                            ", Signal Strength: " + info.getRssi() + "\r\n");
                }
            } else {
                sb.append("No Neighbor Cell Info!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until onCreateView has created the adapter.
     */
    public void notifyDataset() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}

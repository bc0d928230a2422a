/*
 * Shows every cell the phone reports as a row with the radio type, cell id, dBm and a signal-level
 * icon. The adapter and reInitRows share the one cells list: redrawList empties and refills it,
 * then tells the adapter. redrawList runs on resume, after the signal permission result, from the
 * permission button's callback, and on each cell location or signal change the listener receives.
 * onCreateView must set context before initTelephony runs, because initTelephony reads it; the
 * listener stays registered until onDestroy or reRegisterPhoneListener sends LISTEN_NONE.
 */
package info.selmevia.phonemanager;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists cell info. It starts listening for cell location and signal changes the first time its
 * view is created, and stops when it is destroyed.
 */
public class SignalFragment extends Fragment {
    /**
     * Public static resource ids for this page's icon and title.
     */
    public static int iconRes = R.drawable.ic_signal;
    public static int nameRes = R.string.signal;

    private View rootView;

    private ListView listView;

    private TextView emptyView;

    /**
     * Visible only while the signal permissions are missing; redrawList switches it.
     */
    private View permissionLayout;

    /**
     * Holds a row's three views so that a recycled row needs no findViewById lookups.
     */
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
    class CellAdapter extends ArrayAdapter<CellInfo> {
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

            // A new row gets its holder stored in its tag. A recycled convertView already carries
            // one, so the cast in the else branch holds only while every row comes from this
            // method.
            if (row == null) {
                row = View.inflate(getContext(), layoutResourceId, null);
                holder = new ViewHolder(row);
                row.setTag(holder);

            } else {
                holder = (ViewHolder) row.getTag();

            }

            // Reads the shared cells list directly, by the same position the ListView asks for.
            CellInfo cellInfo = cells.get(position);
            holder.nameView.setText(getCellName(cellInfo));
            CellSignalStrength signalStrength = getCellSignalStrength(cellInfo);
            // The level drawable picks its image from the level set below. getLevel gives the
            // platform's 0 to 4 scale, and 0 is the unknown or no-signal image.
            holder.imageView.setImageResource(R.drawable.ic_signal_level);
            // CellInfo reports an unavailable dBm as Integer.MAX_VALUE. That case, or a cell type
            // with no strength (null), shows "-" at level 0 rather than a meaningless number.
            if (signalStrength != null && signalStrength.getDbm() != Integer.MAX_VALUE) {
                holder.dbmView.setText(signalStrength.getDbm() + " dBm");
                holder.imageView.setImageLevel(signalStrength.getLevel());
            } else {
                holder.dbmView.setText("-");
                holder.imageView.setImageLevel(0);
            }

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

    /**
     * Never replaced, only cleared and refilled in place. Any adapter made by bindViews wraps this
     * same object, so a new list would leave the adapter showing stale rows.
     */
    private List<CellInfo> cells = new ArrayList<CellInfo>();

    private Context context;

    /**
     * Non-null only while the listener is registered; initTelephony and reRegisterPhoneListener
     * use it as that flag.
     */
    private TelephonyManager telephonyManager;

    private String mobileCountryCode;    //移动国家代码
    private String mobileNetworkCode;    //移动网络号码
    private int lac;            //  位置区域码
    private int cid;            //  基站编号
    private List<NeighboringCellInfo> neighboringCells;        //邻区基站信息

    /**
     * Both callbacks ignore the value passed in. They re-read the operator and location, then
     * redrawList queries all cells again, so either event refreshes the whole list.
     */
    public PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);
            refreshStationInfo();
            redrawList();
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            refreshStationInfo();
            redrawList();
        }

    };
    public SignalFragment() {
    }

    /**
     * Sets an empty argument Bundle; nothing reads arguments here.
     */
    public static SignalFragment newInstance() {
        SignalFragment fragment = new SignalFragment();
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

        // Registers only on the first view creation. A recreated view finds telephonyManager set
        // and keeps the existing registration.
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
        // The ListView shows emptyView whenever the adapter count is 0, e.g. without permission or
        // when no cells are reported.
        this.listView.setEmptyView(this.emptyView);

        // A new adapter on every view creation, but it wraps the same cells list, so rows already
        // loaded appear at once.
        this.adapter = new CellAdapter(this.context, R.layout.cell_list_row);
        this.listView.setAdapter(this.adapter);

        this.permissionLayout = rootView.findViewById(R.id.permissionLayout);
        Button permissionButton = (Button) rootView.findViewById(R.id.btnPermission);
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code passed here is the one onRequestPermissionsResult checks before
                // re-registering and redrawing.
                PermissionUtil.onRequestPermissionHandler4SignalPermission(getActivity(),
                        new Runnable() {
                            @Override
                            public void run() {
                                redrawList();
                            }
                        },
                        getString(R.string.signal_permission_required),
                        MainActivity.REQUEST_SIGNAL_PHONE_PERMISSION,
                        MainActivity.SIGNAL_PERMISSIONS_REQUIRED);
            }
        });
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
            // Only a GSM phone type takes the GsmCellLocation cast. A null location throws inside
            // the try and is only logged, leaving lac and cid at their previous values.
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
            // Counter used only to number the neighbour entries.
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

    /**
     * Refills cells with what the phone reports, only the registered cells while
     * PrefsUtil.bSignalShowOnlyRegistered is set. Without the signal permissions the list stays
     * empty.
     */
    public void reInitRows() {
        cells.clear();
        // cells is cleared before this check, so with no TelephonyManager yet or without
        // permission the list shows empty rather than keeping old rows.
        if (telephonyManager == null || !PermissionUtil.hasPermissions(context, MainActivity.SIGNAL_PERMISSIONS_REQUIRED)) {
            return;
        }
        try {
            // A null result leaves cells empty.
            List<CellInfo> allCellInfo = telephonyManager.getAllCellInfo();
            if (allCellInfo != null) {
                for (CellInfo cellInfo : allCellInfo) {
                    // With the preference off every cell is kept. With it on, e.g. one registered
                    // and two neighbouring cells give one row.
                    if (!PrefsUtil.bSignalShowOnlyRegistered || cellInfo.isRegistered()) {
                        cells.add(cellInfo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens again on the current TelephonyManager, e.g. after a SIM change.
     */
    public void reRegisterPhoneListener() {
        if (telephonyManager != null) {
            // LISTEN_NONE detaches the listener. Nulling the field lets initTelephony fetch the
            // manager again and register anew instead of returning early.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            telephonyManager = null;
        }
        // Before onCreateView, context is null and registration waits for onCreateView's own
        // initTelephony call.
        if (context != null) {
            initTelephony();
        }
    }

    /**
     * Shows the permission view while the signal permissions are missing, then reloads the rows.
     * Does nothing until onCreateView has set context.
     */
    public void redrawList() {
        if (context == null) {
            return;
        }
        // permissionLayout is null until bindViews has run, so only the rows are reloaded then.
        if (permissionLayout != null) {
            if (PermissionUtil.hasPermissions(context, MainActivity.SIGNAL_PERMISSIONS_REQUIRED)) {
                permissionLayout.setVisibility(View.GONE);
            } else {
                permissionLayout.setVisibility(View.VISIBLE);
            }
        }
        // The list must be refilled before notifyDataset, or the adapter would redraw the old
        // contents.
        reInitRows();
        notifyDataset();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the page, because cells are not refreshed while the page is
        // paused unless the listener fires.
        redrawList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so the listener, which calls back into this fragment, gets no events after
        // destruction.
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Whatever the grant result, the listener is attached again and the list redrawn;
        // redrawList itself decides between rows and the permission view.
        if (requestCode == MainActivity.REQUEST_SIGNAL_PHONE_PERMISSION) {
            reRegisterPhoneListener();
            redrawList();
        }
    }

    /**
     * The radio type and the cell id, or the physical cell id where the cell id is not reported.
     */
    private static String getCellName(CellInfo cellInfo) {
        // E.g. an LTE cell with ci unavailable (Integer.MAX_VALUE) and pci 123 gives "LTE 123"; a
        // type matched by no branch gives "-".
        if (cellInfo instanceof CellInfoGsm) {
            return "GSM " + formatCellId(((CellInfoGsm) cellInfo).getCellIdentity().getCid());
        } else if (cellInfo instanceof CellInfoLte) {
            return "LTE " + formatCellId(((CellInfoLte) cellInfo).getCellIdentity().getCi(),
                    ((CellInfoLte) cellInfo).getCellIdentity().getPci());
        } else if (cellInfo instanceof CellInfoWcdma) {
            return "WCDMA " + formatCellId(((CellInfoWcdma) cellInfo).getCellIdentity().getCid(),
                    ((CellInfoWcdma) cellInfo).getCellIdentity().getPsc());
        } else if (cellInfo instanceof CellInfoCdma) {
            return "CDMA " + formatCellId(((CellInfoCdma) cellInfo).getCellIdentity().getBasestationId());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
            // CellInfoNr.getCellIdentity is typed as the base CellIdentity, so the NR fields need
            // this cast.
            CellIdentityNr identity = (CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity();
            return "NR " + formatCellId(identity.getNci(), identity.getPci());
        }
        return "-";
    }

    /**
     * The first id that is reported; CellInfo marks an unreported one with the type's MAX_VALUE.
     */
    private static String formatCellId(long... ids) {
        for (long id : ids) {
            // Int ids arrive widened to long, so both markers are tested: Integer.MAX_VALUE for
            // GSM, LTE, WCDMA and CDMA ids, and Long.MAX_VALUE for the NR nci. E.g. (2147483647,
            // 45) gives "45".
            if (id != Integer.MAX_VALUE && id != Long.MAX_VALUE) {
                return "" + id;
            }
        }
        return "-";
    }

    /**
     * Picks the strength object of the matching cell type; null for any other type, which getView
     * shows as "-".
     */
    private static CellSignalStrength getCellSignalStrength(CellInfo cellInfo) {
        if (cellInfo instanceof CellInfoGsm) {
            return ((CellInfoGsm) cellInfo).getCellSignalStrength();
        } else if (cellInfo instanceof CellInfoLte) {
            return ((CellInfoLte) cellInfo).getCellSignalStrength();
        } else if (cellInfo instanceof CellInfoWcdma) {
            return ((CellInfoWcdma) cellInfo).getCellSignalStrength();
        } else if (cellInfo instanceof CellInfoCdma) {
            return ((CellInfoCdma) cellInfo).getCellSignalStrength();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
            return ((CellInfoNr) cellInfo).getCellSignalStrength();
        }
        return null;
    }
}

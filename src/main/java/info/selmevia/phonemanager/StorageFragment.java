/*
 * Shows a storage screen: summary rows for internal and, when separate, external storage, followed
 * by one row per installed app ranked by the size of its APK file. Tapping an app row opens a
 * summary dialog, which can in turn open a permission list dialog. onCreateView sets the context
 * and calls bindViews, which builds the summary rows, starts loadAppsAsync and attaches the
 * adapter. The background task builds the app rows in getAppsStorageList, puts the summary rows in
 * front and swaps the result into storageList, which the adapter reads directly. setMenuVisibility
 * restarts loading when the page becomes visible, and loads run only while the page is visible and
 * no other load is in progress.
 */
package info.selmevia.phonemanager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class StorageFragment extends Fragment {
    /**
     * Set in onCreateView; setMenuVisibility and loadAppsAsync do nothing while it is null, so no
     * load starts before the view exists.
     */
    private Context activity;
    private View rootView;
    public static int iconRes = R.drawable.ic_storage;
    public static int nameRes = R.string.storage;
    private boolean loading = false;
    /**
     * Mirrors the last value passed to setMenuVisibility and starts false. The load started in
     * bindViews therefore runs only if setMenuVisibility(true) came first; otherwise it starts
     * when that call arrives.
     */
    private boolean menuVisible = false;
    private Toolbar toolbar;

    /**
     * Summary rows followed by app rows. The adapter reads this field rather than a copy, so
     * replacing the whole list and calling notifyDataSetChanged is enough to refresh. It becomes
     * null when a cancelled load task had no result to install.
     */
    public List<StorageData> storageList = new ArrayList<StorageData>();
    private StorageAdapter storageAdapter;

    private ListView listView;

    private TextView loadingText;
    private TextView emptyText;

    private View headerView;
    private AsyncTask<Integer, Void, Void> loadTask;

    /**
     * Created lazily from the current context by whichever method needs it first, including the
     * load task's onPreExecute.
     */
    private PackageManager packageManager;

    // cache for basic app info (package name, app name, drawable)
    private static Hashtable<String, AppBasicInfo> appInfoCache = new Hashtable<String, AppBasicInfo>();
    private static Hashtable<String, AppBasicInfo> appInfoBackup = new Hashtable<String, AppBasicInfo>();

    public StorageFragment() {

    }

    /**
     * The arguments bundle is left empty, and no argument is read in this class.
     */
    public static StorageFragment newInstance() {
        StorageFragment fragment = new StorageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareState();
    }

    /**
     * Called with true when the fragment becomes the visible page and false when it leaves. On
     * becoming visible, a null list is rebuilt and reloaded, and a list of 0, 2, 4 or 6 rows is
     * reloaded. buildStorageList yields 2 or 4 rows, so only the empty list has its summary rows
     * rebuilt first. When the page is hidden, the loading text is shown again for those same
     * sizes.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        this.menuVisible = menuVisible;
        // Before onCreateView there is no context or view, so nothing is built here; bindViews
        // starts the first load later if the page is visible by then.
        if (activity != null) {
            if (this.menuVisible) {
                if (storageList == null) {
                    buildStorageList();
                    loadAppsAsync();
                }
                else if (storageList.size() == 0
                        || storageList.size() == 2
                        || storageList.size() == 4
                        || storageList.size() == 6) {
                    Log.d("PhoneManager", "***  menuVisible - storageList: " + storageList.size());
                    if (storageList.size() == 0) {
                        buildStorageList();
                    }
                    loadAppsAsync();
                }
            } else {
                if (storageList != null
                        && loadingText != null
                        && (storageList.size() == 2
                        || storageList.size() == 4
                        || storageList.size() == 6)) {
                    loadingText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * activity must be set before setupViews, because bindViews reads strings through it and
     * starts the load. The header is inflated before bindViews because the toolbar is looked up
     * inside it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,  @Nullable Bundle savedInstanceState) {
        activity = getActivity();
        prepareView();
        rootView = inflater.inflate(R.layout.fragment_storage, container, false);
        headerView = inflater.inflate(R.layout.storage_list_row_header, null);
        setupViews();
        return rootView;
    }

    private void prepareView() {
    }

    private void prepareState() {
    }

    private void setupViews() {
        bindViews();
    }

    private void bindViews() {

        loadingText = (TextView) rootView.findViewById(R.id.tvLoading);
        emptyText = (TextView) rootView.findViewById(R.id.emptyView);
        listView = (ListView) rootView.findViewById(R.id.lvStorage);

        toolbar = (Toolbar) headerView.findViewById(R.id.toolbar);
        toolbar.setTitle(activity.getString(R.string.storage));

        // Header and footer are added before setAdapter. The footer is added as not selectable, so
        // clicks never reach it.
        listView.setEmptyView(emptyText);
        listView.addHeaderView(headerView);

        View footer = LayoutInflater.from(activity).inflate(R.layout.dummy_footer, null);
        listView.addFooterView(footer, null, false);

        // Summary rows are in place before the adapter is set, so the totals show while app sizes
        // are still loading.
        buildStorageList();

        long start = System.currentTimeMillis();
        // The load starts only if menuVisible is already true. The logged time covers starting the
        // task, not the background work.
        loadAppsAsync();
        Log.d("PhoneManager", "*** storage load time: " + (System.currentTimeMillis() - start) + "ms");

        // Created after loadAppsAsync, so the task's result handlers check storageAdapter for null
        // before notifying it.
        storageAdapter = new StorageAdapter(activity, R.layout.storage_list_row);
        listView.setAdapter(storageAdapter);
        setItemClickListener();
    }

    private void setItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                if (activity != null) {
                    try {
                        // List positions include the header view, so subtracting the header count
                        // gives the index in storageList; with one header, position 1 is index 0.
                        int fixedPosition = pos - listView.getHeaderViewsCount();
                        String pkgName = storageList.get(fixedPosition).packageName;
                        // Rows with an empty package name are the ones getView draws as summary
                        // rows, and tapping them opens nothing.
                        if (!pkgName.equals("")) {
                            StorageData storageData = storageList.get(fixedPosition);

                            // The package is checked again because the list can still show an app
                            // that has since been uninstalled.
                            if (Util.appInstalled(pkgName, activity)) {
                                showAppSummaryStorage(activity, storageData, false, new ArrayList<StorageData>());
                            } else {
                                Toast.makeText(activity, activity.getString(R.string.app_uninstalled), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        // Any failure here, such as an index past the end of a list that was just
                        // replaced, is only logged.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Shows a dialog with the app's icon, name, first install time, APK size and the activity and
     * service lengths from its watch data, plus toolbar actions for app info and uninstall.
     * Nothing is shown when context or storageData is null or getAppBasicInfo cannot resolve the
     * package. A Permissions button is added only when the watch data lists requested permissions.
     */
    public void showAppSummaryStorage(final Context context, final StorageData storageData, boolean openChart, ArrayList<StorageData> chartDataList) {
        if (context == null) {
            return;
        }
        if (storageData == null) {
            return;
        }

        final AppWatchData watchData = Util.getPackageAppWatchData(context, storageData.packageName);

        final AppBasicInfo appBasicInfo = getAppBasicInfo(context, storageData.packageName);
        if (appBasicInfo == null) {
            return;
        }
        String title = appBasicInfo.appname;

        String okBtnText =          context.getString(R.string.ok);
        String permissionBtnText =  context.getString(R.string.permissions);

        DialogInterface.OnClickListener okBtnListener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
            }
        };
        DialogInterface.OnClickListener permissionBtnListener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Runs only when the button is clicked, and reuses the same package data to open
                // showPermissionDialog.
                showPermissionDialog(context, storageData.packageName, appBasicInfo, watchData);
            }
        };

        String[] chartType = context.getResources().getStringArray(R.array.chartType);

        View view = LayoutInflater.from(context).inflate(R.layout.storage_app_summary_dialog, null);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        TextView titleView = (TextView) toolbar.findViewById(R.id.tvTitle);
        ImageView iconView = (ImageView) toolbar.findViewById(R.id.logo);
        TextView emptyTextView = (TextView) view.findViewById(R.id.emptyView);
        LinearLayout chartHolderLayout = (LinearLayout) view.findViewById(R.id.chartHolderLayout);

        final ArrayAdapter<String> chartTypeAdapter = new ArrayAdapter<String>(context, R.layout.align_right_spinner, chartType) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };

        toolbar.inflateMenu(R.menu.storage_app_summary_menu);
        Menu menu = toolbar.getMenu();
        MenuItem appInfoMI = menu.findItem(R.id.action_app_info);
        // Returning false leaves the click unconsumed, so the toolbar's normal menu handling still
        // runs after the app info screen is opened.
        appInfoMI.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                Util.showAppInfo(context, appBasicInfo.pkname);
                return false;
            }
        });

        MenuItem uninstallMI = menu.findItem(R.id.action_uninstall);
        uninstallMI.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                Util.uninstallApp(context, appBasicInfo.pkname);
                return false;
            }
        });
        // Uninstall is disabled for packages that Util reports as system apps and enabled for all
        // others.
        if (Util.IsSystemApps(context, appBasicInfo.pkname)) {
            uninstallMI.setEnabled(false);
        } else {
            uninstallMI.setEnabled(true);
        }

        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));

        titleView.setText(title);
        Drawable icon = Util.getAppIcon(storageData.packageName, context);
        iconView.setImageDrawable(icon);

        TextView tvInstalledTime = (TextView) view.findViewById(R.id.tvInstalledTime);
        TextView tvUsedTime = (TextView) view.findViewById(R.id.tvUsedTime);
        TextView tvUsedSpace = (TextView) view.findViewById(R.id.tvUsedSpace);
        TextView tvService = (TextView) view.findViewById(R.id.tvService);
        TextView tvActivity = (TextView) view.findViewById(R.id.tvActivity);
        ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView);

        TableRow rowInstalledTime = (TableRow) view.findViewById(R.id.tablerowInstalledTime);
        TableRow rowUsedTime = (TableRow) view.findViewById(R.id.tablerowUsedTime);
        TableRow rowUsedSpace = (TableRow) view.findViewById(R.id.tablerowUsedSpace);
        TableRow rowActivity = (TableRow) view.findViewById(R.id.tablerowActivity);
        TableRow rowService = (TableRow) view.findViewById(R.id.tablerowService);

        // The used-time row is hidden in every case in this dialog.
        rowUsedTime.setVisibility(View.GONE);

        // Size is the length of the APK file at publicSourceDir, found by uid. Without application
        // info, the used-space row is hidden instead of showing a size.
        ApplicationInfo appInfo = Util.getApplicationInfoByUid(context, appBasicInfo.uid);
        if (appInfo != null) {
            String usedSpace = Util.formatSize1024((new File(appInfo.publicSourceDir)).length());
            tvUsedSpace.setText(usedSpace);
            rowUsedSpace.setVisibility(View.VISIBLE);
        } else {
            rowUsedSpace.setVisibility(View.GONE);
        }

        // Shows the first install time as an abbreviated date and time in the device's locale.
        String lastInstallTimeStr = DateUtils.formatDateTime(context, Util.getAppFirstInstallTime(context, appBasicInfo.pkname), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        tvInstalledTime.setText(lastInstallTimeStr);
        tvActivity.setText("" + watchData.activityLength);
        tvService.setText("" + watchData.serviceLength);

        // The two-button dialog is used only when there is a permission list to open.
        if (watchData.requestedPermissions != null) {
            Util.showOkNeutralDialogReturnWithView(context, okBtnText, permissionBtnText, okBtnListener, permissionBtnListener, view);
        } else {
            Util.showOkDialogReturnWithView(context, okBtnText, okBtnListener, view);
        }

    }

    /**
     * Lists the requested platform permissions of one package, with the granted count and target
     * SDK in the toolbar. A null or empty argument returns without showing anything. Any exception
     * while building is caught and logged, in which case no dialog appears.
     */
    private static void showPermissionDialog(final Context context,
                                             final String pkname,
                                             final AppBasicInfo appBasicInfo,
                                             final AppWatchData watchData) {
        try {
            if (context == null)
                return;
            if (pkname == null)
                return;
            if (pkname.equals(""))
                return;
            if (appBasicInfo == null)
                return;
            if (watchData == null)
                return;

            View view = LayoutInflater.from(context).inflate(R.layout.app_summary_permission, null);
            TextView emptyView = (TextView) view.findViewById(R.id.emptyView);
            ListView permissionListView = (ListView) view.findViewById(R.id.lvPermission);
            permissionListView.setEmptyView(emptyView);

            ArrayList<PermissionData> permissionList = new ArrayList<PermissionData>();
            int grantedNum = 0;

            // requestedPermissionsFlags is indexed in step with requestedPermissions, so it must
            // be at least as long.
            for (int i = 0; i != watchData.requestedPermissions.length; i++) {
                PermissionData pd = new PermissionData();
                pd.name = watchData.requestedPermissions[i];
                pd.granted = (watchData.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;

                // Only names in the android.permission. namespace are kept and counted. Any other
                // name is left out of both the list and grantedNum, so the subtitle's total is the
                // kept count.
                if (pd.name.startsWith("android.permission.")) {
                    if (pd.granted) {
                        grantedNum++;
                    }
                    pd.name = Util.getPermissionName(context, pd.name);

                    // The dangerous check runs on the name returned by getPermissionName, not on
                    // the raw permission string.
                    pd.dangerous = Util.IsDangerousPermission(pd.name);

                    permissionList.add(pd);
                }
            }

            // For example, a dangerous ungranted entry comes before a non-dangerous granted one.
            // Two entries equal on both flags fall back to String.compareTo, which is
            // case-sensitive.
            Collections.sort(permissionList, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return comparePermissions((PermissionData) o1, (PermissionData) o2);
                }
                public int comparePermissions(PermissionData one, PermissionData two) {

                    // Sort order: dangerous permissions first, then granted before not
                    // granted, then by name.
                    if (one.dangerous && !two.dangerous) {
                        return -1;
                    } else if (!one.dangerous && two.dangerous) {
                        return 1;
                    } else {
                        if (one.granted && !two.granted) {
                            return -1;
                        } else if (!one.granted && two.granted) {
                            return 1;
                        } else {
                            return one.name.compareTo(two.name);
                        }
                    }
                }
            });
            permissionListView.setAdapter(new PermissionListAdapter(context, R.layout.dialog_permission_list_row, permissionList, watchData));

            String title = appBasicInfo.appname;
            String okBtnText = context.getString(R.string.ok);

            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            TextView titleView = (TextView) toolbar.findViewById(R.id.tvTitle);
            TextView subtitleView = (TextView) toolbar.findViewById(R.id.tvSubtitle);
            ImageView iconView = (ImageView) toolbar.findViewById(R.id.logo);

            titleView.setText(title);
            // Apps targeting below API 23 use install-time permissions, so the subtitle names the
            // old model instead of a count. Otherwise it shows granted over kept, such as 3 / 5
            // when three of five kept entries are granted.
            if (watchData.targetSdkVersion < Build.VERSION_CODES.M) {
                subtitleView.setText(context.getString(R.string.old_permission_model) + ",  "
                        + context.getString(R.string.target_sdk) + ": " + watchData.targetSdkVersion);
            } else {
                subtitleView.setText(context.getString(R.string.permissions) + ": " + grantedNum + " / " + permissionList.size() + ",  "
                        + context.getString(R.string.target_sdk) + ": " + watchData.targetSdkVersion);
            }
            Drawable icon = Util.getAppIcon(pkname, context);
            iconView.setImageDrawable(icon);

            toolbar.setTitleTextColor(Color.parseColor("#ffffff"));

            DialogInterface.OnClickListener okBtnListener = new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                }
            };

            Util.showOkDialogReturnWithView(context, okBtnText, okBtnListener, view);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a package name to its display name, icon and uid, caching each success in the
     * static appInfoCache. Returns null when neither the name nor its parent package resolves.
     */
    public AppBasicInfo getAppBasicInfo(Context context, String pkname) {
        boolean appNameHasHashtag = false;
        String appNameTag = "";

        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }

        // A name such as "pkg:tag" is split at ':'. Only the part before it is used for lookup, and
        // the tag is appended to the app name. The whole name is the cache key.
        final String cacheKey = pkname;
        // Example: "com.example.app:remote" looks up com.example.app, and the tag "remote" is
        // appended to the app name with no separator. Only the text between the first and second
        // colon becomes the tag.
        if (pkname.contains(":")) {
            String[] splited = pkname.split(":");
            pkname = splited[0];
            appNameHasHashtag = true;
            appNameTag = splited[1];
        }

        // find in cache
        if (appInfoCache.containsKey(cacheKey)) {
            return appInfoCache.get(cacheKey);
        }

        ApplicationInfo appInfo = null;
        boolean hasParent = false;
        String parentPkName = "";
        try {
            appInfo = packageManager.getApplicationInfo(pkname, 0);

        } catch (final PackageManager.NameNotFoundException e) {
            // A name that is not installed is retried with its last dot segment removed, so
            // com.example.app.sub becomes com.example.app. A name with no dot makes substring
            // throw, which is caught here and gives null.
            try {
                hasParent = true;
                parentPkName = pkname.substring(0, pkname.lastIndexOf("."));

                appInfo = packageManager.getApplicationInfo(parentPkName, 0);
            } catch (final Exception e1) {
                appInfo = null;
            }
        }

        // Failed lookups are not cached, so every call for an unknown name queries PackageManager
        // again.
        if (appInfo == null) {
            return null;
        }

        AppBasicInfo appBasicInfo;

        // In the parent case, the icon, uid and name come from the parent package, but pkname
        // keeps the name that was looked up.
        if (hasParent) {
            appBasicInfo = new AppBasicInfo();
            appBasicInfo.pkname = pkname;
            appBasicInfo.drawable = packageManager.getApplicationIcon(appInfo);
            appBasicInfo.uid = appInfo.uid;

            if (appNameHasHashtag) {
                appBasicInfo.appname = Util.getAppName(context, parentPkName) + appNameTag;
            } else {
                appBasicInfo.appname = Util.getAppName(context, parentPkName);
            }
        }
        else {
            appBasicInfo = new AppBasicInfo();
            appBasicInfo.pkname = pkname;
            appBasicInfo.drawable = packageManager.getApplicationIcon(appInfo);
            appBasicInfo.uid = appInfo.uid;

            if (appNameHasHashtag) {
                appBasicInfo.appname = Util.getAppName(context, pkname) + appNameTag;
            } else {
                appBasicInfo.appname = Util.getAppName(context, pkname);
            }
        }

        // The table is static and nothing here removes entries, so cached results persist across
        // fragment instances.
        appInfoCache.put(cacheKey, appBasicInfo);   // update cache

        return appBasicInfo;
    }

    /**
     * Clears storageList and fills it with two internal storage rows, plus two external rows when
     * external storage is present and separate from internal. activity is read without a check, so
     * callers must ensure it is set.
     */
    private void buildStorageList() {
        if (storageList == null) {
            storageList = new ArrayList<StorageData>();
        }
        storageList.clear();

        StorageData totalInternalData = new StorageData();
        totalInternalData.name = activity.getString(R.string.internal_memory_total);
        totalInternalData.description = Util.getTotalInternalMemorySize();
        // The four sort keys are the largest long values in falling order. In any descending sort
        // by totalSizeNum these rows therefore come before every app row and keep the order in
        // which they are added.
        totalInternalData.totalSizeNum = Long.MAX_VALUE;

        StorageData freeInternalData = new StorageData();
        freeInternalData.name = activity.getString(R.string.internal_memory_free);
        freeInternalData.description = Util.getAvailableInternalMemorySize() + " / " + Util.getTotalInternalMemoryPercent();
        freeInternalData.totalSizeNum = Long.MAX_VALUE - 1;

        StorageData totalExternalData = new StorageData();
        totalExternalData.name = activity.getString(R.string.external_memory_total);
        totalExternalData.description = Util.getTotalExternalMemorySize() + " / " + Util.getTotalExternalMemoryPercent();
        totalExternalData.totalSizeNum = Long.MAX_VALUE - 2;

        StorageData freeExternalData = new StorageData();
        freeExternalData.name = activity.getString(R.string.external_memory_free);
        freeExternalData.description = Util.getAvailableExternalMemorySize();
        freeExternalData.totalSizeNum = Long.MAX_VALUE - 3;

        storageList.add(totalInternalData);
        storageList.add(freeInternalData);
        // This gives a list of 2 or 4 rows, which are sizes setMenuVisibility checks for.
        if (Util.externalMemoryAvailable()
                && (!Util.IsInternalExternalTheSame())) {
            storageList.add(totalExternalData);
            storageList.add(freeExternalData);
        }
    }

    /**
     * Starts a background rebuild of the app rows and replaces storageList when it finishes. It
     * does nothing without a context, while the page is hidden, or while another load holds the
     * loading flag.
     */
    private void loadAppsAsync() {

        if (activity == null)
            return;

        if (!menuVisible)
            return;

        // Only one load runs at a time. The flag is set on the main thread in onPreExecute and
        // cleared in both the background finally block and onPostExecute.
        if (loading)
            return;

        // Because loading is false at this point, any previous task has finished its background
        // work. Cancelling it now makes AsyncTask call onCancelled instead of onPostExecute, and
        // onCancelled still installs that task's result.
        try {
            if (loadTask != null) {
                if (!loadTask.isCancelled())
                    loadTask.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            loadTask = new AsyncTask<Integer, Void, Void>() {

                // Written on the background thread and read on the main thread in onPostExecute or
                // onCancelled; AsyncTask runs those callbacks only after doInBackground returns.
                ArrayList<StorageData> result;

                // Runs on the main thread before the background work. The installed-app count
                // queried here is used only for the loading message.
                protected void onPreExecute() {
                    super.onPreExecute();
                    loading = true;

                    if (activity != null) {
                        if (packageManager == null) {
                            packageManager = activity.getPackageManager();
                        }

                        List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                        loadingText.setText(activity.getString(R.string.loading_x_apps_info, installedApps.size()));
                    }
                }

                // Clearing loading here, on the background thread, lets a new load start before
                // this task's onPostExecute has run.
                protected Void loadStorage(Integer... paras) {
                    try {
                        result = getAppsStorageList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        loading = false;
                    }
                    return null;
                }

                // AsyncTask calls this instead of onPostExecute after cancel. result is still null
                // if getAppsStorageList threw or returned null, leaving storageList null, which
                // getCount and setMenuVisibility both handle.
                protected void onCancelled() {
                    super.onCancelled();
                    try {

                        storageList = result;

                        if (storageAdapter != null)
                            storageAdapter.notifyDataSetChanged();
                        loadingText.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected Void doInBackground(Integer... paras) {
                    return loadStorage(paras);
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    try {
                        // this.result is the task's own field, not the Void parameter, and it is
                        // null if the background work failed.
                        storageList = this.result;

                        if (storageAdapter != null)
                            storageAdapter.notifyDataSetChanged();

                        loadingText.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        loading = false;
                    }
                }
            };

            loadTask.execute(1);
        } catch (Exception e) {
            e.printStackTrace();
            // Reset so that a failed start does not block every later load.
            loading = false;
        }
    }

    /**
     * Runs on the load task's background thread. Returns null without an activity and an empty
     * list while the page is hidden. Otherwise it returns one row per installed application, with
     * the APK file size as both code and total size and "-" for the cache and data sizes.
     */
    public ArrayList<StorageData> getAppsStorageList() {

        if (activity == null)
            return null;

        if (packageManager == null) {
            packageManager = activity.getPackageManager();
        }

        final ArrayList<StorageData> result = new ArrayList<StorageData>();

        if (menuVisible) {

            List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo app : installedApps) {
                File file = new File(app.publicSourceDir);
                // File.length returns 0 for a missing or unreadable file, so such apps sort last.
                long size = file.length();

                long totalSize = size;

                StorageData storageData = new StorageData();
                storageData.packageName = app.packageName;
                storageData.cacheSize = "-";
                storageData.dataSize = "-";

                storageData.codeSize = Util.formatSize1024(size);

                storageData.totalSizeNum = totalSize;
                storageData.totalSize = Util.formatSize1024(totalSize);

                result.add(storageData);
            }

            try {
                if (result.size() > 0) {
                    // Sorts in descending order: for rows of 10 MB and 2 MB, compare returns -1,
                    // so the larger comes first. Equal sizes return 0 and keep their install-list
                    // order, since Collections.sort is stable.
                    Collections.sort(result, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            return compareStorage((StorageData) o1, (StorageData) o2);
                        }

                        public int compareStorage(StorageData one, StorageData two) {
                            return one.totalSizeNum < two.totalSizeNum ? 1 : (one.totalSizeNum > two.totalSizeNum ? -1 : 0);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each row currently in storageList is inserted at index 0, so they end up in front in
            // reverse order: rows A, B, C, D become D, C, B, A at the top.
            for (int i = 0; i != storageList.size(); ++i) {
                result.add(0, storageList.get(i));
            }
        }

        return result;
    }

    public void redrawList() {
    }


    /**
     * Reads the fragment's storageList field on every call rather than the list passed to super,
     * so it follows the list that the load task replaces.
     */
    class StorageAdapter extends ArrayAdapter<StorageData> {
        Context context;
        int rowLayout;

        public StorageAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId, storageList);
            this.context = context;
            this.rowLayout = layoutResourceId;
        }

        @Override
        public int getCount() {
            if (storageList == null)
                return 0;
            return storageList.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            StorageViewHolder holder = null;

            // A new row view gets a holder stored in its tag, and a recycled view reuses the
            // holder it already carries.
            if (convertView == null) {
                v = View.inflate(getContext(), rowLayout, null);
                holder = new StorageViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (StorageViewHolder) convertView.getTag();
            }

            StorageData data = storageList.get(position);

            // Stored on every bind so that the icon task below can tell whether this recycled view
            // still shows the same package.
            holder.packageName = data.packageName;

            // Rows with an empty package name are drawn as summary rows: name, description and a
            // tinted storage icon.
            if (data.packageName.equals("")) {
                holder.nameView.setText(data.name);
                holder.sizeView.setText(data.description);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setImageResource(R.drawable.ic_storage);
                holder.iconView.setColorFilter(Color.DKGRAY);
            } else {
                // A recycled view may still carry the tint from a summary row, so the tint is
                // cleared for app rows.
                holder.iconView.setColorFilter(null);
                if (data.name.equals("")) {
                    holder.nameView.setText(data.packageName);
                } else {
                    holder.nameView.setText(data.name);
                }

                holder.sizeView.setText(data.totalSize);
                // The icon stays hidden until the task below supplies one, so a recycled view does
                // not show the previous row's icon.
                holder.iconView.setVisibility(View.INVISIBLE);

                if (holder.packageName != null && !holder.packageName.equals("")) {
                    try {

                        // One task starts per bind on the shared thread pool, so several rows can
                        // load at once. It reads and fills the name and icon caches held in
                        // MainActivity, keyed by package name.
                        new AsyncTask<StorageViewHolder, Void, Void>() {
                            public Drawable drawable = null;
                            public AppBasicInfo appBasicInfo = null;
                            public String pkgName = "";

                            StorageViewHolder holder = null;

                            @Override
                            protected Void doInBackground(StorageViewHolder... paras) {
                                return loadInfo(paras);
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                applyInfo(result);
                            }

                            @Override protected void onPreExecute() {
                                super.onPreExecute();
                            }

                            protected Void loadInfo(StorageViewHolder... paras) {
                                try {
                                    // Stops early once the activity is gone or finishing, leaving
                                    // appBasicInfo null so that applyInfo changes nothing.
                                    if (getActivity() == null || getActivity().isFinishing())
                                        return null;

                                    holder = paras[0];
                                    pkgName = holder.packageName;

                                    // check in cache
                                    if (MainActivity.appInfoCache.get(pkgName) != null) {
                                        appBasicInfo = MainActivity.appInfoCache.get(pkgName);
                                    } else {
                                        appBasicInfo = Util.getAppBasicInfoWithoutIcon(context, holder.packageName);

                                        // update cache
                                        if (appBasicInfo != null) {
                                            MainActivity.appInfoCache.put(pkgName, appBasicInfo);
                                        }
                                    }

                                    if (appBasicInfo != null) {
                                        if (MainActivity.drawableLruCache.get(pkgName) != null) {
                                            drawable = MainActivity.drawableLruCache.get(pkgName);
                                        } else {
                                            drawable = Util.getAppIcon(appBasicInfo.pkname, context);

                                            if (drawable != null) {
                                                MainActivity.drawableLruCache.put(pkgName, drawable);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            protected void applyInfo(Void result) {
                                super.onPostExecute(result);

                                // The view may have been rebound to another package while this
                                // task ran, so the result is applied only if the holder's current
                                // package still matches the loaded one.
                                if (holder != null
                                        && appBasicInfo != null
                                        && holder.packageName.equals(appBasicInfo.pkname)) {

                                    // An empty app name falls back to the package name.
                                    if (appBasicInfo.appname.equals("")) {
                                        holder.nameView.setText(appBasicInfo.pkname);
                                    } else {
                                        holder.nameView.setText(appBasicInfo.appname);
                                    }

                                    if (drawable != null) {
                                        holder.iconView.setImageDrawable(drawable);
                                        holder.iconView.setVisibility(View.VISIBLE);
                                    } else {
                                        holder.iconView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }

                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);

                    } catch(Exception e) {
                        e.printStackTrace();
                        // If the task cannot be started, the name and icon are loaded here on the
                        // main thread instead.
                        AppBasicInfo appBasicInfo = Util.getAppBasicInfoWithoutIcon(context, holder.packageName);
                        if (appBasicInfo != null) {
                            holder.nameView.setText(appBasicInfo.appname);
                            Drawable icon = Util.getAppIcon(data.packageName, context);
                            holder.iconView.setImageDrawable(icon);
                            holder.iconView.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }
            return v;
        }
    }

    /**
     * Holds a row's views and the package the row currently shows, and is kept in the row view's
     * tag.
     */
    static class StorageViewHolder {
        public String packageName = "";
        public ImageView iconView;
        public TextView nameView;
        public TextView sizeView;

        public StorageViewHolder(View baseView) {
            iconView = (ImageView) baseView.findViewById(R.id.image);
            nameView = (TextView) baseView.findViewById(R.id.tvName);
            sizeView = (TextView) baseView.findViewById(R.id.tvDescription);
        }
    }

    /**
     * Draws the sorted list from showPermissionDialog. Icon, background and text color depend on
     * the app's target SDK, the grant flag and whether the permission is dangerous.
     */
    public static class PermissionListAdapter extends ArrayAdapter<PermissionData> {

        private final ArrayList<PermissionData> permissions;
        Context context;
        int layoutRes;
        private final AppWatchData watchData;

        public PermissionListAdapter(Context context, int layoutRes, ArrayList<PermissionData> permissions, AppWatchData watchData) {
            super(context, layoutRes, permissions);
            this.context = context;
            this.layoutRes = layoutRes;
            this.permissions = permissions;
            this.watchData = watchData;
        }

        @Override
        public int getCount() {
            if (permissions == null)
                return 0;
            return permissions.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            PermissionViewHolder holder = null;

            if (convertView == null) {
                v = View.inflate(getContext(), layoutRes, null);
                holder = new PermissionViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (PermissionViewHolder) convertView.getTag();
            }

            PermissionData data = permissions.get(position);

            String permission = data.name;
            // This permission gets the old-model icon whatever its grant state, set after the
            // branches below.
            boolean isAppUsagePermission = permission.equals("PACKAGE_USAGE_STATS");
            holder.nameView.setText(Util.convertPermissionName(context, permission));

            boolean IsDangerousPermission = Util.IsDangerousPermission(permission);

            // Below API 23 the grant flag is not used: every row gets the old-model icon and a
            // transparent background, and dangerous names get their own color.
            if (watchData.targetSdkVersion < Build.VERSION_CODES.M) {
                holder.iconView.setImageResource(R.drawable.ic_permission_old_model);
                holder.holderLayout.setBackgroundColor(Color.TRANSPARENT);
                if (IsDangerousPermission) {
                    holder.nameView.setTextColor(Color.parseColor("#BF360C"));
                } else {
                    holder.nameView.setTextColor(Color.LTGRAY);
                }
            } else {
                if (data.granted) {
                    holder.iconView.setImageResource(R.drawable.ic_permission_granted);
                    holder.holderLayout.setBackgroundColor(Color.TRANSPARENT);
                    if (IsDangerousPermission) {
                        holder.nameView.setTextColor(Color.parseColor("#F44336"));
                    } else {
                        holder.nameView.setTextColor(Color.GRAY);
                    }
                } else {
                    // On the runtime model, ungranted rows get a shaded background and the
                    // not-granted icon.
                    holder.iconView.setImageResource(R.drawable.ic_permission_not_granted);
                    holder.holderLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));
                    if (IsDangerousPermission) {
                        holder.nameView.setTextColor(Color.parseColor("#BF360C"));
                    } else {
                        holder.nameView.setTextColor(Color.LTGRAY);
                    }
                }
            }

            if (isAppUsagePermission) {
                holder.iconView.setImageResource(R.drawable.ic_permission_old_model);
            }

            return v;
        }
    }

    /**
     * Holds the name, icon and background views of a permission row, stored in the row view's tag.
     */
    static class PermissionViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public LinearLayout holderLayout;

        public PermissionViewHolder(View baseView) {
            nameView = (TextView) baseView.findViewById(R.id.tvName);
            iconView = (ImageView) baseView.findViewById(R.id.image);
            holderLayout = (LinearLayout) baseView.findViewById(R.id.holderLayout);
        }
    }
}

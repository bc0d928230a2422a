/*
 * Runs the app's tabbed main screen. onCreate stores static references and builds the list of
 * module fragments from the PrefsUtil module flags and the BGService capability flags. It binds
 * that list to a ViewPager and TabLayout, starts the background service, and then runs the consent
 * flow before loading an interstitial ad. Module choices are edited in a dialog whose checkboxes
 * write PrefsUtil straight away, and any change that takes effect ends in a prompt that exits the
 * process, because createFragments runs only during onCreate. A SIM picker lists the subscriptions
 * gathered by getSubscriberIDArray and stores the preferred subscriber id.
 */
package info.selmevia.phonemanager;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The static activity field points at the live instance from onCreate until onDestroy, so static
 * helpers such as closeMainActivity can reach it. Many methods check appContext for null, and they
 * quietly do nothing when it is missing.
 */
public class MainActivity extends IABActionBarMainActivity {
    public static final String TAG = "PhoneManager";
    /**
     * Set in setActivityReferences and cleared in onDestroy. closeMainActivity and
     * showSimCardSelectionIfActivityVisible_whenSimChange test it before acting.
     */
    @SuppressWarnings("StaticFieldLeak") public static MainActivity activity;
    /**
     * Always the same object as this. It is assigned here, again in onCreate, and again in
     * setActivityReferences.
     */
    @SuppressWarnings("StaticFieldLeak") private MainActivity appContext = this;
    /**
     * Set true in onCreate. The consent success callback and
     * showSimCardSelectionIfActivityVisible_whenSimChange skip their work while it is false.
     */
    public static boolean bForeground;

    // View pager, etc.
    private ViewPager viewPager;
    /**
     * Reads the fragments list live, so its page count and titles follow whatever that list holds
     * when the pager asks.
     */
    private MainPagerAdapter pagerAdapter;
    private TextView emptyView;

    /**
     * Both colours are parsed in initState before initViewPager runs. They tint tab icons, both in
     * the tab listener and in setTabIcons.
     */
    private int unselectedTabColor, selectedTabColor;
    /**
     * The order of this list is the order of the tabs. Every get...FragmentPos method uses indexOf
     * on this list, so positions change whenever createFragments adds a different set.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Backing data for SimListAdapter. showShowSimDialog replaces it with a fresh list each time
     * the picker opens.
     */
    private ArrayList<SubscriberInfo> simList = new ArrayList<>();
    /**
     * Fragment fields stay null until createFragments first needs them. Once created they are
     * reused, even when a later createFragments leaves them out of the list.
     */
    public SimFragment simFragment;
    public SignalFragment signalFragment;
    public CalllogFragment calllogFragment;
    public CallFragment callFragment;
    public ContactFragment contactFragment;
    public InfoFragment infoFragment;
    public StorageFragment storageFragment;

    // Permission request codes
    public final static int REQUEST_SIGNAL_PHONE_PERMISSION = 12348;
    public final static int REQUEST_CALL_PERMISSION = 12349;
    public final static int REQUEST_CALL_LOG_PERMISSION = 12350;
    public final static int REQUEST_INFO_PHONE_PERMISSION = 12351;
    public final static int REQUEST_SIM_PHONE_PERMISSION = 12347;
    public final static int REQUEST_CONTACT_PERMISSION = 12352;
    public final static String[] PHONE_PERMISSIONS_REQUIRED = new String[]{Manifest.permission.READ_PHONE_STATE};
    public final static String[] SIM_PERMISSIONS_REQUIRED = new String[]{Manifest.permission.READ_PHONE_STATE };
    public final static String[] SIGNAL_PERMISSIONS_REQUIRED = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION};
    public final static String[] CALL_LOG_PERMISSIONS_REQUIRED = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG};
    public final static String[] CALL_PERMISSIONS_REQUIRED = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG};
    public final static String[] INFO_PERMISSIONS_REQUIRED = new String[]{Manifest.permission.READ_PHONE_STATE};
    public final static String[] CALL_LOG_READ_CONTACT_PERMISSION = new String[]{Manifest.permission.READ_CONTACTS};

    /**
     * Null until onCreateOptionsMenu runs. Because of this,
     * showSimCardSelectionIfActivityVisible_whenSimChange returns early on any onResume that comes
     * before the menu exists.
     */
    private Menu menu;
    private MenuItem simMenuItem;

    /**
     * Set true in onUserInteraction and reset in onPause.
     */
    private boolean userInteracted = false;
    private boolean isTablet = false;
    /**
     * Captured at the start of onCreate so the log line at the end reports how long creation took.
     */
    private long startTime;
    /**
     * Holds the current SIM picker so that opening it again first dismisses the one already
     * showing.
     */
    private AlertDialog simDialog;

    // Banner ad
    private AdView adView;
    private RelativeLayout adLayout;

    // Consent
    public static ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    /**
     * loadInterstitialAd returns at once while this is false.
     */
    private boolean canShowAd = true;

    // In-app-billing
    private ImageButton cartButton, moduleButton;

    /**
     * The order of these calls matters. setActivityReferences comes first so static helpers see
     * this instance. initState must run before initLayout, because initViewPager reads the
     * fragments list and tab colours that initState fills. handleConsent runs last, after the
     * layout exists.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        bForeground = true;
        startTime = System.currentTimeMillis();

        setActivityReferences();
        Util.forceOverflowMenuButtonVisible(appContext);
        Util.setTheme(appContext, this);
        initState();
        initLayout();
        startBGService();
        openUpgradeIfRequested();

        // Logs the elapsed time between startTime and the end of the setup steps above.
        Log.d(TAG, "*** TIme: " + (System.currentTimeMillis() - startTime) + "ms");

        this.handleConsent();
    }

    /**
     * Buyers of either purchase skip ads entirely. On 4.4 and above, ConsentHelper receives the
     * privacy policy URL and two callbacks: the first loads an ad only if the activity is still in
     * the foreground, and the second opens UpgradeActivity. Older versions go straight to
     * showAdIfAllowed.
     */
    private void handleConsent()
    {
        if (PrefsUtil.bBuyRemoveAd || PrefsUtil.bBuyFullApp)
            return;

        if (Util.IsAndroid44OrAbove()) {
            if (!PrefsUtil.bBuyRemoveAd && !PrefsUtil.bBuyFullApp) {
                ConsentHelper.handleConsent(this, this.getString(R.string.privacy_policy_url), new Runnable() {
                    @Override
                    public void run() {
                        if (bForeground)
                            showAdIfAllowed();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, UpgradeActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }
        else
        {
            showAdIfAllowed();
        }
    }

    /**
     * Loads an ad only with a live appContext, a network connection and no purchase. Every failed
     * check simply returns and shows nothing.
     */
    private void showAdIfAllowed()
    {
        if (appContext == null)
            return;
        if (Util.isNetworkConnected(appContext) == false)
            return;

        if (PrefsUtil.bBuyRemoveAd || PrefsUtil.bBuyFullApp)
            return;

        loadInterstitialAd();
    }

    private InterstitialAd interstitialAd;
    public static String MY_INTER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private boolean interstitialShown = false;
    /**
     * Creates a new InterstitialAd on every call and assigns it to the field before the consent
     * check. When ConsentHelper.canSkipAd returns true, the field therefore holds an ad that never
     * loads. onModuleButtonClicked then sees isLoaded() as false and opens the module dialog
     * directly.
     */
    private void loadInterstitialAd()
    {
        if (canShowAd == false)
            return;
        if (PrefsUtil.bBuyRemoveAd || PrefsUtil.bBuyFullApp)
            return;

        interstitialAd = new InterstitialAd(this);

        interstitialAd.setAdUnitId(MY_INTER_AD_UNIT_ID);

        // The ads library marks requests from the listed device ids as test requests.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("9BA44518B0AF99300F69B1AFAC1B80D3")
                .addTestDevice("661812C5DE016F158048AFAF92581027")
                .addTestDevice("FA3320E16F93C4EA245A00FF75747C74")
                .addTestDevice("72DAA376096FB0B3E85828FF426645AA")
                .addTestDevice("8CACDF90302C1DB330C6BC201BE5AD13")
                .addTestDevice("1406DDD421602EA238EB61758729E6E3")
                .addTestDevice("505BDD91E382B78EB997DBFBE43E4B20")
                ;

        if (ConsentHelper.canSkipAd(appContext)){
            return;
        }

        // Lets ConsentHelper adjust the request builder before build(), so the consent state
        // reaches the request.
        ConsentHelper.processAdRequestBuilder(appContext, adRequestBuilder);

        AdRequest adRequest = adRequestBuilder.build();
        interstitialAd.loadAd(adRequest);

        // When the user closes the interstitial, the module dialog opens. This finishes the path
        // that starts in onModuleButtonClicked, which shows the ad in place of the dialog.
        // isFinishing guards against opening a dialog on a closing activity.
        interstitialAd.setAdListener(new AdListener() {
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }
            public void onAdLoaded() {
                super.onAdLoaded();
            }
            public void onAdClosed() {
                super.onAdClosed();
                try {
                    if (isFinishing() == false) {
                        showModuleDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * An intent started with the boolean extra bUpgradeNow set to true opens UpgradeActivity right
     * after creation.
     */
    private void openUpgradeIfRequested() {
        if (getIntent()!=null){
            boolean bOpenUpgrade = getIntent().getBooleanExtra("bUpgradeNow",false);
            if (bOpenUpgrade) openUpgrade();
        }
    }

    /**
     * setContentView has to come before every findViewById below. The toolbar is installed as the
     * support action bar so the options menu appears on it.
     */
    private void initLayout() {
        setContentView(R.layout.activity_main);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(this.getString(R.string.app_name));
        setSupportActionBar(toolbar);

        bindCartAndModuleButtons();

        // Init for ViewPager
        initViewPager();
    }

    /**
     * The cart button opens UpgradeActivity, and the module button goes through
     * onModuleButtonClicked. Exceptions from missing views are printed and the rest of setup goes
     * on.
     */
    private void bindCartAndModuleButtons()
    {
        cartButton = (ImageButton) findViewById(R.id.btnCart);
        moduleButton = (ImageButton) findViewById(R.id.btnModule);

        try {
            if (appContext != null) {
                cartButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        openUpgrade();
                    }
                });
                moduleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onModuleButtonClicked();
                    }
                });
                updateCartIcon();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Looks up both buttons again because it also runs from onResume. For example, with 10 days
     * since install the reminder threshold is 3 days, so the dotted cart shows once the store page
     * has gone unopened for 3 or more days. After 14 installed days the threshold becomes 30.
     * Buyers always see the plain cart.
     */
    private void updateCartIcon() {
        try {
            cartButton = (ImageButton) findViewById(R.id.btnCart);
            moduleButton = (ImageButton) findViewById(R.id.btnModule);
            if (appContext != null) {
                int remindCartDays = 3;
                if (Util.getInstalledDays(appContext) > 14) {
                    remindCartDays = 30;
                }
                if (!PrefsUtil.bBuyFullApp && !PrefsUtil.bBuyRemoveAd) {
                    if (Util.getHowLongDayNoOpenStorePage() >= remindCartDays) {
                        cartButton.setImageResource(R.drawable.ic_action_cart_dot);
                    } else {
                        cartButton.setImageResource(R.drawable.ic_action_cart);
                    }
                } else {
                    cartButton.setImageResource(R.drawable.ic_action_cart);
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Wires the pager, tabs, empty-state view and listeners, then restores the last viewed page.
     */
    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), appContext);
        viewPager.setAdapter(pagerAdapter);

        // keep all pages alive
        viewPager.setOffscreenPageLimit(15);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);



        // The empty view shows only when no module is enabled. Tapping it opens the module dialog,
        // so the user can turn modules on.
        emptyView = (TextView) findViewById(R.id.emptyModuleView);
        if (fragments.size() == 0){
            emptyView.setVisibility(View.VISIBLE);
        }else{
            emptyView.setVisibility(View.GONE);
        }
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showModuleDialog();
            }
        });

        // Tints the icon of the tab being selected or unselected. Icons are null on tablets, where
        // setTabIcon keeps text titles, so each callback checks for null first.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getIcon() != null)
                    tab.getIcon().setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_IN);
            }

            @Override public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getIcon() != null)
                    tab.getIcon().setColorFilter(unselectedTabColor, PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

        });


        // updateAdVisibility runs on every scroll callback, not only once a page is settled.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                updateAdVisibility();
            }

            // Saves the position as the page to restore on the next launch. It also redraws the
            // fragment that now sits at that position, if that fragment exists.
            @Override public void onPageSelected(int position) {
                PrefsUtil.getDefault(appContext).setLastViewPageNum(position);

                Log.d(TAG, "Position: " + position);
                if (simFragment != null && getSimFragmentPos() == position) {
                    simFragment.redrawList();
                }
                if (signalFragment != null && getSignalFragmentPos() == position) {
                    signalFragment.redrawList();
                }
                if (callFragment != null && position == getCallFragmentPos()) {
                    callFragment.redrawList();
                }
                if (infoFragment != null && position == getInfoFragmentPos()) {
                    infoFragment.redrawList();
                }
                if (contactFragment != null && position == getContactFragmentPos()) {
                    contactFragment.redrawList();
                }

            }

            @Override public void onPageScrollStateChanged(int state) {

            }
        });

        // If restoring the saved page throws, the pager falls back to the first page.
        try {
            viewPager.setCurrentItem(PrefsUtil.lastViewPageNum);
        } catch (Exception e) {
            if (viewPager != null) {
                viewPager.setCurrentItem(0);
            }
        }

        // The tab strip appears only with two or more pages. With zero or one page it is hidden
        // and no icons are set.
        if (fragments.size() > 1) {
            tabLayout.setVisibility(View.VISIBLE);
            setTabIcons(tabLayout);
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The first loop gives each tab the icon of the fragment at the same index; this works because
     * the tabs come from the pager adapter, which reads the same fragments list. The second loop
     * tints the selected tab with selectedTabColor and every other tab with unselectedTabColor.
     * This repeats what the tab listener does, for tabs that were never selected or unselected.
     */
    private void setTabIcons(TabLayout tabLayout) {
        // Set icon for tab
        for (int i = 0; i != fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof SimFragment) {
                setTabIcon(tabLayout, i, SimFragment.iconRes);
            } else if (fragment instanceof SignalFragment) {
                setTabIcon(tabLayout, i, SignalFragment.iconRes);
            } else if (fragment instanceof CalllogFragment) {
                setTabIcon(tabLayout, i, CalllogFragment.iconRes);
            }else if (fragment instanceof CallFragment) {
                setTabIcon(tabLayout, i, CallFragment.iconRes);
            } else if (fragment instanceof ContactFragment) {
                setTabIcon(tabLayout, i, ContactFragment.iconRes);
            } else if (fragment instanceof InfoFragment) {
                setTabIcon(tabLayout, i, InfoFragment.iconRes);
            } else if (fragment instanceof StorageFragment) {
                setTabIcon(tabLayout, i, StorageFragment.iconRes);
            }
        }
        if (tabLayout == null)
            return;
        Drawable drawable;
        for (int i = 0; i != tabLayout.getTabCount(); i++) {
            drawable = tabLayout.getTabAt(i).getIcon();
            if (drawable != null) {
                int color = unselectedTabColor;
                if (tabLayout.getSelectedTabPosition() == i) {
                    color = selectedTabColor;
                }
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * On phones the title text is cleared so only the icon shows. On tablets the tab keeps its
     * title and gets no icon. A missing tab at that index throws, and the exception is printed and
     * ignored.
     */
    private void setTabIcon(TabLayout tabLayout, int index, int resoureIcon) {
        try {
            if (isTablet == false) {
                // Non-tablets show an icon instead of the title
                tabLayout.getTabAt(index).setIcon(resoureIcon);
                tabLayout.getTabAt(index).setText(null);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when the fragment was never created. indexOf also returns -1 when the fragment
     * exists but is not in the current fragments list. The other position getters below follow the
     * same pattern.
     */
    private int getSimFragmentPos(){
        try{
            if (simFragment == null) return -1;
            return fragments.indexOf(simFragment);
        }
        catch (Exception e){
            return -1;
        }
    }

    private int getSignalFragmentPos(){
        try{
            if (signalFragment == null) return -1;
            return fragments.indexOf(signalFragment);
        }
        catch (Exception e){
            return -1;
        }
    }

    public int getCalllogFragmentPos(){
        try{
            if (calllogFragment == null) return -1;
            return fragments.indexOf(calllogFragment);
        }
        catch (Exception e){
            return -1;
        }
    }

    public int getCallFragmentPos(){
        try{
            if (callFragment == null) return -1;
            return fragments.indexOf(callFragment);
        }
        catch (Exception e){
            return -1;
        }
    }

    public int getContactFragmentPos(){
        try{
            if (contactFragment == null) return -1;
            return fragments.indexOf(contactFragment);
        }
        catch (Exception e){
            return -1;
        }
    }

    public int getInfoFragmentPos(){
        try{
            if (infoFragment == null) return -1;
            return fragments.indexOf(infoFragment);
        }
        catch (Exception e){
            return -1;
        }
    }

    /**
     * Clears the saved exit flag that exitApp sets. BGService.checkCapability runs before
     * createFragments and buildModuleList, which both read BGService.bHasPhoneFeature and
     * bDeprecateCallog.
     */
    private void initState() {
        if (appContext == null)
            return;

        PrefsUtil.getDefault(appContext).setExit(false);

        BGService.checkCapability(this);
        isTablet = Util.IsTablet(this);

        unselectedTabColor = Color.parseColor("#a8a8a8");
        selectedTabColor = Color.parseColor("#64FFDA");

        createFragments();
        // On a launch with no enabled modules, the module dialog opens at once so the user can
        // pick some.
        showModuleDialogIfEmpty();
    }

    private void showModuleDialogIfEmpty()
    {
        if (fragments.size()== 0){
            showModuleDialog();
        }
    }

    /**
     * Any exception while building the dialog is printed instead of crashing the caller. The
     * callers include the ad close callback and the dismiss listener.
     */
    private void showModuleDialog() {
        try {
            buildModuleDialog();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // [Module] Begin here
    static private ArrayList<ItemState> moduleList = new ArrayList<>();
    /**
     * Takes a snapshot of six module flags before showing the dialog. The checkboxes write
     * PrefsUtil as they toggle. The dismiss listener compares the flags with the snapshot and
     * either offers a restart or rolls the changes back.
     */
    private void buildModuleDialog() {
        if (appContext==null) return;
        String title = appContext.getString(R.string.modules);
        String ok = appContext.getString(R.string.ok);
        View v = LayoutInflater.from(appContext).inflate(R.layout.module_dialog, null);

        buildModuleList();

        ListView lvModule = (ListView) v.findViewById(R.id.lvModule);
        ModuleListAdapter adapter = new ModuleListAdapter(appContext, R.layout.module_list_row);
        lvModule.setAdapter(adapter);

        Runnable okCallback = new Runnable() {
            @Override
            public void run() {

            }
        };

        // These copies are the state to return to if the user turns every supported module off.
        final boolean signalEnabled = PrefsUtil.bModuleSignal;
        final boolean simEnabled = PrefsUtil.bModuleSimCard;
        final boolean callLogEnabled = PrefsUtil.bModuleCallLog;
        final boolean callAnalysisEnabled = PrefsUtil.bModuleCallAnalysis;
        final boolean infoEnabled = PrefsUtil.bModuleInfo;
        final boolean storageEnabled = PrefsUtil.bModuleStorage;

        // The OK callback does nothing. All handling sits in the dismiss listener, so it runs
        // however the dialog is closed.
        Util.showOkTextDialogWithView(appContext, title, ok, okCallback, v)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (appContext == null) return;
                // With no difference from the snapshot, nothing happens and the current tabs stay
                // as they are.
                if (
                        signalEnabled != PrefsUtil.bModuleSignal ||
                                simEnabled != PrefsUtil.bModuleSimCard ||
                                callLogEnabled != PrefsUtil.bModuleCallLog ||
                                callAnalysisEnabled != PrefsUtil.bModuleCallAnalysis ||
                                infoEnabled != PrefsUtil.bModuleInfo ||
                                storageEnabled != PrefsUtil.bModuleStorage
                ) {
                    // changes, then check whether there is at least one feature that turn on.
                    ArrayList<ItemState> supportList = new ArrayList<>();
                    // Only modules the device supports count towards the check below.
                    for (int i = 0; i != moduleList.size(); i++) {
                        ItemState s = moduleList.get(i);
                        if (s.enabled) supportList.add(s);
                    }

                    boolean bWillCloseApp = false;
                    // Stops at the first supported module that is turned on. For example,
                    // unchecking Signal and SIM card while Storage stays checked finds Storage, so
                    // the restart prompt appears. Unchecking every supported row finds nothing.
                    for (int i = 0; i != supportList.size(); i++) {
                        ItemState s = supportList.get(i);
                        boolean bTurnedOn;
                        if (s.iconRes == SignalFragment.iconRes) {
                            bTurnedOn = PrefsUtil.bModuleSignal;
                        } else if (s.iconRes == SimFragment.iconRes) {
                            bTurnedOn = PrefsUtil.bModuleSimCard;
                        } else if (s.iconRes == CalllogFragment.iconRes) {
                            bTurnedOn = PrefsUtil.bModuleCallLog;
                        } else if (s.iconRes == CallFragment.iconRes) {
                            bTurnedOn = PrefsUtil.bModuleCallAnalysis;
                        } else if (s.iconRes == ContactFragment.iconRes) {
                            bTurnedOn = PrefsUtil.bModuleContact;
                        } else if (s.iconRes == InfoFragment.iconRes) {
                            bTurnedOn = PrefsUtil.bModuleInfo;
                        } else {
                            // Any icon that matches none of the earlier branches counts as on only
                            // if it is Storage's icon and Storage is enabled.
                            bTurnedOn = s.iconRes == StorageFragment.iconRes && PrefsUtil.bModuleStorage;
                        }
                        if (bTurnedOn) {
                            bWillCloseApp = true;
                            break;
                        }
                    }

                    // Changes take effect only after a restart, because the fragments list is
                    // built only in onCreate.
                    if (bWillCloseApp) {
                        showRestartAppDialog(appContext, appContext.getString(R.string.modules));
                    } else {
                        // nothing turned on: restore the previous selection
                        PrefsUtil.getDefault(appContext).setModuleSignal(signalEnabled);
                        PrefsUtil.getDefault(appContext).setModuleSimCard(simEnabled);
                        PrefsUtil.getDefault(appContext).setModuleCallLog(callLogEnabled);
                        PrefsUtil.getDefault(appContext).setModuleCallAnalysis(callAnalysisEnabled);
                        PrefsUtil.getDefault(appContext).setModuleInfo(infoEnabled);
                        PrefsUtil.getDefault(appContext).setModuleStorage(storageEnabled);
                        Toast.makeText(appContext, appContext.getString(R.string.module_warning), Toast.LENGTH_SHORT).show();
                        showModuleDialog();
                    }
                }

            }
        });
    }

    /**
     * Row order is Signal, SIM card, Storage, Call log, Call analysis, Info. enabled marks whether
     * the device supports the module, and visible mirrors its PrefsUtil flag. Storage is always
     * supported. The two call modules are also marked unsupported whenever
     * BGService.bDeprecateCallog is set.
     */
    private void buildModuleList() {
        if (moduleList == null) {
            moduleList = new ArrayList<>();
        }
        moduleList.clear();

        ItemState s = new ItemState();
        s.name = getString(SignalFragment.nameRes);
        s.iconRes = SignalFragment.iconRes;
        s.enabled = BGService.bHasPhoneFeature;
        s.visible = PrefsUtil.bModuleSignal;
        moduleList.add(s);

        s = new ItemState();
        s.name = getString(SimFragment.nameRes);
        s.iconRes = SimFragment.iconRes;
        s.enabled = BGService.bHasPhoneFeature;
        s.visible = PrefsUtil.bModuleSimCard;
        moduleList.add(s);

        s = new ItemState();
        s.name = getString(StorageFragment.nameRes);
        s.iconRes = StorageFragment.iconRes;
        s.enabled = true;
        s.visible = PrefsUtil.bModuleStorage;
        moduleList.add(s);

        s = new ItemState();
        s.name = getString(CalllogFragment.nameRes);
        s.iconRes = CalllogFragment.iconRes;
        s.enabled = BGService.bHasPhoneFeature;
        if (BGService.bDeprecateCallog) s.enabled = false;
        s.visible = PrefsUtil.bModuleCallLog;
        moduleList.add(s);

        s = new ItemState();
        s.name = getString(CallFragment.nameRes);
        s.iconRes = CallFragment.iconRes;
        s.enabled = BGService.bHasPhoneFeature;
        if (BGService.bDeprecateCallog) s.enabled = false;
        s.visible = PrefsUtil.bModuleCallAnalysis;
        moduleList.add(s);

        s = new ItemState();
        s.name = getString(InfoFragment.nameRes);
        s.iconRes = InfoFragment.iconRes;
        s.enabled = BGService.bHasPhoneFeature;
        s.visible = PrefsUtil.bModuleInfo;
        moduleList.add(s);
    }

    /**
     * Rows come from the static moduleList, rebuilt by buildModuleList before each dialog.
     * ItemState.iconRes holds the module's icon resource id and serves as its key throughout the
     * module code.
     */
    class ModuleListAdapter extends ArrayAdapter<ItemState> {
        Context context;
        int layoutRes;

        public ModuleListAdapter(Context context, int resource) {
            super(context, resource, moduleList);
            this.context = context;
            layoutRes = resource;

        }

        /**
         * A recycled row's checkbox still holds the listener from the row it showed before.
         * Setting the checked state while this flag is true keeps that old listener from writing
         * the previous module's preference.
         */
        private boolean isBinding = false;

        /**
         * Reuses the holder stored in the view's tag when a row is recycled, and binds name,
         * tinted icon, support state and checkbox from moduleList at the given position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ModuleViewHolder h;
            if (v == null) {
                v = View.inflate(getContext(), layoutRes, null);
                h = new ModuleViewHolder(v);
                v.setTag(h);
            } else {
                h = (ModuleViewHolder) v.getTag();
            }

            final int index = position;
            final ItemState item = moduleList.get(index);

            h.nameView.setText(item.name);
            // The icon is multiplied with dark grey so it reads on the dialog background.
            Drawable d = ContextCompat.getDrawable(MainActivity.this, item.iconRes);
            d.setColorFilter(new PorterDuffColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY));
            h.iconView.setImageDrawable(d);

            // Supported rows keep a hidden support icon and an active checkbox. Unsupported rows
            // show grey text and the not-supported icon, and their checkbox is removed from the
            // layout.
            if (item.enabled) {
                h.supportIconView.setImageResource(R.drawable.ic_support);
                h.supportIconView.setVisibility(View.INVISIBLE);
                h.nameView.setTextColor(Color.BLACK);
                h.checkBox.setEnabled(true);
                h.checkBox.setVisibility(View.VISIBLE);
            } else {
                h.nameView.setTextColor(Color.GRAY);
                h.supportIconView.setImageResource(R.drawable.ic_not_support);
                h.checkBox.setEnabled(false);
                h.checkBox.setVisibility(View.GONE);
            }

            // The tag records which module this checkbox belongs to. The listener ignores changes
            // whose tag does not match its own item, which is a second guard against recycled
            // rows.
            h.checkBox.setTag(""+item.iconRes);
            isBinding = true;
            h.checkBox.setChecked(item.visible);
            isBinding = false;

            // Every module except Storage is labelled as needing telephony.
            if (item.iconRes == SignalFragment.iconRes || item.iconRes == SimFragment.iconRes || item.iconRes == CalllogFragment.iconRes || item.iconRes == CallFragment.iconRes || item.iconRes == ContactFragment.iconRes || item.iconRes == InfoFragment.iconRes) {
                h.subtitleView.setText(context.getString(R.string.require_telephony_feature));
                h.subtitleView.setVisibility(View.VISIBLE);
            } else {
                h.subtitleView.setVisibility(View.GONE);
            }

            // When call log support is withdrawn, the two call modules show the policy message in
            // place of the telephony note.
            if (BGService.bDeprecateCallog && (item.iconRes == CalllogFragment.iconRes || item.iconRes == CallFragment.iconRes)){
                h.subtitleView.setText(context.getString(R.string.call_policy_update));
                h.subtitleView.setVisibility(View.VISIBLE);
            }

            // Writes the module's PrefsUtil flag at once. The dismiss listener in
            // buildModuleDialog later compares these live flags with its snapshot.
            h.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    if (isBinding) return;
                    if (!(item.iconRes + "").equals(compoundButton.getTag().toString())) return;

                    if (item.iconRes == SignalFragment.iconRes) {
                        PrefsUtil.getDefault(context).setModuleSignal(b);
                    } else if (item.iconRes == SimFragment.iconRes) {
                        PrefsUtil.getDefault(context).setModuleSimCard(b);
                    } else if (item.iconRes == CalllogFragment.iconRes) {
                        PrefsUtil.getDefault(context).setModuleCallLog(b);
                    } else if (item.iconRes == CallFragment.iconRes) {
                        PrefsUtil.getDefault(context).setModuleCallAnalysis(b);
                    } else if (item.iconRes == ContactFragment.iconRes) {
                        PrefsUtil.getDefault(context).setModuleContact(b);
                    } else if (item.iconRes == InfoFragment.iconRes) {
                        PrefsUtil.getDefault(context).setModuleInfo(b);
                    } else if (item.iconRes == StorageFragment.iconRes) {
                        PrefsUtil.getDefault(context).setModuleStorage(b);
                    }

                    // Keeps the row model in step so later rebinds show the new checked state.
                    item.visible = b;
                }
            });

            return v;
        }

        @Override
        public int getCount() {
            if (moduleList == null) return 0;
            return moduleList.size();
        }
    }

    /**
     * Caches the row's child views so getView does not look them up again for each recycled row.
     */
    static class ModuleViewHolder {
        public TextView nameView, subtitleView;
        public ImageView iconView, supportIconView;
        public CheckBox checkBox;

        public ModuleViewHolder(View v) {
            nameView = (TextView) v.findViewById(R.id.tvName);
            subtitleView = (TextView) v.findViewById(R.id.tvSubtitle);
            iconView = (ImageView) v.findViewById(R.id.imageModule);
            supportIconView = (ImageView) v.findViewById(R.id.imageSupport);
            checkBox = (CheckBox) v.findViewById(R.id.checkbox);
        }
    }
    // [Module] End here

    private void createFragments() {
        // Tab order follows the add order here: Signal, SIM card, Storage, Call log, Call
        // analysis, Info. For example, with only Storage and Info enabled on a phone, the list is
        // Storage then Info, and Info sits at position 1.
        fragments.clear();

        //  SignalFragment
        if (PrefsUtil.bModuleSignal && BGService.bHasPhoneFeature) {
            if (signalFragment == null) {
                signalFragment = SignalFragment.newInstance();
            }
            fragments.add(signalFragment);
        }

        //  SimFragment
        if (PrefsUtil.bModuleSimCard && BGService.bHasPhoneFeature) {
            if (simFragment == null)
                simFragment = SimFragment.newInstance();
            fragments.add(simFragment);
        }

        //     StorageFragment
        if (PrefsUtil.bModuleStorage) {
            if (storageFragment == null)
                storageFragment = StorageFragment.newInstance();
            fragments.add(storageFragment);
        }

        // CalllogFragment
        if (BGService.bDeprecateCallog == false  && PrefsUtil.bModuleCallLog && BGService.bHasPhoneFeature) {
            if (calllogFragment == null)
                calllogFragment = CalllogFragment.newInstance();
            fragments.add(calllogFragment);
        }

        //     CallFragment
        if (BGService.bDeprecateCallog == false  && PrefsUtil.bModuleCallAnalysis && BGService.bHasPhoneFeature) {
            if (callFragment == null)
                callFragment = CallFragment.newInstance();
            fragments.add(callFragment);
        }

        //     InfoFragment
        if (PrefsUtil.bModuleInfo && BGService.bHasPhoneFeature) {
            if (infoFragment == null)
                infoFragment = InfoFragment.newInstance();
            fragments.add(infoFragment);
        }

    }

    /**
     * sizeOf counts entries in kilobytes, using the bitmap byte count divided by 1024 with integer
     * division. A 100x100 ARGB_8888 bitmap of 40,000 bytes counts 39. A bitmap under 1,024 bytes
     * counts 0, and any drawable that is not a bitmap counts 1.
     */
    public final static int drawableCacheSize = 1024 * 1024 * 1;
    public static LruCache<String, Drawable> drawableLruCache = new LruCache<String, Drawable>(drawableCacheSize) {

        @Override
        protected int sizeOf(String key, Drawable value) {
            return drawableSize(key, value);
        }

        protected int drawableSize(String key, Drawable value) {
            // The cache size will be measured in kilobytes rather than
            // number of items.
            if (value instanceof BitmapDrawable) {
                return (((BitmapDrawable) value).getBitmap().getByteCount() / 1024);
            } else {
                return 1;
            }
        }
    };

    /**
     * Every entry counts 1, so this value works as a limit of 134,217,728 entries, not a byte
     * size.
     */
    public final static int appInfoCacheSize = 134217728;
    public static LruCache<String, AppBasicInfo> appInfoCache = new LruCache<String, AppBasicInfo>(appInfoCacheSize) {

        @Override
        protected int sizeOf(String key, AppBasicInfo value) {
            return appInfoSize(key, value);
        }

        protected int appInfoSize(String key, AppBasicInfo value) {
            // measured in number of items
            return 1;
        }
    };

    /**
     * Runs on every touch or key event while the activity is in front.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        userInteracted = true;
    }

    /**
     * A static path for other classes to finish the live instance. It does nothing once onDestroy
     * has cleared activity.
     */
    public static void closeMainActivity() {
        if (activity != null) activity.finish();
    }

    private void setActivityReferences() {
        activity = this;
        appContext = this;
    }

    // Menu Button starts here.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item still passes to the superclass, and its result is returned whether or not a
        // case matched.
        switch (item.getItemId()) {
            case R.id.action_exit:
                exitApp();
                break;

            case R.id.action_settings:
                openSettings();
                break;

            case R.id.action_about:
                openAbout();
                break;

            case R.id.action_share:
                shareApp();
                break;

            case R.id.action_select_sim_card:
                showShowSimDialog(appContext);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Without a purchase, with network and with an interstitial created, a loaded ad is shown, and
     * its onAdClosed callback then opens the module dialog. In every other case, including an ad
     * that has not finished loading, the dialog opens directly.
     */
    private void onModuleButtonClicked() {
        // Open ads first when not remove ads
        boolean bShowAds = false;

        if (!PrefsUtil.bBuyFullApp
                && !PrefsUtil.bBuyRemoveAd
                && Util.isNetworkConnected(appContext)
                && interstitialAd != null){
            bShowAds = true;
        }

        if (bShowAds) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                showModuleDialog();
            }
        } else {
            showModuleDialog();
        }
    }

    /**
     * Only one picker is open at a time. The subscriber id in use is recorded before the dialog so
     * the OK callback can tell whether the selection changed.
     */
    public void showShowSimDialog(Context context) {
        if (context == null) return;

        if (simDialog != null && simDialog.isShowing()) {
            simDialog.dismiss();
            simDialog = null;
        }

        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null) return;
        final String currentSubscriberID = BGService.getSubscriberId(context, tm);


        final SubscriberInfo[] subscriberIDList = getSubscriberIDArray(context);

        String title = context.getString(R.string.select_sim_card);
        String ok = context.getString(R.string.ok);
        String cancel = context.getString(R.string.cancel);

        View view = LayoutInflater.from(context).inflate(R.layout.sim_select_dialog, null);
        TextView emptyView = (TextView) view.findViewById(R.id.emptyView);
        ListView lvSimCard = (ListView) view.findViewById(R.id.lvSim);
        lvSimCard.setEmptyView(emptyView);
        final SimListAdapter adapter = new SimListAdapter(context, R.layout.sim_list_row);
        lvSimCard.setAdapter(adapter);

        lvSimCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // Rows with an empty subscriber id cannot be chosen. A valid choice is saved
                    // as the preferred id, and the list is redrawn so the highlight moves.
                    if (!subscriberIDList[position].subscriberId.equals("")) {
                        PrefsUtil.getDefault(appContext).setPreferSubscriberID(subscriberIDList[position].subscriberId);
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The adapter was built on the previous list, but its getView and getCount read this
        // field. They therefore see the new list filled below.
        simList = new ArrayList<>();

        for (int i = 0; i != subscriberIDList.length; i++) {
            // Null entries are skipped and every other entry becomes a row. notifyDataSetChanged
            // afterwards makes the adapter pick up the new rows.
            if (subscriberIDList[i] == null || subscriberIDList[i].equals("")) continue;
            simList.add(subscriberIDList[i]);
        }
        adapter.notifyDataSetChanged();


        // When OK is pressed, the subscriber id is read again. If it differs from the one captured
        // before the dialog, a restart prompt follows. A null id leaves things unchanged.
        simDialog = Util.showOkDialogWithView_noCancel(context, title, ok, cancel, new Runnable() {
            @Override
            public void run() {

                try {

                    String newSubscriberId = BGService.getSubscriberId(context, tm);

                    if (newSubscriberId == null) return;
                    if (!currentSubscriberID.equals(newSubscriberId)) {
                        String title = context.getString(R.string.select_sim_card);
                        showRestartAppDialog(context, title);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, view);
    }

    /**
     * Each row shows a subscription's display name and a SIM icon that depends on its slot. The
     * row for the subscriber id currently in use is tinted blue, and all others light grey.
     */
    class SimListAdapter extends ArrayAdapter<SubscriberInfo> {
        Context context;
        int layoutRes;

        public SimListAdapter(Context context, int resource) {
            super(context, resource, simList);
            this.context = context;
            layoutRes = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            SimViewHolder h;
            if (v == null) {
                v = View.inflate(getContext(), layoutRes, null);
                h = new SimViewHolder(v);
                v.setTag(h);
            } else {
                h = (SimViewHolder) v.getTag();
            }

            // The subscriber id in use is queried for every row bound, so the highlight follows a
            // choice made a moment earlier.
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String currentSubscriberID = BGService.getSubscriberId(context, tm);


            final int index = position;
            final SubscriberInfo sim = simList.get(index);

            h.nameView.setText(sim.displayName);

            if (currentSubscriberID.equals(sim.subscriberId)) {
                h.iconView.setColorFilter(Color.BLUE);
            } else {
                h.iconView.setColorFilter(Color.LTGRAY);
            }

            // slotIndex is 0-based. Slot 0 shows the first-card icon, slot 1 the second-card icon,
            // and any other slot the generic icon.
            if (sim.slotIndex + 1 == 1) {
                h.iconView.setImageResource(R.drawable.ic_sim_card_4_fragment_1);
            } else if (sim.slotIndex + 1 == 2) {
                h.iconView.setImageResource(R.drawable.ic_sim_card_4_fragment_2);
            } else {
                h.iconView.setImageResource(R.drawable.ic_sim_card_4_fragment_x);
            }

            return v;
        }

        @Override
        public int getCount() {
            if (simList == null) return 0;
            return simList.size();
        }
    }

    static class SimViewHolder {
        public TextView nameView;
        public ImageView iconView;

        public SimViewHolder(View v) {
            nameView = (TextView) v.findViewById(R.id.tvName);
            iconView = (ImageView) v.findViewById(R.id.image);
        }
    }

    private void openAbout() {
        Intent intent = new Intent();
        intent.setClass(this, AboutActivity.class);
        startActivity(intent);
    }

    private void openUpgrade() {
        Intent intent = new Intent();
        intent.setClass(this, UpgradeActivity.class);
        startActivity(intent);
    }

    /**
     * Starts preferences with request code 2 so that a result from that screen can be told apart.
     */
    private void openSettings() {
        final int MY_RESULT = 2;

        Intent intent = new Intent();
        intent.setClass(this, AppPreferenceActivity.class);
        startActivityForResult(intent, MY_RESULT);
    }

    private void stopBGService() {
        Intent intent = new Intent();
        intent.setClass(this, BGService.class);
        this.stopService(intent);
    }

    // Support ActionBar menu starts here
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu for later refreshes of the SIM item, for example from onResume and
        // reloadFragments.
        this.menu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        simMenuItem = menu.findItem(R.id.action_select_sim_card);
        refreshSimMenuItemButton(appContext, menu);

        onMenuCreated();

        return true;
    }

    /**
     * The SIM item shows only with READ_PHONE_STATE, dual-SIM support, at least two subscription
     * entries, and SimFragment.bCanSetMainCard true. For example, a dual-SIM phone that returns a
     * single fallback entry keeps the item hidden.
     */
    public void refreshSimMenuItemButton(Context context, Menu menu){
        if (menu == null) return;
        if (context == null) return;
        try {
            simMenuItem = menu.findItem(R.id.action_select_sim_card);
            if (PermissionUtil.hasPermissions(context, Manifest.permission.READ_PHONE_STATE) && Util.IsSupportDualSim()) {
                final SubscriberInfo[] subscriberIDList = getSubscriberIDArray(context);
                if (subscriberIDList == null || (subscriberIDList.length == 0) || (subscriberIDList.length == 1)) {
                    simMenuItem.setVisible(false);
                } else {
                    simMenuItem.setVisible(true);
                    simMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            } else {
                simMenuItem.setVisible(false);
            }
            if (SimFragment.bCanSetMainCard == false){
                simMenuItem.setVisible(false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void onMenuCreated() {
    }
    // End here. Support ActionBar menu

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateAdVisibility();
    }


    /**
     * Hides the banner when ads were removed by purchase or there is no network. In portrait it
     * shows the banner. In landscape it hides the banner on phones and leaves tablets unchanged.
     * Nothing is shown while adView is null.
     */
    private void updateAdVisibility()
    {
        try {
            if (PrefsUtil.bBuyRemoveAd) {
                hideAd();
                return;
            }
            if (!Util.isNetworkConnected(appContext)){
                // no network
                hideAd();
                return;
            }

            if (adView == null) return;
            if (Util.IsPortrait(appContext)){
                // Show ad at portrait

                if (adLayout != null)
                    showAd(adLayout);
            }
            else
            {
                // If not tablet at Landscape. Hides ad
                if (!Util.IsTablet(this)) {
                    hideAd();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Also removes the SIM fragment's extra padding, so its content is not left inset for a banner
     * that is gone.
     */
    private void hideAd()
    {
        try {
            if (simFragment != null) simFragment.hideAdPadding();
            RelativeLayout adRL = (RelativeLayout)findViewById(R.id.adRelativeLayout);
            if (adRL != null) adRL.setVisibility(View.GONE);
            if (adView != null) adView.setVisibility(View.GONE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns unless the adLayout field is set. It then shows the passed layout and adds the SIM
     * fragment's padding for the banner.
     */
    private void showAd(RelativeLayout adLayout) {
        try {
            if (this.adLayout == null) return;
            // show ad at portrait
            if (simFragment != null)
                simFragment.showAdPadding();
            adLayout.setVisibility(View.VISIBLE);
            if (adView != null) adView.setVisibility(View.VISIBLE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    private void destroyAd() {
        try {
            if (adView != null) adView.destroy();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void pauseAd() {
        try {
            if (adView != null) adView.pause();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void resumeAd() {
        try {
            if (adView != null) adView.resume();
        }catch (Exception e){
            e.printStackTrace();
        };
    }

    @Override
    protected void onPause() {
        // Pauses the banner and resets the interaction flag before the superclass pause.
        pauseAd();
        userInteracted = false;

        super.onPause();
    }

    @Override
    protected void onResume() {
        // The banner resumes, and is hidden again if the remove-ads purchase is now in place.
        // SIM-dependent views are refreshed, since the SIM may have changed while the app was
        // away, and the cart icon is updated in case the store page was visited.
        resumeAd();

        if (PrefsUtil.bBuyRemoveAd) {
            hideAd();
        }

        showSimCardSelectionIfActivityVisible_whenSimChange();

        updateCartIcon();
        super.onResume();

    }

    /**
     * Re-reads SIM-dependent state: the SIM fragment is reinitialised, the SIM menu item is
     * re-evaluated, and the signal fragment rebuilds its rows and re-registers its phone listener
     * before redrawing. Nothing happens before the menu exists or while not in the foreground.
     */
    public void showSimCardSelectionIfActivityVisible_whenSimChange(){
        try {
            if (activity == null) return;
            if (menu == null) return;
            if (bForeground == false) return;
            if (simFragment != null) simFragment.init();
            refreshSimMenuItemButton(this, menu);
            if (signalFragment != null) {
                signalFragment.reInitRows();
                signalFragment.reRegisterPhoneListener();
                signalFragment.redrawList();
            }
            if (infoFragment != null) infoFragment.redrawList();
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        // activity is cleared so static callers stop reaching a destroyed instance.
        super.onDestroy();
        activity = null;
        destroyAd();
    }


    private static final int REQUEST_INVITE = 1;

    /**
     * Uses an app invite that carries a store deep link built from the package name. It does so
     * only when Play services reports SUCCESS and some activity can handle the invite intent.
     * Otherwise, and on any exception, it falls back to BGService.doShare.
     */
    private void shareApp() {
        if (appContext == null) return;

        try {

            int availability = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(MainActivity.this);
            if (availability == ConnectionResult.SUCCESS) {
                Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.share))
                        .setMessage(getString(R.string.try_it))
                        .setDeepLink(Uri.parse("https://play.google.com/store/apps/details?id=" + appContext.getPackageName()))
                        .setCallToActionText(appContext.getString(R.string.open))
                        .build();


                // Fall back to a plain share when nothing can handle the invite
                if (intent.resolveActivity(getPackageManager()) != null)
                    startActivityForResult(intent, REQUEST_INVITE);
                else
                    BGService.doShare(appContext, appContext.getPackageName());
            } else {
                BGService.doShare(appContext, appContext.getPackageName());
            }


        } catch (Exception e) {
            e.printStackTrace();
            BGService.doShare(appContext, appContext.getPackageName());
        }
    }

    /**
     * Marks the exit in preferences, cancels the notification and stops the background service. It
     * then finishes and ends the process, so nothing restarts the activity state.
     */
    private void exitApp() {
        try {
            if (appContext != null) {
                PrefsUtil.getDefault(appContext).setExit(true);
                BGService.cancelNotification(appContext);
                stopBGService();
            }

            this.finish();
            System.exit(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at least one entry on every path. The fallback entry holds the default subscriber id
     * when READ_PHONE_STATE is granted, or an empty id otherwise. On 5.1 and above, each active
     * subscription fills one entry. If no entry ends up with a usable id, the result shrinks back
     * to the single fallback entry.
     */
    public static SubscriberInfo[] getSubscriberIDArray(Context context){
        SubscriberInfo[] result = new SubscriberInfo[1];
        try {

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String subscriberId = "";

            if (telephonyManager != null) {
                if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PermissionChecker.PERMISSION_GRANTED) {
                    subscriberId = telephonyManager.getSubscriberId();
                }
            }


            // Android 5.1+
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // when set, a single entry with the default subscriber id is returned
                boolean allEmpty = true;

                // getActiveSubscriptionInfoList can return null, for example without the phone
                // permission. In that case allEmpty stays true and the fallback entry is used.
                SubscriptionManager sm = SubscriptionManager.from(context);
                List<SubscriptionInfo> subscriptionList = sm.getActiveSubscriptionInfoList();

                if (subscriptionList == null) {

                    Log.d(TAG, "*** getSubscriberIDs: subscription is null");
                } else {
                    try {
                        int simCount = subscriptionList.size();

                        // Entries are first filled with empty strings and their array index as the
                        // slot. The fields are never null, even when the lookup below fails for a
                        // slot.
                        result = new SubscriberInfo[simCount];

                        for (int i = 0; i != result.length; i++) {
                            result[i] = new SubscriberInfo();
                            result[i].carrierName = "";
                            result[i].subscriberId = "";
                            result[i].slotIndex = i;
                            result[i].countryIso = "";
                        }

                        if (simCount > 0) {
                            for (int slot = 0; slot != simCount; slot++) {
                                SubscriptionInfo _subInfo = null;
                                _subInfo = sm.getActiveSubscriptionInfoForSimSlotIndex(slot);

                                if (_subInfo == null) {
                                    // With only one active subscription and nothing found in slot
                                    // 0, slot 1 is tried. For example, a single SIM in the second
                                    // slot still lands in result[0], and its own slot index is 1.
                                    if (simCount == 1 && (slot == 0)) {
                                        _subInfo = sm.getActiveSubscriptionInfoForSimSlotIndex(slot + 1);
                                    }
                                }

                                if (_subInfo != null) {
                                    int subsId = _subInfo.getSubscriptionId();
                                    CharSequence _carrierName = _subInfo.getCarrierName();
                                    CharSequence _displayName = _subInfo.getDisplayName();
                                    int _mccs = _subInfo.getMcc();
                                    int _mnc = _subInfo.getMnc();

                                    int _dataRoaming = _subInfo.getDataRoaming();

                                    String _iccId = _subInfo.getIccId();

                                    String _countryIso = _subInfo.getCountryIso();

                                    // 0-based slot index
                                    int slotId = _subInfo.getSimSlotIndex();


                                    String _subscriberId = "";
                                    try {
                                        // The per-subscription getSubscriberId overload is found
                                        // through reflection. Every field below is assigned inside
                                        // this try, so a failed lookup or call leaves the entry
                                        // with only its empty defaults.
                                        Class<?> c = Class.forName("android.telephony.TelephonyManager");
                                        Method m = c.getMethod("getSubscriberId", int.class);
                                        _subscriberId = (String) m.invoke(telephonyManager, subsId);

                                        result[slot].subscriberId = _subscriberId == null ? "" : _subscriberId;
                                        result[slot].countryIso = _countryIso;
                                        result[slot].slotIndex = slotId;
                                        result[slot].mcc = _mccs;
                                        result[slot].mnc = _mnc;
                                        result[slot].dataRoaming = _dataRoaming;
                                        result[slot].iccId = _iccId;
                                        if (result[slot].iccId == null) {
                                            result[slot].iccId = "";
                                        }

                                        if (_carrierName != null)
                                            result[slot].carrierName = _carrierName.toString();
                                        else
                                            result[slot].carrierName = "";

                                        if (_displayName != null)
                                            result[slot].displayName = _displayName.toString();
                                        else
                                            result[slot].displayName = "";

                                        // getSimState with a slot argument exists only from
                                        // Android 8.0, so older versions leave simState unset.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            result[slot].simState = telephonyManager.getSimState(slotId);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Reached only when at least one subscription was listed. An empty
                            // list leaves allEmpty true.
                            allEmpty = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (result == null) allEmpty = true;
                    // Falls back to the single entry when every id is empty or the text "null",
                    // checked for lists of one to three entries. An empty list also falls back, as
                    // does a first id that is the text "null". For example, two SIMs whose
                    // reflected ids both come back null are stored as empty ids, so the result
                    // becomes the one fallback entry.
                    if (result.length == 0
                            || result.length == 1 && result[0].subscriberId.equals("")
                            || result[0].subscriberId == null
                            || result[0].subscriberId.equals("null")
                            || result.length == 2
                                && (result[0].subscriberId.equals("") || result[0].subscriberId == null || result[0].subscriberId.equals("null"))
                                && (result[1].subscriberId.equals("") || result[1].subscriberId == null || result[1].subscriberId.equals("null"))
                            || result.length == 3
                                && (result[0].subscriberId.equals("") || result[0].subscriberId == null || result[0].subscriberId.equals("null"))
                                && (result[1].subscriberId.equals("") || result[1].subscriberId == null || result[1].subscriberId.equals("null"))
                                && (result[2].subscriberId.equals("") || result[2].subscriberId == null || result[2].subscriberId.equals("null"))) {
                        allEmpty = true;
                    }
                }

                if (allEmpty) {
                    if (telephonyManager != null) {
                        result = new SubscriberInfo[]{new SubscriberInfo()};
                        result[0].subscriberId = subscriberId;
                        result[0].carrierName = "";
                        result[0].slotIndex = 0;
                        result[0].countryIso = "";
                    } else {
                        result = new SubscriberInfo[]{new SubscriberInfo()};
                        result[0].subscriberId = "";
                        result[0].carrierName = "";
                        result[0].slotIndex = 0;
                        result[0].countryIso = "";
                    }
                }
            } else {
                // Below Android 5.1
                if (telephonyManager != null) {
                    result = new SubscriberInfo[]{new SubscriberInfo()};
                    result[0].subscriberId = subscriberId;
                    result[0].carrierName = "";
                    result[0].slotIndex = 0;
                    result[0].countryIso = "";
                } else {
                    result = new SubscriberInfo[]{new SubscriberInfo()};
                    result[0].subscriberId = "";
                    result[0].carrierName = "";
                    result[0].slotIndex = 0;
                    result[0].countryIso = "";
                }
            }
        }
        catch (Exception e){
            // Any failure, including a null context, yields a single entry with every text field
            // empty.
            e.printStackTrace();

            result = new SubscriberInfo[]{new SubscriberInfo()};
            result[0].subscriberId = "";
            result[0].carrierName = "";
            result[0].slotIndex = 0;
            result[0].countryIso = "";
        }

        return result;
    }

    /**
     * Confirming finishes the activity, stops the running BGService instance and ends the process.
     * The next launch then builds the fragments list again from the saved module flags.
     */
    public void showRestartAppDialog(Context context, final String title) {
        final String message = context.getString(R.string.reload_module_msg);
        String ok = context.getString(R.string.ok);
        DialogInterface.OnClickListener positiveOnClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();

                try {

                    if (BGService.service != null) {
                        BGService.service.stopSelf();
                    }
                    System.exit(-1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Util.showOkDialog(appContext, title, message, ok, positiveOnClick);
    }

    /**
     * Tells the pager adapter about the current fragments list without rebuilding it.
     * setupWithViewPager recreates the tabs from the adapter titles, so the icons are applied
     * again afterwards. It also restores the saved page and refreshes the SIM menu item.
     */
    public void reloadFragments() {
        try {
            if (viewPager != null && pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();

                TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
                tabLayout.setupWithViewPager(viewPager);

                setTabIcons(tabLayout);

                try {
                    viewPager.setCurrentItem(PrefsUtil.lastViewPageNum);
                } catch (Exception e) {
                    if (viewPager != null) {
                        viewPager.setCurrentItem(0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (appContext != null) {
            refreshSimMenuItemButton(appContext, menu);
        }
    }

    /**
     * Count, items and titles come live from the outer fragments list. FragmentPagerAdapter asks
     * getItem only for positions it has not already attached, and reattaches the rest from its
     * fragment manager.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {
        private Context context;

        public MainPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are chosen by the fragment's class. A fragment of any other class gets an
            // empty title.
            Fragment fragment = fragments.get(position);

            if (fragment instanceof SimFragment) {
                return getString(SimFragment.nameRes);
            } else if (fragment instanceof SignalFragment) {
                return getString(SignalFragment.nameRes);
            } else if (fragment instanceof CalllogFragment) {
                return getString(CalllogFragment.nameRes);
            } else if (fragment instanceof CallFragment) {
                return getString(CallFragment.nameRes);
            } else if (fragment instanceof InfoFragment) {
                return getString(InfoFragment.nameRes);
            } else if (fragment instanceof ContactFragment) {
                return getString(ContactFragment.nameRes);
            } else if (fragment instanceof StorageFragment ) {
                return getString(StorageFragment.nameRes);
            }

            return "";
        }
    }

    private void startBGService() {
        BGService.startBGService(appContext);
    }

    /**
     * A public hook for other classes to trigger a redraw of the signal page, if that page has
     * been created.
     */
    public void refreshSignalFragment() {
        if (signalFragment != null) {
            signalFragment.redrawList();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Each result goes to the fragment whose request code matches, and only if that fragment
        // exists. The info code and any unknown code are ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_SIGNAL_PHONE_PERMISSION: {
                if (signalFragment != null)
                    signalFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
            case REQUEST_CALL_PERMISSION: {
                if (callFragment != null)
                    callFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
            case REQUEST_CALL_LOG_PERMISSION: {
                if (calllogFragment != null)
                    calllogFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
            case REQUEST_INFO_PHONE_PERMISSION: {

            }
            break;
            case REQUEST_SIM_PHONE_PERMISSION: {
                if (simFragment != null)
                    simFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
            case REQUEST_CONTACT_PERMISSION: {
                if (contactFragment != null)
                    contactFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
            default: {

            }
        }

    }

}

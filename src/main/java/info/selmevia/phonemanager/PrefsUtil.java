/*
 * Keeps the app's settings as public static fields that mirror entries in the default
 * SharedPreferences, so any class can read a setting without touching storage. A single lazily
 * created instance, obtained through getDefault, holds the preferences object that the instance
 * getters read from. reloadAll copies every stored value it covers into its static field, and each
 * setter commits to storage first and then updates the field, so the two stay in step. checkLocale
 * is separate from storage: it derives a set of language flags from the device configuration.
 * getDefault must run before any instance getter, setter or reloadAll, because prefs and
 * appContext are only assigned in the constructor.
 */
package info.selmevia.phonemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

public class PrefsUtil
{
    /**
     * These initializers double as defaults: every getter passes the current field as the
     * fallback, so on a fresh install where no key exists, reloadAll returns these values
     * unchanged, for example bFirstLaunch stays true.
     */
    public static boolean bFirstLaunch = true;
    public static boolean bBuyRemoveAd = false;
    public static boolean bBuyFullApp = false;
    public static boolean bAskRate = true;
    public static boolean bExit = false;
    public static boolean bIndicator = true;
    public static boolean bAutoStart = true;
    public static boolean bSetTheme = true;
    public static int themeIndex = 1;
    /**
     * The five locale flags are never stored in preferences; only checkLocale assigns them, and
     * after it runs exactly one of them is true.
     */
    public static boolean bChineseLocale = false;
    public static boolean bEnLocale = true;
    public static boolean bJapaneseLocale = false;
    public static boolean bRussiaLocale = false;
    public static boolean bSpanishLocale = false;
    public static int notificationPriorityNum = 0;
    public static String accountName = "";
    public static int periodStartDayNum = 1;
    public static boolean bShowStoreIcon = true;
    public static String preferSubscriberID = "";
    /**
     * Default range string used by getTrafficSummaryQueryRange until a value is saved under
     * SP_TRAFFIC_SUMMARY_QUERY_RANGE.
     */
    public static String trafficSummaryQueryRange = "29d";
    public static long lastTimeOpenStoreTimeNum = 0;

    public static String mobileSubscriberIdList = "";

    public static boolean bModuleSignal = true;
    public static boolean bModuleSimCard = true;
    public static boolean bModuleCallLog = true;
    public static boolean bModuleCallAnalysis = true;
    public static boolean bModuleInfo = true;
    public static boolean bModuleContact = false;

    public static boolean bSignalShowOnlyRegistered = true;

    public static int distributionCallChartIndex = 1;
    public static int callChartTypeIndex = 0;
    public static int callLogChartDistributionModeIndex = 0;
    public static int callLogFilterIndex = 0;
    /**
     * Default index 3 is what getCallQueryRangeIndex returns when the key has never been written.
     */
    public static int callQueryRangeIndex = 3;

    public static int lastViewPageNum = 0;
    public static boolean bAppIntroShowed = false;
    public static boolean bModuleStorage = true;

    /**
     * Assigned once in the private constructor; every instance getter reads from this object.
     */
    private SharedPreferences prefs = null;

    /**
     * Created on the first getDefault call and returned unchanged on every later call.
     */
    private static PrefsUtil defaultInstance = null;

    /**
     * Holds the application context rather than the caller's context, so the static reference does
     * not keep an Activity or receiver context alive; the setters and checkLocale inside reloadAll
     * use it.
     */
    private static Context appContext = null;

    /**
     * Private so that instances come only from getDefault.
     */
    private PrefsUtil(Context context)
    {
        appContext = context.getApplicationContext();
        this.prefs = getPrefs(context);
    }

    /**
     * Looked up on every call, so the static put helpers work even before getDefault has built the
     * singleton.
     */
    public static SharedPreferences getPrefs(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Refreshes the static cache from storage, one key per field; because each getter falls back
     * to the field's current value, a missing key leaves that field as it was rather than
     * resetting it. ScreenReceiver calls this on every screen broadcast.
     */
    public void reloadAll()
    {
        bFirstLaunch = this.getFirstLaunch();
        bAskRate = this.getAskRate();
        accountName = this.getAccountName();
        bExit = this.getExit();

        bIndicator = this.getIndicator();
        bAutoStart = this.getAutoStart();
        notificationPriorityNum = this.getNotificationPriorityNum();
        lastViewPageNum = this.getLastViewPageNum();
        periodStartDayNum = this.getPeriodStartDayNum();
        mobileSubscriberIdList = this.getMobileSubscriberIdList();
        bShowStoreIcon = this.getShowStoreIcon();
        preferSubscriberID = this.getPreferSubscriberID();
        trafficSummaryQueryRange = this.getTrafficSummaryQueryRange();

        bSignalShowOnlyRegistered = this.getSignalShowOnlyRegistered();

        distributionCallChartIndex = this.getDistributionCallChartIndex();
        callChartTypeIndex = this.getCallChartTypeIndex();
        callQueryRangeIndex = this.getCallQueryRangeIndex();
        callLogFilterIndex = this.getCallLogFilterIndex();
        callLogChartDistributionModeIndex = this.getCallLogChartDistributionModeIndex();

        bAppIntroShowed = this.getAppIntroShowed();

        lastTimeOpenStoreTimeNum = this.getLastTimeOpenStoreTimeNum();

        bModuleSignal = this.getModuleSignal();
        bModuleSimCard = this.getModuleSimCard();
        bModuleCallLog = this.getModuleCallLog();
        bModuleCallAnalysis = this.getModuleCallAnalysis();
        bModuleInfo = this.getModuleInfo();
        bModuleContact = this.getModuleContact();
        bModuleStorage = this.getModuleStorage();

        bBuyRemoveAd = getBuyRemoveAd();
        bBuyFullApp = getBuyFullApp();

        // Recomputed here, after the stored values, so the language flags follow a device language
        // change at the next reload.
        checkLocale(appContext);
    }

    /**
     * Sets one flag from the locale's language code: a device set to "ja-JP" has language "ja", so
     * bJapaneseLocale becomes true and the other four false; any language other than zh, ja, ru
     * and es, such as "fr", selects bEnLocale.
     */
    public static void checkLocale(Context context)
    {
        try
        {
            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();
            Locale sysLocale = config.locale;

            // Only the language part is compared, so "zh-CN" and "zh-TW" both give bChineseLocale.
            if (sysLocale.getLanguage().toString().equals("zh"))
            {
                bChineseLocale = true;
                bJapaneseLocale = false;
                bRussiaLocale = false;
                bSpanishLocale = false;
                bEnLocale = false;
            }
            else if (sysLocale.getLanguage().toString().equals("ja"))
            {
                bChineseLocale = false;
                bJapaneseLocale = true;
                bRussiaLocale = false;
                bSpanishLocale = false;
                bEnLocale = false;
            }
            else if (sysLocale.getLanguage().toString().equals("ru"))
            {
                bChineseLocale = false;
                bJapaneseLocale = false;
                bRussiaLocale = true;
                bSpanishLocale = false;
                bEnLocale = false;
            }
            else if (sysLocale.getLanguage().toString().equals("es"))
            {
                bChineseLocale = false;
                bJapaneseLocale = false;
                bRussiaLocale = false;
                bSpanishLocale = true;
                bEnLocale = false;
            }
            else
            {
                bChineseLocale = false;
                bJapaneseLocale = false;
                bRussiaLocale = false;
                bSpanishLocale = false;
                bEnLocale = true;
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a null context, falls back to the English flag so the five
            // flags still hold exactly one true value.
            e.printStackTrace();

            bEnLocale = true;
            bChineseLocale = false;
            bJapaneseLocale = false;
            bRussiaLocale = false;
            bSpanishLocale = false;
        }
    }

    /**
     * Only the context passed on the first call is used; contexts passed on later calls are
     * ignored once the instance exists.
     */
    public static PrefsUtil getDefault(Context context)
    {
        if (defaultInstance == null)
        {
            defaultInstance = new PrefsUtil(context);
        }
        return defaultInstance;
    }

    /**
     * Each put helper opens a new editor, writes one key and calls commit, which writes
     * synchronously on the calling thread; its success result is discarded. A key should always be
     * written with one type, because SharedPreferences getters throw ClassCastException when the
     * stored type differs.
     */
    public static void putBoolean(
        Context context, String strKey,
        boolean bValue)
    {
        getPrefs(context).edit().putBoolean(strKey, bValue).commit();
    }

    public static void putInt(Context context, String strKey, int iValue)
    {
        getPrefs(context).edit().putInt(strKey, iValue).commit();
    }

    public static void putString(
        Context context, String strKey,
        String strValue)
    {
        getPrefs(context).edit().putString(strKey, strValue).commit();
    }

    public static void putLong(Context context, String strKey, long lValue)
    {
        getPrefs(context).edit().putLong(strKey, lValue).commit();
    }

    /**
     * The key strings are the names stored on the device; renaming one makes previously saved
     * values unreachable, and its getter then returns the field's current value instead.
     */
    public static String SP_FIRST_LAUNCH = "sp_first_launch";

    /**
     * Returns the stored flag, or bFirstLaunch when the key is absent.
     */
    public boolean getFirstLaunch()
    {
        return prefs.getBoolean(SP_FIRST_LAUNCH, bFirstLaunch);
    }

    /**
     * Writes storage first and then the field; every setter below follows this order, so a failure
     * inside the put helper leaves the cached field untouched.
     */
    public void setFirstLaunch(boolean bValue)
    {
        putBoolean(appContext, SP_FIRST_LAUNCH, bValue);
        bFirstLaunch = bValue;
    }

    public static String SP_BUY_REMOVE_AD = "sp_buy_remove_ad";

    public boolean getBuyRemoveAd()
    {
        return prefs.getBoolean(SP_BUY_REMOVE_AD, bBuyRemoveAd);
    }

    public void setBuyRemoveAd(boolean bValue)
    {
        putBoolean(appContext, SP_BUY_REMOVE_AD, bValue);
        bBuyRemoveAd = bValue;
    }

    public static String SP_ACCOUNT_NAME = "sp_account_name";

    /**
     * Returns the stored name, or the cached accountName, initially an empty string, when nothing
     * was saved.
     */
    public String getAccountName()
    {
        return prefs.getString(SP_ACCOUNT_NAME, accountName);
    }

    public void setAccountName(String strValue)
    {
        putString(appContext, SP_ACCOUNT_NAME, strValue);
        accountName = strValue;
    }

    public static String SP_ASK_RATE = "sp_ask_rate";

    public boolean getAskRate()
    {
        return prefs.getBoolean(SP_ASK_RATE, bAskRate);
    }

    public void setAskRate(boolean bValue)
    {
        putBoolean(appContext, SP_ASK_RATE, bValue);
        bAskRate = bValue;
    }

    public static String SP_EXIT = "sp_exit";

    public boolean getExit()
    {
        return prefs.getBoolean(SP_EXIT, bExit);
    }

    public void setExit(boolean bValue)
    {
        putBoolean(appContext, SP_EXIT, bValue);
        bExit = bValue;
    }

    public static String SP_INDICATOR = "sp_indicator";

    public boolean getIndicator()
    {
        return prefs.getBoolean(SP_INDICATOR, bIndicator);
    }

    public void setIndicator(boolean bValue)
    {
        putBoolean(appContext, SP_INDICATOR, bValue);
        bIndicator = bValue;
    }

    public static String SP_AUTO_START = "sp_auto_start";

    public boolean getAutoStart()
    {
        return prefs.getBoolean(SP_AUTO_START, bAutoStart);
    }

    public void setAutoStart(boolean bValue)
    {
        putBoolean(appContext, SP_AUTO_START, bValue);
        bAutoStart = bValue;
    }

    public static String SP_NOTIFICATION_PRIORITY_NUM = "sp_notification_priority_num";

    /**
     * The stored int is returned as is, with no range check; callers receive whatever value was
     * last saved.
     */
    public int getNotificationPriorityNum()
    {
        return prefs.getInt(SP_NOTIFICATION_PRIORITY_NUM,
            notificationPriorityNum);
    }

    public void setNotificationPriorityNum(int value)
    {
        putInt(appContext, SP_NOTIFICATION_PRIORITY_NUM, value);
        notificationPriorityNum = value;
    }

    public static String SP_LAST_VIEW_PAGE_NUM = "sp_last_view_page_num";

    public int getLastViewPageNum()
    {
        return prefs.getInt(SP_LAST_VIEW_PAGE_NUM, lastViewPageNum);
    }

    public void setLastViewPageNum(int value)
    {
        putInt(appContext, SP_LAST_VIEW_PAGE_NUM, value);
        lastViewPageNum = value;
    }

    public static String SP_TRAFFIC_SUMMARY_QUERY_RANGE = "sp_traffic_summary_query_range";

    public String getTrafficSummaryQueryRange()
    {
        return prefs.getString(SP_TRAFFIC_SUMMARY_QUERY_RANGE,
            trafficSummaryQueryRange);
    }

    public void setTrafficSummaryQueryRange(String strValue)
    {
        putString(appContext, SP_TRAFFIC_SUMMARY_QUERY_RANGE, strValue);
        trafficSummaryQueryRange = strValue;
    }

    public static String SP_PERIOD_START_DAY_NUM = "sp_period_start_day_num";

    /**
     * No clamping is applied; the initial fallback is 1.
     */
    public int getPeriodStartDayNum()
    {
        return prefs.getInt(SP_PERIOD_START_DAY_NUM,
            periodStartDayNum);
    }

    public void setPeriodStartDayNum(int value)
    {
        putInt(appContext, SP_PERIOD_START_DAY_NUM, value);
        periodStartDayNum = value;
    }

    public static String SP_MOBILE_SUBSCRIBER_ID_LIST = "sp_mobile_subscriber_id_list";

    /**
     * Stored and returned as a single string; this class does not split or parse it.
     */
    public String getMobileSubscriberIdList()
    {
        return prefs.getString(SP_MOBILE_SUBSCRIBER_ID_LIST,
            mobileSubscriberIdList);
    }

    public void setMobileSubscriberIdList(String value)
    {
        putString(appContext, SP_MOBILE_SUBSCRIBER_ID_LIST,
            value);
        mobileSubscriberIdList = value;
    }

    public static String SP_MOBILE_QUOTA_MEGA_BYTE_NUM = "sp_mobile_quota_mega_byte_num";
    /**
     * Key for the signal module flag, read by getModuleSignal further down.
     */
    public static String SP_MODULE_SIGNAL = "sp_module_signal";
    public static String SP_BUY_FULL_APP = "sp_buy_full_app";

    public boolean getBuyFullApp()
    {
        return prefs.getBoolean(SP_BUY_FULL_APP, bBuyFullApp);
    }

    public void setBuyFullApp(boolean bValue)
    {
        putBoolean(appContext, SP_BUY_FULL_APP, bValue);
        bBuyFullApp = bValue;
    }

    public static String SP_SHOW_STORE_ICON = "sp_show_store_icon";

    public boolean getShowStoreIcon()
    {
        return prefs.getBoolean(SP_SHOW_STORE_ICON, bShowStoreIcon);
    }

    public void setShowStoreIcon(boolean bValue)
    {
        putBoolean(appContext, SP_SHOW_STORE_ICON, bValue);
        bShowStoreIcon = bValue;
    }

    public static String SP_PREFER_SUBSCRIBER_ID = "sp_prefer_subscriber_id";

    /**
     * Falls back to the cached preferSubscriberID, initially empty.
     */
    public String getPreferSubscriberID()
    {
        return prefs.getString(SP_PREFER_SUBSCRIBER_ID, preferSubscriberID);
    }

    public void setPreferSubscriberID(String value)
    {
        putString(appContext, SP_PREFER_SUBSCRIBER_ID, value);
        preferSubscriberID = value;
    }

    public static String SP_SIGNAL_SHOW_ONLY_REGISTERED = "sp_signal_show_only_registered";

    public boolean getSignalShowOnlyRegistered()
    {
        return prefs.getBoolean(SP_SIGNAL_SHOW_ONLY_REGISTERED, bSignalShowOnlyRegistered);
    }

    public void setSignalShowOnlyRegistered(boolean bValue)
    {
        putBoolean(appContext, SP_SIGNAL_SHOW_ONLY_REGISTERED, bValue);
        bSignalShowOnlyRegistered = bValue;
    }

    /**
     * Key for the long timestamp read and written by the last pair of methods in this class.
     */
    public static String SP_LAST_TIME_OPEN_STORE_TIME_NUM = "sp_last_time_open_store_time_num";
    public static String SP_DISTRIBUTION_CALL_CHART_INDEX = "sp_distribution_call_chart_index";

    public int getDistributionCallChartIndex()
    {
        // Falls back to the cached distributionCallChartIndex, initially 1.
        return prefs.getInt(SP_DISTRIBUTION_CALL_CHART_INDEX,
            distributionCallChartIndex);
    }

    public void setDistributionCallChartIndex(int value)
    {
        putInt(appContext, SP_DISTRIBUTION_CALL_CHART_INDEX, value);
        distributionCallChartIndex = value;
    }

    public static String SP_CALL_CHART_TYPE_INDEX = "sp_call_chart_type_index";

    public int getCallChartTypeIndex()
    {
        return prefs.getInt(SP_CALL_CHART_TYPE_INDEX,
            callChartTypeIndex);
    }

    public void setCallChartTypeIndex(int value)
    {
        putInt(appContext, SP_CALL_CHART_TYPE_INDEX, value);
        callChartTypeIndex = value;
    }

    public static String SP_CALL_QUERY_RANGE_INDEX = "sp_call_query_range_index";

    public int getCallQueryRangeIndex()
    {
        return prefs.getInt(SP_CALL_QUERY_RANGE_INDEX,
            callQueryRangeIndex);
    }

    public void setCallQueryRangeIndex(int value)
    {
        putInt(appContext, SP_CALL_QUERY_RANGE_INDEX, value);
        callQueryRangeIndex = value;
    }

    public static String SP_CALL_LOG_FILTER_INDEX = "sp_call_log_filter_index";

    public int getCallLogFilterIndex()
    {
        return prefs.getInt(SP_CALL_LOG_FILTER_INDEX,
            callLogFilterIndex);
    }

    public void setCallLogFilterIndex(int value)
    {
        putInt(appContext, SP_CALL_LOG_FILTER_INDEX, value);
        callLogFilterIndex = value;
    }

    public boolean getModuleSignal()
    {
        // Uses SP_MODULE_SIGNAL, declared earlier alongside the quota and full-app keys.
        return prefs.getBoolean(SP_MODULE_SIGNAL, bModuleSignal);
    }

    public void setModuleSignal(boolean bValue)
    {
        putBoolean(appContext, SP_MODULE_SIGNAL, bValue);
        bModuleSignal = bValue;
    }

    public static String SP_MODULE_SIM_CARD = "sp_module_sim_card";

    public boolean getModuleSimCard()
    {
        return prefs.getBoolean(SP_MODULE_SIM_CARD, bModuleSimCard);
    }

    public void setModuleSimCard(boolean bValue)
    {
        putBoolean(appContext, SP_MODULE_SIM_CARD, bValue);
        bModuleSimCard = bValue;
    }

    public static String SP_MODULE_CALL_LOG = "sp_module_call_log";

    public boolean getModuleCallLog()
    {
        return prefs.getBoolean(SP_MODULE_CALL_LOG, bModuleCallLog);
    }

    public void setModuleCallLog(boolean bValue)
    {
        putBoolean(appContext, SP_MODULE_CALL_LOG, bValue);
        bModuleCallLog = bValue;
    }

    public static String SP_MODULE_CALL_ANALYSIS = "sp_module_call_analysis";

    public boolean getModuleCallAnalysis()
    {
        return prefs.getBoolean(SP_MODULE_CALL_ANALYSIS, bModuleCallAnalysis);
    }

    public void setModuleCallAnalysis(boolean bValue)
    {
        putBoolean(appContext, SP_MODULE_CALL_ANALYSIS, bValue);
        bModuleCallAnalysis = bValue;
    }

    public static String SP_MODULE_INFO = "sp_module_info";

    public boolean getModuleInfo()
    {
        return prefs.getBoolean(SP_MODULE_INFO, bModuleInfo);
    }

    public void setModuleInfo(boolean bValue)
    {
        putBoolean(appContext, SP_MODULE_INFO, bValue);
        bModuleInfo = bValue;
    }

    public static String SP_CALL_LOG_CHART_DISTRIBUTION_MODE_INDEX = "sp_call_log_chart_distribution_mode_index";

    public int getCallLogChartDistributionModeIndex()
    {
        return prefs.getInt(SP_CALL_LOG_CHART_DISTRIBUTION_MODE_INDEX,
            callLogChartDistributionModeIndex);
    }

    public void setCallLogChartDistributionModeIndex(int value)
    {
        putInt(appContext, SP_CALL_LOG_CHART_DISTRIBUTION_MODE_INDEX,
            value);
        callLogChartDistributionModeIndex = value;
    }

    public static String SP_MODULE_CONTACT = "sp_module_contact";

    public boolean getModuleContact()
    {
        // Unlike the other module flags, this one defaults to false when no value is stored.
        return prefs.getBoolean(SP_MODULE_CONTACT, bModuleContact);
    }

    public void setModuleContact(boolean bValue)
    {
        putBoolean(appContext, SP_MODULE_CONTACT, bValue);
        bModuleContact = bValue;
    }

    public static String SP_APP_INTRO_SHOWED = "sp_app_intro_showed";

    public boolean getAppIntroShowed()
    {
        // Defaults to false until setAppIntroShowed stores a value.
        return prefs.getBoolean(SP_APP_INTRO_SHOWED, bAppIntroShowed);
    }

    public void setAppIntroShowed(boolean bValue)
    {
        putBoolean(appContext, SP_APP_INTRO_SHOWED, bValue);
        bAppIntroShowed = bValue;
    }

    public static String SP_DAY_PIE_CHART_INDEX = "sp_day_pie_chart_index";

    public static String SP_MODULE_STORAGE = "sp_module_storage";

    public boolean getModuleStorage()
    {
        return prefs.getBoolean(SP_MODULE_STORAGE, bModuleStorage);
    }

    public void setModuleStorage(boolean bValue)
    {
        putBoolean(appContext, SP_MODULE_STORAGE, bValue);
        bModuleStorage = bValue;
    }

    /**
     * Read with getLong, so the key must only ever be written through putLong; the fallback starts
     * at 0.
     */
    public long getLastTimeOpenStoreTimeNum()
    {
        return prefs.getLong(SP_LAST_TIME_OPEN_STORE_TIME_NUM,
            lastTimeOpenStoreTimeNum);
    }

    public void setLastTimeOpenStoreTimeNum(long value)
    {
        // The long is stored exactly as passed; no conversion is applied.
        putLong(appContext, SP_LAST_TIME_OPEN_STORE_TIME_NUM, value);
        lastTimeOpenStoreTimeNum = value;
    }
}

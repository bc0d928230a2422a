package info.selmevia.phonemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.ads.consent.ConsentStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Calendar;

/**
 * Settings, About, Store, ads and consent, and purchase verification.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * A remove_ad purchase in state 0 with token "t"; verifyPurchaseAcceptsOnlyDataSignedByTheKey
     * changes that token to alter the signed bytes.
     */
    static final String PURCHASE = "{\"productId\":\"remove_ad\",\"purchaseState\":0,\"purchaseToken\":\"t\"}";

    private Application app;

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        // Searches from the decor view, so any view in the activity's window can be found.
        return text(activity.getWindow().getDecorView(), id);
    }

    @Before
    public void setUp() throws Exception {
        AppStart.resetAppState();
        PrefsUtil.bAskRate = false;
        AppStart.registerBillingStandIn();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns whatever activity AppStart.start builds from an explicit intent for the class.
     */
    private Activity start(Class<? extends Activity> activityClass) throws Exception {
        return AppStart.start(new Intent(app, activityClass));
    }

    /** pref_main's preferences plus related apps; RESULT_OK only after a change. */
    @Test
    public void settingsShowPreferencesAndRelatedAppsAndReportAChange() throws Exception {
        // The first opening stores pref_main's defaults, which already counts as a change.
        start(AppPreferenceActivity.class).finish();
        // The second opening changes nothing, so finishing it must report RESULT_CANCELED.
        Activity unchanged = start(AppPreferenceActivity.class);
        unchanged.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());

        Activity settings = start(AppPreferenceActivity.class);
        PreferenceFragment page = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        CheckBoxPreference registeredOnly =
                (CheckBoxPreference) page.findPreference(PrefsUtil.SP_SIGNAL_SHOW_ONLY_REGISTERED);
        assertTrue(registeredOnly.isChecked());
        // A related-app preference keyed by its package name carries its display title.
        assertEquals("Auto Task", page.findPreference("info.selmevia.autotask").getTitle());

        ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        for (int i = 0; i != list.getAdapter().getCount(); i++) {
            // The adapter item is matched by identity with the checkbox preference; clicking that
            // row toggles it from checked to unchecked.
            if (list.getAdapter().getItem(i) == registeredOnly) {
                list.performItemClick(null, i, i);
            }
        }
        assertFalse(PrefsUtil.getPrefs(app).getBoolean(PrefsUtil.SP_SIGNAL_SHOW_ONLY_REGISTERED, true));
        // Both the stored preference and the static flag in PrefsUtil must reflect the toggle.
        assertFalse(PrefsUtil.bSignalShowOnlyRegistered);
        settings.finish();
        // This time a preference changed, so finishing reports RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    /** Version name, licences popup from assets/license.txt, privacy link, copyright year. */
    @Test
    public void aboutShowsVersionLicencesPrivacyLinkAndCopyright() throws Exception {
        Activity about = start(AboutActivity.class);
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertFalse(versionName.isEmpty());
        assertEquals(versionName, text(about, R.id.tvVersionName));
        assertTrue(text(about, R.id.tvBy).contains("" + Calendar.getInstance().get(Calendar.YEAR)));

        about.findViewById(R.id.tvLicense).performClick();
        AlertDialog licences = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.component_license), shadowOf(licences).getTitle());
        // The dialog's view is a ScrollView whose first child is the TextView holding the licence
        // text.
        TextView body = (TextView) ((ScrollView) shadowOf(licences).getView()).getChildAt(0);
        InputStream in = app.getAssets().open("license.txt");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            expected.write(b);
        }
        // Guards against an empty asset making the equality below pass trivially.
        assertTrue(expected.size() > 0);
        // ByteArrayOutputStream.toString decodes with the platform default charset.
        assertEquals(expected.toString(), body.getText().toString());

        about.findViewById(R.id.tvPrivacyPolicy).performClick();
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(app.getString(R.string.privacy_policy_url), link.getDataString());
    }

    /** The store binds billing, lists its products, and Buy asks billing for the purchase. */
    @Test
    public void storeListsProductsAndBuyStartsThePurchase() throws Exception {
        // The title ends in a parenthesized suffix, which the row below is expected not to show.
        BillingServiceStandIn.addProduct(UpgradeActivity.sku_remove_ad, "Remove ads (Phone Manager)", "No more ads", "USD 1.00");
        Activity store = start(UpgradeActivity.class);
        ListView products = (ListView) store.findViewById(R.id.lvProduct);
        assertEquals(1, products.getAdapter().getCount());
        View row = products.getAdapter().getView(0, null, products);
        // Only "Remove ads" remains after trim, so the parenthesized part of the title is dropped.
        assertEquals("Remove ads", text(row, R.id.tvName).trim());
        assertEquals("No more ads", text(row, R.id.tvDescription));
        Button buy = (Button) row.findViewById(R.id.btnBuy);
        assertEquals("USD 1.00", buy.getText().toString());
        assertTrue(buy.isEnabled());

        buy.performClick();
        assertEquals(app.getString(R.string.cannot_process_request), ShadowToast.getTextOfLatestToast());
    }

    /** With no products offered the store says so. */
    @Test
    public void storeWithoutProductsSaysSo() throws Exception {
        Activity store = start(UpgradeActivity.class);
        assertEquals(0, ((ListView) store.findViewById(R.id.lvProduct)).getAdapter().getCount());
        // The empty view carries the no-product message when billing returns no details.
        assertEquals(app.getString(R.string.no_iab_product), text(store, R.id.emptyView));
    }

    /** Owned or returned purchases without a verified signature are not accepted. */
    @Test
    public void storeAcceptsNoPurchaseWithoutAVerifiedSignature() throws Exception {
        BillingServiceStandIn.addProduct(UpgradeActivity.sku_remove_ad, "Remove ads", "No more ads", "USD 1.00");
        // One owned purchase with an empty signature and one with a signature that fails
        // verification; neither may count as bought.
        BillingServiceStandIn.addPurchase(UpgradeActivity.sku_remove_ad, PURCHASE, "");
        BillingServiceStandIn.addPurchase(UpgradeActivity.sku_remove_ad, PURCHASE, "c2lnbmF0dXJl");
        Activity store = start(UpgradeActivity.class);
        ListView products = (ListView) store.findViewById(R.id.lvProduct);
        // Buy stays enabled, so neither purchase was taken as owned.
        assertTrue(products.getAdapter().getView(0, null, products).findViewById(R.id.btnBuy).isEnabled());
        assertFalse(PrefsUtil.bBuyRemoveAd);

        // Mimics a purchase-flow result with code 0, the purchase data and an unverifiable
        // signature.
        Intent answer = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        shadowOf(store).callOnActivityResult(UpgradeActivity.REQUEST_IAB, Activity.RESULT_OK, answer);
        assertEquals(app.getString(R.string.data_signature_verification_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(PrefsUtil.bBuyRemoveAd);
        // The stored flag stays false, not only the static one.
        assertFalse(PrefsUtil.getPrefs(app).getBoolean(PrefsUtil.SP_BUY_REMOVE_AD, false));
    }

    /** MainActivity's parent re-checks purchases at start and drops an unverified one. */
    @Test
    public void mainActivityRechecksPurchasesAtStart() throws Exception {
        // Starts with the stored preference claiming the ad removal is bought.
        PrefsUtil.getPrefs(app).edit().putBoolean(PrefsUtil.SP_BUY_REMOVE_AD, true).commit();
        BillingServiceStandIn.addPurchase(UpgradeActivity.sku_remove_ad, PURCHASE, "c2lnbmF0dXJl");
        start(MainActivity.class);
        assertFalse(PrefsUtil.bBuyRemoveAd);
        assertFalse(PrefsUtil.getPrefs(app).getBoolean(PrefsUtil.SP_BUY_REMOVE_AD, true));
    }

    /** The consent update runs; with no loaded ad the module button opens the module dialog. */
    @Test
    public void consentUpdateRunsAndModuleButtonOpensModulesWithoutALoadedAd() throws Exception {
        // Reset first so that the check below shows the consent update ran during start.
        MainActivity.consentStatus = null;
        Activity main = start(MainActivity.class);
        assertEquals(ConsentStatus.UNKNOWN, MainActivity.consentStatus);
        // No dialog is open right after start.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        main.findViewById(R.id.btnModule).performClick();
        // With no ad loaded, the button goes straight to the modules dialog.
        assertEquals(app.getString(R.string.modules), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** Rule: verifyPurchase accepts only data signed by the given key; no app key exists. */
    @Test
    public void verifyPurchaseAcceptsOnlyDataSignedByTheKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // The public key is passed in X.509 encoding, as Base64 without line breaks.
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        // SHA1withRSA over the purchase's UTF-8 bytes is the signature that verifyPurchase is
        // expected to check.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(PURCHASE.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Util.verifyPurchase(key, PURCHASE, signature));
        // Changing one byte of the data breaks the signature.
        assertFalse(Util.verifyPurchase(key, PURCHASE.replace("\"t\"", "\"u\""), signature));
        assertFalse(Util.verifyPurchase(key, PURCHASE, ""));
        assertFalse(Util.verifyPurchase(key, PURCHASE, "c2lnbmF0dXJl"));
        // The app's own key rejects a signature made with this test key.
        assertFalse(Util.verifyPurchase(UpgradeActivity.getPublicKey(), PURCHASE, signature));
    }
}

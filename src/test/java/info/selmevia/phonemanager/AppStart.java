package info.selmevia.phonemanager;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app under Robolectric as Android would, through the manifest's launcher
 * intent, follows the activity that it starts in turn, and writes a picture of the front window
 * to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Puts back the app's static state, which outlives each test's application in this JVM: the
     * settings PrefsUtil caches with their declared defaults, the service's and MainActivity's
     * statics, the billing stand-in's products and the test subscriber ids.
     */
    static void resetAppState() {
        ReflectionHelpers.setStaticField(PrefsUtil.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(BGService.class, "notificationManager", null);
        PrefsUtil.bAppIntroShowed = false;
        PrefsUtil.bAskRate = true;
        PrefsUtil.bExit = false;
        PrefsUtil.bBuyFullApp = false;
        PrefsUtil.bBuyRemoveAd = false;
        PrefsUtil.bSignalShowOnlyRegistered = true;
        PrefsUtil.lastViewPageNum = 0;
        PrefsUtil.lastTimeOpenStoreTimeNum = 0;
        PrefsUtil.preferSubscriberID = "";
        PrefsUtil.callLogFilterIndex = 0;
        PrefsUtil.bModuleSignal = PrefsUtil.bModuleSimCard = PrefsUtil.bModuleStorage = true;
        PrefsUtil.bModuleCallLog = PrefsUtil.bModuleCallAnalysis = PrefsUtil.bModuleInfo = true;
        PrefsUtil.bModuleContact = false;
        BGService.ctx = null;
        BGService.service = null;
        BGService.bServiceRunning = false;
        BGService.networkType = BGService.networkSubType = BGService.networkName = BGService.ipAddress = "";
        MainActivity.activity = null;
        MainActivity.consentStatus = ConsentStatus.UNKNOWN;
        SimFragment.bCanSetMainCard = false;
        BillingServiceStandIn.clear();
        SubscriberIdShadow.subscriberIds.clear();
    }

    /** Lets the billing bind intent of the store screen and MainActivity reach the stand-in. */
    static void registerBillingStandIn() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()),
                new BillingServiceStandIn().onBind(bind));
    }

    /** Starts the activity that the intent names, as Android would, and shows it. */
    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Launches the app and follows the activities it starts; returns the front one. */
    static Activity launch() throws ClassNotFoundException {
        registerBillingStandIn();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity front = start(intent);
        Intent next;
        while ((next = shadowOf(front).getNextStartedActivity()) != null && next.getComponent() != null) {
            front = start(next);
        }
        return front;
    }

    @Test
    public void start() throws Exception {
        Activity front = launch();
        View window = front.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(front);
        System.out.println("Front window " + front.getClass().getSimpleName() + " written to " + file);
    }
}

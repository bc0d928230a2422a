package info.selmevia.phonemanager;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Test input: Robolectric's telephony shadow with the per-subscription subscriber id that
 * MainActivity.getSubscriberIDArray reads through the hidden getSubscriberId(int).
 * Use with @Config(shadows = SubscriberIdShadow.class).
 */
@Implements(TelephonyManager.class)
public class SubscriberIdShadow extends ShadowTelephonyManager {
    static final Map<Integer, String> subscriberIds = new HashMap<>();

    @Implementation
    protected String getSubscriberId(int subscriptionId) {
        return subscriberIds.get(subscriptionId);
    }
}

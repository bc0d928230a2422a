package info.selmevia.phonemanager;

/**
 * One SIM subscription as MainActivity.getSubscriberIDArray fills it. The strings start empty;
 * slotIndex is 0-based and simState keeps 0 (SIM_STATE_UNKNOWN) where it cannot be read.
 */
public class SubscriberInfo {

    public String subscriberId = "";
    public String carrierName = "";
    public String displayName = "";
    public String countryIso = "";
    public String iccId = "";

    public int slotIndex = 0;
    public int mcc = 0;
    public int mnc = 0;
    public int dataRoaming = 0;
    public int simState = 0;

    public SubscriberInfo() {
    }
}

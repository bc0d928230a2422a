/*
 * One call-log entry: id, name, number, photo references, duration, date, value, type and
 * subscription.
 */
package info.selmevia.phonemanager;

public class CalllogData {
    
    public String id = "";
    public String name = "";
    public long duration = 0;
    public String date = "";
    public String value = "";
    public String number = "";
    public String photoUri = "";
    public String photoId = "";
    /**
     * Both default to -1 until a type and subscription are filled in.
     */
    public int type = -1;
    public long subscriptionId = -1;
    
    public CalllogData() {
    }
}

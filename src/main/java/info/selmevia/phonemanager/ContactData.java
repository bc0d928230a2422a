/*
 * Holds one phone number's calls as grouped by ContactFragment: fields from its first call, summed
 * durations, and a copy of each call.
 */
package info.selmevia.phonemanager;

import java.util.ArrayList;

public class ContactData {
    public String id = "";
    public String name = "";
    public long acculumlateDuration = 0;
    public String date = "";
    public String value = "";
    public String number = "";
    public String photoUri = "";
    public String photoId = "";
    public int type = -1;
    public long subscriptionId = -1;

    public ArrayList<CalllogData> calllogDataList;

    public ContactData() {
        calllogDataList = new ArrayList<>();
    }
}

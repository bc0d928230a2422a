/*
 * One info list row: a header when bContent is false, otherwise a name and value.
 */
package info.selmevia.phonemanager;

public class InfoData {
    public String name = "";
    public String value = "";
    public boolean bContent = true; // false - header
    public boolean bShowPercentage = false;
    public int percentage = 0;
}

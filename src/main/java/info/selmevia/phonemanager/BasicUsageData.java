/*
 * Holds one app's usage record: time range, names, label, category, summary, system-app flag and
 * last use.
 */
package info.selmevia.phonemanager;

public class BasicUsageData {
    
    long startTime = 0;
	long endTime = 0;
    String packageName = "";
    String appName = "";
    String label = "";
    String category = "";
    String summary = "";
    boolean isSystemApp = false;
	long lastUsed = -999;
}

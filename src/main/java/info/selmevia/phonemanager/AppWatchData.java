/*
 * Mutable holder for a package's label, target SDK, requested permissions with their flags,
 * activities and services; the two length counters start at zero and are set separately from the
 * arrays.
 */
package info.selmevia.phonemanager;

import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;

public class AppWatchData {
  
  String label = "";
  public AppWatchData() {
  }
  
  public int targetSdkVersion = 0;
  public int[] requestedPermissionsFlags = null;
  public String[] requestedPermissions = null;

  public ActivityInfo[] activities = null;
  public ServiceInfo[] services = null;

  public int activityLength = 0;
  public int serviceLength = 0;
}

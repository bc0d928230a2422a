/*
 * Mutable holder for one app's icon, package name, label and uid; the uid starts at -999 and the
 * strings start empty.
 */
package info.selmevia.phonemanager;

import android.graphics.drawable.Drawable;

public class AppBasicInfo {
  
  public AppBasicInfo() {
  }
  
  public Drawable drawable = null;
  public String pkname = "";
  public String appname = "";
  public int uid = -999;
  public String secondPartPkname = "";
  public String downLevelPkname = "";
  
}

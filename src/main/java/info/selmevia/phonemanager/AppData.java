/*
 * Mutable record of an app's uid, names, pid, and current and previous download and upload byte
 * counts; the uid defaults to -1.
 */
package info.selmevia.phonemanager;

public class AppData {
  
  public AppData() {
  }
  
  public int uid = -1;
  public String appName = "";
  public String name;
  public String packageName = "";
  public long currentDownloadByte;
  public long currentUploadByte;
  public long prevDownloadByte;
  public long prevUploadByte;
  public long pid;
  
}

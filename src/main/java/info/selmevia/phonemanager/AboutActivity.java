package info.selmevia.phonemanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class AboutActivity extends AppCompatActivity {
  
  private Context context = this;
  
  private TextView versionNameView = null;
  private String versionName = "";
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Util.setTheme(context, this);
    // Runs before initViews so that versionName already holds the package's version when the view
    // is filled.
    loadVersionName();
    
    initViews();
    setupActionBar();
  }
  
  private TextView licenseView = null;
  private TextView privacyPolicyView = null;
  private TextView copyrightView = null;
  
  private void initViews() {
    
    setContentView(R.layout.activity_about);
    
    this.versionNameView = (TextView) this.findViewById(R.id.tvVersionName);
    this.licenseView = (TextView) this.findViewById(R.id.tvLicense);
    this.privacyPolicyView = (TextView) this.findViewById(R.id.tvPrivacyPolicy);
    this.copyrightView = (TextView) this.findViewById(R.id.tvBy);
    
    final Calendar c = Calendar.getInstance();
    int year = c.get(Calendar.YEAR);
    copyrightView.setText(getString(R.string.copyright_notice, year));
    
    versionNameView.setText(this.versionName);
    
    // If the asset cannot be read, the popup still gets an empty string rather than null.
    String licenseText = readLicenseText();
    Util.UnderlineNumberTextView(licenseView);
    Util.setPopupMessage(licenseView,
        context.getString(R.string.component_license),
        licenseText, context,
        13);

    Util.setUnderlineLink(privacyPolicyView, getString(R.string.privacy_policy_url), context);
    
  }
  
  private String readLicenseText() {
    
    // Stays empty if the asset cannot be opened or its first byte cannot be read, since both of
    // those errors jump to the outer catch.
    String result = "";
    
    try {
      InputStream is = context.getAssets().open("license.txt");
      
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      int data = is.read();
      // An error partway through the loop is caught here, so the bytes read so far are still
      // returned as partial text.
      try {
        while (data != -1) {
          outputStream.write(data);
          data = is.read();
        }
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      
      // Decodes the collected bytes with the platform default charset.
      result = outputStream.toString();
    } catch (IOException e1) {
      e1.printStackTrace();
    }
    
    return result;
  }
  
  private void loadVersionName() {
    
    try {
      PackageManager manager = this.getPackageManager();
      PackageInfo info = manager.getPackageInfo(
          this.getPackageName(), 0);
      this.versionName = info.versionName;
    } catch (Exception e) {
      e.printStackTrace();
      this.versionName = "";
    }
  }
  
  private void setupActionBar() {
    
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    setTitle(context.getString(R.string.about));
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    
    switch (id) {
      case android.R.id.home:
        finish();
        return true;
    }
    
    return super.onOptionsItemSelected(item);
  }
  
}

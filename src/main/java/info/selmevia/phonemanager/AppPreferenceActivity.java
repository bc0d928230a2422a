/*
 * Hosts the settings screen and reports to its caller whether any preference changed. onCreate
 * stores the activity in the static appContext, registers a listener that sets settingsChanged,
 * and commits a PreferenceMainFragment. The fragment reads appContext, so that assignment must
 * happen before the fragment is created. The fragment loads pref_main, then appends a category of
 * related apps built from three parallel string arrays, and registers its own listener that
 * reloads PrefsUtil on every change. onPause reloads PrefsUtil as well. finish turns
 * settingsChanged into RESULT_OK or RESULT_CANCELED.
 */
package info.selmevia.phonemanager;

import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class AppPreferenceActivity extends AppCompatActivity
{
  private boolean settingsChanged = false;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Must be set before the fragment below is created, because the fragment's onCreate and its
    // listeners read this static field.
    appContext = this;
    Util.setTheme(appContext, this);
    
    setContentView(R.layout.activity_pref);
    
    initPrefs();
    
    setupActionBar();
    
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    PreferenceMainFragment mPrefsFragment = new PreferenceMainFragment();
    mPrefsFragment.parent = this;
    
    transaction.replace(R.id.content, mPrefsFragment);
    
    // Unlike commit(), this does not throw if the activity state has already been saved; in that
    // case the transaction may be lost.
    transaction.commitAllowingStateLoss();
    
  }
  
  private SharedPreferences prefs;
  /**
   * Kept in a field because SharedPreferences holds registered listeners only weakly; a local
   * listener could be garbage-collected and stop firing.
   */
  private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
  
  private void initPrefs()
  {
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
        {
          // Remember the change so finish() reports RESULT_OK
          settingsChanged = true;
        }
    };
    prefs.registerOnSharedPreferenceChangeListener(prefsListener);
  }
  
  
  private void setupActionBar()
  {
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      setTitle(appContext.getString(R.string.action_settings));
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();

    switch (id) {
      case android.R.id.home:
        finish();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }
  
  /**
   * Shows the main preferences and links to related apps.
   */
  public static class PreferenceMainFragment extends PreferenceFragment
  {
    
    public AppPreferenceActivity parent = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      
      super.onCreate(savedInstanceState);

      try {
        // Without the shared context the fragment cannot build anything, so it closes its host
        // activity and returns before adding any preferences.
        if (appContext == null)
        {
          if (this.getActivity() != null) {
            this.getActivity().finish();
          }
          return;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      
      
      // With readAgain false, the XML defaults are written only on the first run, so later runs
      // never overwrite values the user has chosen.
      PreferenceManager.setDefaultValues(PreferenceMainFragment.this.getActivity(), R.xml.pref_main, false);
      addPreferencesFromResource(R.xml.pref_main);
      
      doNothing();
      
      addOtherFunctions();
      
      registerPrefsListener();
      
    }
    
    private void registerPrefsListener()
    {
      if (appContext != null) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        
        prefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
          
          @Override
          public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
          {
            // Any key change reloads every cached setting in PrefsUtil, so other code sees the new
            // values at once.
            PrefsUtil.getDefault(appContext).reloadAll();
          }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefsChangeListener);  
      }

    }
    
    private void doNothing()
    {
    }
    
    private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener;
    private SharedPreferences prefs = null;

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen
                                                 preferenceScreen, Preference preference) {
      String key = preference.getKey();

      return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void addOtherFunctions()
    {
      // The three arrays are read in parallel by index, so the name and description arrays must be
      // at least as long as the package array, or the loop will throw
      // ArrayIndexOutOfBoundsException.
      final String[] descArray = appContext.getResources().getStringArray(R.array.otherFunctionDescArray);
      String[] nameArray = appContext.getResources().getStringArray(R.array.otherFunctionNameArray);
      String[] pkgArray = appContext.getResources().getStringArray(R.array.otherFunctionPackageArray);
      
      PreferenceCategory otherCategory = new PreferenceCategory(appContext);
      otherCategory.setTitle(appContext.getString(R.string.related_function));
      this.getPreferenceScreen().addPreference(otherCategory);
      
      String currentPkName = appContext.getPackageName();
      
      // For example, with packages [this app, A, B], the current app is skipped and two entries
      // are added, using names and descriptions at indexes 1 and 2.
      for (int i = 0; i != pkgArray.length; ++i)
      {
        final String otherPackage = pkgArray[i];
        if (otherPackage.equals(currentPkName)) {
          continue;
        }
        // This one package is left out of the list whenever PrefsUtil reports a Japanese locale.
        if (PrefsUtil.bJapaneseLocale && otherPackage.equals("info.selmevia.autotask")) {
          continue;
        }

        Preference otherAppPreference = new Preference(appContext);
        // The package name doubles as the preference key, which also keeps keys distinct when the
        // packages are distinct.
        otherAppPreference.setKey(otherPackage);
        otherAppPreference.setTitle(nameArray[i]);
        otherAppPreference.setSummary(descArray[i]);
        otherAppPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
          @Override
          public boolean onPreferenceClick(Preference preference)
          {
            Uri marketUri = Uri.parse("market://details?id=" + otherPackage);
            Intent backToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
            // A market URI is tried first; if no installed app handles it, the store's web page
            // for the same package is opened instead.
            try
            {
              startActivity(backToMarket);
            }
            catch (ActivityNotFoundException e)
            {
              String market_link = "https://play.google.com/store/apps/details?id=" + otherPackage;
              Intent intentMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(market_link));
              startActivity(intentMarket);
            }
            // Returning false leaves the click unconsumed, so the default preference click
            // handling still runs.
            return false;
          }
        });
        
        otherCategory.addPreference(otherAppPreference);
      }
      
    }
    
  }
  
  private static Context appContext;
  
  @Override
  protected void onPause()
  {
    super.onPause();

    // Reloads PrefsUtil again on leaving the screen, so cached settings are current even if no
    // change listener fired.
    PrefsUtil.getDefault(appContext).reloadAll();

  } 
  
  
  @Override
  public void finish()
  {
    // Every exit through finish(), including the up button above, reports OK only if the
    // activity's listener saw at least one preference change.
    if (settingsChanged)
    {
      setResult(RESULT_OK);
    }
    else
    {
      setResult(RESULT_CANCELED);
    }
    super.finish();
  }

}

/*
 * Shows a one-slide onboarding screen, then hands off to MainActivity. onCreate builds the slide,
 * and once PrefsUtil says the intro was shown it finishes and starts MainActivity at once. Done
 * stores that flag first, while Skip starts MainActivity without storing it.
 */
package info.selmevia.phonemanager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.view.WindowManager;

import com.github.paolorotolo.appintro.AppIntro2;

public class IntroActivity extends AppIntro2 {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getString(R.string.app_name);
		getString(R.string.app_name);
		Color.parseColor("#37474f");

		addSlide(IntroSlide.newInstance(R.layout.app_intro_slide));

		showSkipButton(true);
		setProgressButtonEnabled(true);
		setSlideOverAnimation();

		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		// Checked after the slide and window setup, which therefore run even when the activity
		// closes at once.
		if (PrefsUtil.getDefault(this).getAppIntroShowed()) {
			finish();
			startMainActivity();
		}
	}

	@Override
	public void onSkipPressed(Fragment currentFragment) {
		super.onSkipPressed(currentFragment);
		// Do something when user pressed Skip button
		finish();
		startMainActivity();
	}

	/**
	 * Uses an explicit intent; each caller finishes this activity itself.
	 */
	public void startMainActivity(){
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
	}

	@Override
	public void onDonePressed(Fragment currentFragment) {
		super.onDonePressed(currentFragment);
		// Do something when user pressed Done button
		finish();
		
		PrefsUtil.getDefault(this).setAppIntroShowed(true);
		startMainActivity();
	}

	@Override
	public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
		super.onSlideChanged(oldFragment, newFragment);
	}
}

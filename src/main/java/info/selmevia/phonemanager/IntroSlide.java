/*
 * Fragment showing one intro slide whose layout resource id travels in its arguments. newInstance
 * stores the id under "app_intro_slide" and onCreate reads it back. onCreateView inflates it and
 * makes the tvPrivacyPolicy text an underlined link through Util.
 */
package info.selmevia.phonemanager;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class IntroSlide extends Fragment {
	
	private int layoutResId;

	public static IntroSlide newInstance(int layoutResId) {
		IntroSlide introSlide = new IntroSlide();

		Bundle args = new Bundle();
		args.putInt("app_intro_slide", layoutResId);
		introSlide.setArguments(args);

		return introSlide;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without that key, layoutResId stays 0.
		if (getArguments() != null && getArguments().containsKey("app_intro_slide")) {
			layoutResId = getArguments().getInt("app_intro_slide");
		}
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(layoutResId, container, false);
		
		String policyLink = "https://privacy-policy.example/";
		Util.setUnderlineLink((TextView)v.findViewById(R.id.tvPrivacyPolicy), policyLink, getActivity());

		return v;
	}
}

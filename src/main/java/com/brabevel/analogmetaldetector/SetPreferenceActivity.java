package com.brabevel.analogmetaldetector;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen: the alarm threshold, vibration and sound, kept in the default shared preferences. */
public class SetPreferenceActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tests set the keys alertpref, vibrate and sound defined in this resource.
		addPreferencesFromResource(R.xml.preferences);
	}
}

package es.valridor.taximeter.core;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import es.valridor.taximeter.R;

/**
 * The driver's settings, kept in the default shared preferences: pref_show_keypad and pref_elite.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}

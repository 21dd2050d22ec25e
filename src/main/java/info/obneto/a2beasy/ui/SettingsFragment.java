package info.obneto.a2beasy.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import info.obneto.a2beasy.R;

/**
 * The settings screen's switches. They write the default shared preferences, which Settings and
 * Tipper read.
 */
public class SettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}

/*
 * Shows the settings screen and sets up the shared navigation drawer with the option at index 4
 * highlighted, as MainActivity does with index 0.
 */
package info.obneto.a2beasy.ui;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;

import info.obneto.a2beasy.R;

public class SettingsActivity extends ActionBarActivity {
	
	private NavigationDrawerFragment _navigationDrawerFragment;
	
	public SettingsActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain f_navigation_drawer and settingsActivityLayout, or the lookups
		// below fail.
		setContentView(R.layout.activity_settings);
		
		_navigationDrawerFragment = (NavigationDrawerFragment)getSupportFragmentManager().findFragmentById(
				R.id.f_navigation_drawer);
		
		_navigationDrawerFragment.setUp(R.id.f_navigation_drawer, (DrawerLayout) findViewById(R.id.settingsActivityLayout));
		_navigationDrawerFragment.setHighlightedNavigationOption(4);
	}
}

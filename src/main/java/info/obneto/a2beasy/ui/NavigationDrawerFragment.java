package info.obneto.a2beasy.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import info.obneto.a2beasy.R;

/**
 * The navigation drawer of every screen. Its options, in order, start the map, tube line status,
 * tube map, rail and tube map and settings screens through Navigator; each activity marks its own
 * option, or none with -1.
 */
public class NavigationDrawerFragment extends Fragment {

	private ListView _drawerListView;
	private DrawerLayout _drawerLayout;
	private View _fragmentContainerView;
	private ActionBarDrawerToggle _drawerToggle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		_drawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_activated_1,
				getResources().getStringArray(R.array.nav_drawer_options)));
		_drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		return _drawerListView;
	}

	/**
	 * Joins the drawer to the activity's DrawerLayout, so that it opens from the edge and from the
	 * action bar's home button.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		_fragmentContainerView = getActivity().findViewById(fragmentId);
		_drawerLayout = drawerLayout;

		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		_drawerToggle = new ActionBarDrawerToggle(getActivity(), _drawerLayout,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		_drawerLayout.addDrawerListener(_drawerToggle);
		_drawerToggle.syncState();
		setHasOptionsMenu(true);
	}

	public void setHighlightedNavigationOption(int option) {
		if (option < 0) {
			_drawerListView.clearChoices();
			_drawerListView.requestLayout();
		} else {
			_drawerListView.setItemChecked(option, true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button opens and closes the drawer.
		return _drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	private void selectItem(int option) {
		_drawerLayout.closeDrawer(_fragmentContainerView);

		Navigator navigator = new Navigator(getActivity());
		switch (option) {
			case 0:
				navigator.navToMap();
				break;
			case 1:
				navigator.navToTubeLineStatus();
				break;
			case 2:
				navigator.navToTubeStaticMap();
				break;
			case 3:
				navigator.navToRailAndTubeStaticMap();
				break;
			case 4:
				navigator.navToSettings();
				break;
		}
	}
}

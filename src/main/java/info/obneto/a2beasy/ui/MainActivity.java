/*
 * Hosts the travel map and navigation drawer. The options menu adds a search box; a submitted
 * query comes back as an ACTION_SEARCH intent, which is geocoded on a background thread within the
 * TfL bus area, and the top hit is marked on the map. An ACTION_GO_TO_LOCATION intent instead
 * stores a new map centre in Settings. onStart and onResume check for location providers, a
 * network connection and Google Play Services, and tell the user when one is missing. Back first
 * lets the map fragment close what it has open.
 */
package info.obneto.a2beasy.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;

import info.obneto.a2beasy.R;
import info.obneto.a2beasy.common.AppConsts;
import info.obneto.a2beasy.common.Settings;
import info.obneto.lib.AsyncTaskResult;

import java.io.IOException;
import java.util.List;

public class MainActivity extends ActionBarActivity {

    /**
     * Read by handleIntent; Navigator.navToLocationOnMap builds intents with this action and these
     * extras.
     */
    static final String ACTION_GO_TO_LOCATION = "a2beasy.ACTION_GO_TO_LOCATION";
    static final String EXTRA_LATITUDE = "a2beasy.EXTRA_LATITUDE";
    static final String EXTRA_LONGITUDE = "a2beasy.EXTRA_LONGITUDE";

    private TravelMapFragment _liveTravelMapFragment;
    private NavigationDrawerFragment _navigationDrawerFragment;
    private MenuItem _searchMenuItem;
    private SearchView _searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Comes before any later call reads Settings.get(), including the one in handleIntent.
        Settings.initialise(getApplicationContext());

        setContentView(R.layout.activity_live_travel_map);

        _liveTravelMapFragment = (TravelMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fTravelMapBody);

        _navigationDrawerFragment = (NavigationDrawerFragment)getSupportFragmentManager().findFragmentById(
                R.id.f_navigation_drawer);

        // Binds the drawer fragment to the activity's DrawerLayout and highlights the option at
        // index 0.
        _navigationDrawerFragment.setUp(R.id.f_navigation_drawer, (DrawerLayout) findViewById(R.id.mapActivityLayout));
        _navigationDrawerFragment.setHighlightedNavigationOption(0);

        Tipper.showTip(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Clearing first stops a recreated menu from holding duplicate items.
        menu.clear();

        getMenuInflater().inflate(R.menu.main_actionbar, menu);

        MenuItem refreshMenuItem = menu.findItem(R.id.mi_refresh);
        // This screen offers no refresh, so the shared menu's refresh item is hidden.
        refreshMenuItem.setVisible(false);

        _searchMenuItem = menu.findItem(R.id.mi_geocoder_search);
        _searchMenuItem.setVisible(true);

        // When no SearchView action view is found, the search item stays a plain menu item without
        // searchable settings.
        _searchView = (SearchView)MenuItemCompat.getActionView(_searchMenuItem);

        if (_searchView != null) {

            SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
            // Links the SearchView to this activity's searchable settings, so a submitted query
            // arrives as an ACTION_SEARCH intent that handleIntent processes.
            SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
            _searchView.setSearchableInfo(info);

            _searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Checked on every start; the prompt itself can be switched off by the user.
        if (!isLocationServiceAvailable()) {
            promptToEnableLocationServices();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check network
        if (!isNetworkAvailable()) {
            // Only a warning; the activity carries on without a connection.
            Toast.makeText(this, "No internet connection available!", Toast.LENGTH_LONG).show();
        }

        // Check Google Play Services
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (result != ConnectionResult.SUCCESS) {

            // getErrorDialog can return null, in which case a toast is shown instead; 1 is the
            // request code.
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result, this, 1);

            if (errorDialog != null) {
                errorDialog.show();
            } else {
                Toast.makeText(this, "Google Maps not be available!", Toast.LENGTH_LONG).show();
            }
        }

        // The intent that started the activity is handled on its first resume only, so that later
        // resumes keep the map where it was left. Later intents are handled in onNewIntent.
        if (handleIntent(getIntent())) {
            // With no action on the new intent, handleIntent returns false on each later resume.
            setIntent(new Intent(this, MainActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        // An open marker info window is closed first; only otherwise does Back leave.
        if (!_liveTravelMapFragment.actionHandleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onSearchRequested() {
        Settings.logger.d(getClass().getName() + " onSearchRequested() called.");

        // Expands the search box in the action bar and reports whether it opened.
        boolean isSearchOpen = _searchMenuItem.expandActionView();
        return isSearchOpen;
    }
    
    @Override
    protected void onNewIntent (Intent intent){
        // Later intents are handled here directly; getIntent() is left as it was.
        handleIntent(intent);
    }

    private boolean handleIntent(Intent intent) {
        boolean handled = false;
        // A plain launch has a null action, which matches neither branch, so handleIntent returns
        // false.
        String action = intent.getAction();
        Settings.logger.d(getClass().getName() + " received intent action:" + action);

        if (Intent.ACTION_SEARCH.equals(action)) {

            String query = intent.getStringExtra(SearchManager.QUERY);
            Settings.logger.d("Initiating location search via AsyncTask: " + query);
            // Geocoding runs in the background, and GeocoderAsyncTask.onPostExecute shows the
            // result.
            new GeocoderAsyncTask().execute(query);
            handled = true;
        }
        else if (MainActivity.ACTION_GO_TO_LOCATION.equals(action)) {

            double latitude = intent.getDoubleExtra(MainActivity.EXTRA_LATITUDE, 0D);
            double longitude = intent.getDoubleExtra(MainActivity.EXTRA_LONGITUDE, 0D);

            // 0 is the default for a missing extra, so both coordinates must be non-zero; a point
            // with latitude 0 is ignored, though the intent still counts as handled.
            if (0D != latitude && 0D != longitude) {
                LatLng latLng = new LatLng(latitude, longitude);
                // Only the centre changes; the zoom already saved is stored again with it.
                float zoom = Settings.get().getLtmSaveMapZoom();
                Settings.get().setLtmSavedMapState(latLng, zoom);
            }

            handled = true;
        }

        return handled;
    }

    /**
     * True when the GPS or the network provider is enabled; false if no LocationManager is
     * returned.
     */
    private boolean isLocationServiceAvailable() {

        boolean locationServiceAvailable = false;

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        if (locationManager != null) {

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationServiceAvailable = true;
            }
            else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationServiceAvailable = true;
            }
        }

        return locationServiceAvailable;
    }

    private void promptToEnableLocationServices() {

        // The user can turn the prompt off for good with the Never button.
        if (Settings.get().isPromptToEnableLocationServices()) {

            AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
            alert.setTitle(R.string.dialog_location_settings_title);
            alert.setIcon(R.drawable.ic_dialog_map);
            alert.setMessage(R.string.dialog_location_settings_text);

            alert.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            // Never saves the choice, so later starts skip the prompt.
            alert.setNeutralButton(R.string.dialog_button_never, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Settings.get().setPromptToEnableLocationServices(false);
                }
            });

            alert.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // Opens the system location settings; when the user comes back, onStart checks
                    // the providers again.
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                }
            });

            alert.show();
        }
    }

    /**
     * True only when an active network exists and is connected.
     */
    private boolean isNetworkAvailable() {

        boolean state = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null) {
                state = networkInfo.isConnected();
            }
        }

        return state;
    }

    /**
     * Turns the free-text search query into addresses off the UI thread and marks the best one on
     * the map.
     */
    private class GeocoderAsyncTask extends AsyncTask<String, Void, AsyncTaskResult<List<Address>>> {

        /**
         * Kept for onPostExecute, where it serves as the marker title when the address gives no
         * better one.
         */
        private String _query = "";

        @Override
        protected AsyncTaskResult<List<Address>> doInBackground(String... query) {

            AsyncTaskResult<List<Address>> result;

            try {

                Geocoder geocoder = new Geocoder(MainActivity.this);

                _query = query[0];

                // Results are limited to the box between the SW and NE corners of the TfL bus area
                // and capped at maxGeocoderResults.
                List<Address> addresses = geocoder.getFromLocationName(
                        _query,
                        Settings.get().maxGeocoderResults,
                        AppConsts.TFL_BUS_AREA_SW.latitude,
                        AppConsts.TFL_BUS_AREA_SW.longitude,
                        AppConsts.TFL_BUS_AREA_NE.latitude,
                        AppConsts.TFL_BUS_AREA_NE.longitude);

                result = new AsyncTaskResult<List<Address>>(addresses);
            }
            catch(Exception e){
                // Any exception is kept in the result; onPostExecute decides what the user sees.
                result = new AsyncTaskResult<List<Address>>("Search failed due to an error!", e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<List<Address>> result) {

            if (!result.isSucessful()) {

                // Only an IOException collapses the search box and shows a message; other failures
                // show nothing and leave the box open.
                if (result.getException() instanceof IOException) {
                    _searchMenuItem.collapseActionView();
                    Toast.makeText(MainActivity.this, "The Google search failed! Try again shortly.", Toast.LENGTH_LONG).show();

                }

            } else {

                List<Address> addresses = result.getValue();

                // Check if addresses were found
                if (addresses == null || addresses.size() == 0) {
                    Toast.makeText(MainActivity.this, "Search returned no results.", Toast.LENGTH_LONG).show();
                }
                else {    
                    // pick the top result and mark it on the map

                    Address address = addresses.get(0);
                    LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                    // The first address line is used only when the highest line index is above 0,
                    // for example 1 for a two-line address; with index 0 the query text is the
                    // title.
                    String title = address.getMaxAddressLineIndex() > 0 ? address.getAddressLine(0) : _query;

                    // Marks the top hit on the map fragment with the chosen title.
                    _liveTravelMapFragment.actionAddGeocoderResultMarker(latLng, title);

                    if (_searchMenuItem != null) {
                        _searchMenuItem.collapseActionView();
                    }
                }
            }
        }
    }
}

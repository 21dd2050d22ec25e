/*
 * Hosts the tube line status screens: a navigation drawer, a progress bar and a content area that
 * shows either the list of all lines or the detail of one line. The intent action decides which:
 * handleIntent runs from onCreate on a fresh start and from onNewIntent, and swaps the matching
 * fragment into f_content. The hosted fragments call back into setProgressBarVisible around their
 * network loads, the list rows call configureDetailFragment to open a line, and the refresh menu
 * item calls the list fragment's refreshData. The static helpers turn a line id into display text
 * and colours for both fragments.
 */
package info.obneto.a2beasy.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import info.obneto.a2beasy.R;
import info.obneto.a2beasy.common.Settings;
import info.obneto.lib.ui.IDataFragmentContainer;

public class TubeLineStatusActivity extends ActionBarActivity implements IDataFragmentContainer {
    /**
     * Intent actions understood by handleIntent; any other action leaves the content area
     * untouched.
     */
    static final String ACTION_SHOW_STATUS_DETAIL = "a2beasy.ACTION_SHOW_STATUS_DETAIL";
    static final String ACTION_SHOW_STATUS_LIST = "a2beasy.ACTION_SHOW_STATUS_LIST";
    /**
     * Key used both for the intent extra and for the detail fragment's argument bundle, so both
     * sides must use this constant.
     */
    static final String LINE_ID = "a2beasy.LINE_ID";
    private static final String LOG_TAG = TubeLineStatusActivity.class.getSimpleName();

    /**
     * Set in onCreate; the drawer fragment is found in the inflated layout rather than created
     * here.
     */
    private NavigationDrawerFragment _navigationDrawerFragment;
    private ProgressBar _dataUpdateProgressBar;
    /**
     * Either created by configureListFragment or picked up in onAttachFragment after a restore;
     * null until a list has been shown.
     */
    private TubeLineStatusListFragment _listFragment;
    /**
     * Created once and reused for every line opened, with new arguments each time.
     */
    private TubeLineStatusDetailFragment _detailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tube_line_status);
        _navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.f_navigation_drawer);
        _navigationDrawerFragment.setUp(R.id.f_navigation_drawer, (DrawerLayout) findViewById(R.id.tubeLineStatusActivityLayout));
        _navigationDrawerFragment.setHighlightedNavigationOption(1);
        _dataUpdateProgressBar = (ProgressBar) findViewById(R.id.progressbar);

        // handle any intent extras, once: a recreated activity keeps the fragments and back stack
        // that the fragment manager restored
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    /**
     * Also runs for fragments added by configureListFragment, which simply assigns the same
     * instance again.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // a restored list fragment is kept so the refresh menu item can reach it
        if (fragment instanceof TubeLineStatusListFragment) {
            _listFragment = (TubeLineStatusListFragment) fragment;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps repeated calls from adding the inflated items twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.main_actionbar, menu);
        // make the refresh menu item available
        MenuItem refreshMenuItem = menu.findItem(R.id.mi_refresh);
        refreshMenuItem.setVisible(true);
        refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids from R are compared in a switch, so they must be compile-time constants in this
        // module.
        int selectedMenuItemId = item.getItemId();
        switch(selectedMenuItemId) {
            case R.id.mi_refresh:
                // the list fragment only exists once the list has been shown
                if (_listFragment != null) {
                    _listFragment.refreshData();
                }
                break;
            default:
                // do nothing
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * Returns true for the two known actions and false for any other, including a null action.
     */
    private boolean handleIntent(Intent intent) {
        boolean handled = true;
        String intentAction = intent.getAction();
        Settings.logger.d("TubeLineStatusActivity received intent action:" + intentAction);
        if(ACTION_SHOW_STATUS_DETAIL.equals(intentAction)) {
            // start detail fragment using extra, passed in intent
            String lineId = intent.getStringExtra(LINE_ID);
            configureDetailFragment(lineId);
        }
        else if(ACTION_SHOW_STATUS_LIST.equals(intentAction)) {
            configureListFragment();
        }
        else {
            // unknown action, nothing is shown
            handled = false;
        }

        return handled;
    }

    @Override
    public void setProgressBarVisible(boolean visible) {
        if(visible) {
            _dataUpdateProgressBar.setVisibility(ProgressBar.VISIBLE);
        }
        else {
            _dataUpdateProgressBar.setVisibility(ProgressBar.GONE);
        }
    }

    /**
     * A new list fragment replaces whatever is in f_content; it is not added to the back stack, so
     * Back does not return to an earlier content.
     */
    void configureListFragment() {
        Settings.logger.d("TubeLineStatusActivity starting tube line status list fragment.");
        _listFragment = new TubeLineStatusListFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.f_content, _listFragment);
        transaction.commit();
    }

    /**
     * The detail fragment goes on the back stack, so Back from a line's detail returns to the list
     * that was replaced.
     */
    void configureDetailFragment(Object lineId) {
        Settings.logger.d("TubeLineStatusActivity starting tube line status detail fragment.");
        // add params to fragment load
        Bundle bundle = new Bundle();
        // The id is stored as its string form, so the detail fragment always reads a String
        // whatever type the caller passed.
        bundle.putString(TubeLineStatusActivity.LINE_ID, lineId.toString());

        if (_detailFragment == null) {
            _detailFragment = new TubeLineStatusDetailFragment();
        }
        _detailFragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.f_content, _detailFragment);
        transaction.addToBackStack("Tube Line Status");
        transaction.commit();
    }

    /**
     * Only an exact match is shortened, e.g. "Hammersmith and City" becomes "H'smith and City";
     * every other name is returned as given.
     */
    static String getTubeLineNameText(String lineName) {
        // change long name to abbreviated version
        if(lineName.equals("Hammersmith and City"))
            lineName = "H'smith and City";
        return lineName;
    }

    /**
     * Ids are compared with String.equals, so only String ids can match; "7", "8" and "12" get the
     * dark foreground and every other value, including unknown ids, gets the light one.
     */
    static int getTubeLineTextColour(Context context, Object lineId) {
        // returns the text colour to use on top of the tube line's background colour
        Resources resources = context.getResources();
        int textColour;
        if("7".equals(lineId)) {
            // circle line has a light background so use a dark foreground
            textColour = resources.getColor(R.color.tfl_tube_foreground_dark);
        }
        else if("8".equals(lineId)) {
            // hammersmith and city line has a light background so use a dark foreground
            textColour = resources.getColor(R.color.tfl_tube_foreground_dark);
        }
        else if("12".equals(lineId)) {
            textColour = resources.getColor(R.color.tfl_tube_foreground_dark);
        }
        else {
            // all others are dark backgrounds so use a light foreground
            textColour = resources.getColor(R.color.tfl_tube_foreground_light);
        }
        return textColour;
    }

    /**
     * Thirteen string ids map to a line colour resource, e.g. "1" to tfl_Bakerloo; any other
     * value, including a non-String id, falls back to Color.DKGRAY.
     */
    static int getTubeLineColour(Context context, Object lineId) {
        // get the tube line's background colour.
        Resources resources = context.getResources();
        int lineColour;
        if("1".equals(lineId)) {
            lineColour = resources.getColor(R.color.tfl_Bakerloo);
        }
        else if("2".equals(lineId)) {
            lineColour = resources.getColor(R.color.tfl_Central);
        }
        else if("7".equals(lineId)) {
            lineColour = resources.getColor(R.color.tfl_Circle);
        }
        else if("9".equals(lineId)) {
            lineColour = resources.getColor(R.color.tfl_District);
        }
        else if("8".equals(lineId)) {
            lineColour = resources.getColor(R.color.tfl_HammersmithCity);
        }
        else if("4".equals(lineId)) {
            lineColour = resources.getColor(R.color.tfl_Jubilee);
        }
        else if("11".equals(lineId)) {
            lineColour = resources.getColor(R.color.tfl_Metropolitan);
        }
        else if("5".equals(lineId)) {
            lineColour = resources.getColor(R.color.tfl_Northern);
        }
        else if("6".equals(lineId)) {
            lineColour = resources.getColor(R.color.tfl_Piccadilly);
        }
        else if("3".equals(lineId)) {
            lineColour = resources.getColor(R.color.tfl_Victoria);
        }
        else if("12".equals(lineId)) {
            lineColour = resources.getColor(R.color.tfl_WaterlooCity);
        }
        else if("82".equals(lineId)) {
            lineColour = resources.getColor(R.color.tfl_Overground);
        }
        else if("81".equals(lineId)) {
            lineColour = resources.getColor(R.color.tfl_Dlr);
        }
        else {
            lineColour = Color.DKGRAY;
        }
        return lineColour;
    }
}

package info.obneto.a2beasy.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ProgressBar;

import info.obneto.a2beasy.R;
import info.obneto.a2beasy.common.Settings;

/**
 * Hosts one predictions fragment at a time and swaps between the stop view and the trip view as
 * prediction rows are selected.
 */
public class BusPredictionsActivity extends ActionBarActivity implements IBusPredictionFragmentContainer {

	// ===== STATICS ===========================================================
	public static final String BUS_INFO_TYPE_EXTRA = "BUS_INFO_TYPE_EXTRA";
	public static final String BUSSTOP_ID_EXTRA = "BUSSTOP_ID_EXTRA";
	public static final String BUSTRIP_ID_EXTRA = "BUSTRIP_ID_EXTRA";
	public static final String BUSSTOP = "BUSSTOP";
	public static final String BUSTRIP = "BUSTRIP";
	
	// ===== COMPONENTS ========================================================
	private ProgressBar _dataUpdateProgressBar;

	// ===== STATE =============================================================
	private String _cachedBusInfoType;
	private Object _cachedBusStopId;
	private Object _cachedBusTripId;

	// ===== CONSTRUCTION ======================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_predictions);
		
		NavigationDrawerFragment navigationDrawerFragment = 
				(NavigationDrawerFragment)getSupportFragmentManager()
						.findFragmentById(R.id.f_navigation_drawer);

        // Set up the drawer.
    	navigationDrawerFragment.setUp(
                R.id.f_navigation_drawer,
                (DrawerLayout) findViewById(R.id.busStopDetailActivity));
		navigationDrawerFragment.setHighlightedNavigationOption(-1);

		_dataUpdateProgressBar = (ProgressBar) findViewById(R.id.bsd_progressbar);
		
		// Restore the bus info to display from the saved state or the launching intent.
		String busInfoType = null;
		String busStopId = null;
		String busTripId = null;
		// Saved state takes priority over the intent. A recreated activity keeps the fragment and
		// back stack that the fragment manager restored, so the last screen reached stays; only
		// the ids are taken back. When there is no saved state, the launching intent must carry
		// extras.
		if (savedInstanceState!=null) {
			busInfoType = savedInstanceState.getString(BUS_INFO_TYPE_EXTRA,busInfoType);
			busStopId   = savedInstanceState.getString(BUSSTOP_ID_EXTRA  ,busStopId);
			busTripId   = savedInstanceState.getString(BUSTRIP_ID_EXTRA  ,busTripId);
			this._cachedBusInfoType = busInfoType;
			this._cachedBusStopId = busStopId;
			this._cachedBusTripId = busTripId;
		} else {
			Bundle intentExtras = getIntent().getExtras();
			busInfoType = intentExtras.getString(BUS_INFO_TYPE_EXTRA,busInfoType);
			busStopId   = intentExtras.getString(BUSSTOP_ID_EXTRA  ,busStopId);
			busTripId   = intentExtras.getString(BUSTRIP_ID_EXTRA  ,busTripId);
			this.configureBusInfoFragment(busInfoType,busStopId, busTripId);
		} // end if
	} // end onCreate()

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Ids are stored as strings. A null id is left out, so getString falls back to null on
		// restore.
		savedInstanceState.putString(BUS_INFO_TYPE_EXTRA, this._cachedBusInfoType);
		if (this._cachedBusStopId != null) {
			savedInstanceState.putString(BUSSTOP_ID_EXTRA,_cachedBusStopId.toString());
		} // endif
		if (this._cachedBusTripId != null) {
			savedInstanceState.putString(BUSTRIP_ID_EXTRA,_cachedBusTripId.toString());
		} // end if
		super.onSaveInstanceState(savedInstanceState);
	} // end onSaveInstanceState()
	
	// Instantiate a BusStopPredictionsFragment or BusTripPredictionsFragment to display the passed-in BusStop/BusTrip.
	private void configureBusInfoFragment(String busInfoType, Object busStopId, Object busTripId) {
		String infoTypeTxt = "Type=" + busInfoType;
		String busStopIdText = ",BusStopId=" + busStopId;
		String busTripIdText = ",BusTripId=" +busTripId;
		Settings.logger.d("Starting bus info fragment:" 
				+ infoTypeTxt + busStopIdText + busTripIdText);
  		
		BaseBusPredictionsFragment fragment;
		// Any type other than BUSSTOP, including null, shows the trip view.
		if (BUSSTOP.equals(busInfoType)) {
			fragment = new BusStopPredictionsFragment();
		} else {
			fragment = new BusTripPredictionsFragment();
		} // end if
		Bundle arguments = new Bundle();
		if (busStopId != null) {arguments.putString(BusPredictionsActivity.BUSSTOP_ID_EXTRA,busStopId.toString());}
		if (busTripId != null) {arguments.putString(BusPredictionsActivity.BUSTRIP_ID_EXTRA,busTripId.toString());}
		fragment.setArguments(arguments);
		
		FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();

		// Replace any existing fragments. This one is rooted on the fragment/layout control whose
		// id is bsd_ll_fragment - see activity_bus_predictions.xml 
		transaction.replace(R.id.bsd_ll_fragment, fragment);

		// If we're heading 2 levels deep, then we will be able to return
		// with the BACK button.
		if ((busStopId != null) && (busTripId != null)) {
			// A first-level screen is not added to the back stack, so BACK from it leaves the
			// activity.
			transaction.addToBackStack(null);
		} // end if
		
		transaction.commit();
		// Records the ids now shown, which onSaveInstanceState keeps across a recreation.
		this._cachedBusInfoType = busInfoType;
		this._cachedBusStopId = busStopId;
		this._cachedBusTripId = busTripId;
		return;
	} // end configureBusInfoFragment()
	
	@Override
	public void setProgressBarVisible(boolean isVisible) {
		if (isVisible == true) {
			this._dataUpdateProgressBar.setVisibility(View.VISIBLE);
		} else {
			this._dataUpdateProgressBar.setVisibility(View.GONE);
		} // end if
	} // end setProgressBarVisible()

	@Override
	public void onBusTripPredictionSelected(Object busTripId, Object busStopIdBeforeTrip) {
		// Selecting a trip opens the stop view for the stop before that trip. The trip id is
		// passed along so the matching row is highlighted.
		this.configureBusInfoFragment(BUSSTOP, busStopIdBeforeTrip, busTripId);
	} // end onBusTripPredictionSelected

	@Override
	public void onBusStopPredictionSelected(Object busStopId, Object busTripId) {
		// Both ids are set here, so this transition is added to the back stack.
		this.configureBusInfoFragment(BUSTRIP, busStopId, busTripId);
	}	// end onBusStopPredictionSelected

} // end class

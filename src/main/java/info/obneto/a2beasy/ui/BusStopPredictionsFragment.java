/*
 * Shows a bus stop's title, direction and predicted arrivals, and lets the user refresh the data
 * or open the stop on the map. The stop and trip ids arrive in the fragment arguments.
 * onCreateView passes them to updateData, whose AsyncTask fetches the stop off the UI thread,
 * reloading predictions when they are stale. On success it stores the stop and timestamp, then
 * calls refreshViews, which rebuilds the list adapter. A row whose trip id matches the highlighted
 * id is coloured. Tapping a row hands its stop and trip ids to the host container.
 */
package info.obneto.a2beasy.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import info.obneto.a2beasy.R;
import info.obneto.a2beasy.common.Settings;
import info.obneto.a2beasy.transport.TflApiException;
import info.obneto.a2beasy.transport.bus.BusPrediction;
import info.obneto.a2beasy.transport.bus.BusStop;
import info.obneto.a2beasy.transport.bus.TflBusPredictionDao;
import info.obneto.a2beasy.transport.bus.TflBusStopDao;
import info.obneto.lib.AsyncTaskResult;
import info.obneto.lib.LibConsts;
import info.obneto.lib.LibFuncs;

import java.util.Date;
import java.util.List;

public class BusStopPredictionsFragment extends BaseBusPredictionsFragment {
	
	/**
	 * Null until the first successful fetch. refreshViews, refreshData and map navigation all
	 * check it.
	 */
	private BusStop _busStop;
	/**
	 * Trip id whose prediction row is coloured. Set by each updateData call and reused by
	 * refreshData.
	 */
	private Object _highlightBusTripId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
	    // this fragment.
	    this.setHasOptionsMenu(true);
	} // end onCreate

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater,container,savedInstanceState);
        
        this.col1Header.setText(this.getResources().getString(R.string.bpf_header_line_id));
        this.col2Header.setText(this.getResources().getString(R.string.bpf_header_destination));
        this.col3Header.setText(this.getResources().getString(R.string.bpf_header_time));

        // With no arguments no fetch starts, and the screen stays empty until refreshData.
        // refreshData itself needs a loaded stop, so nothing loads in that case.
        Bundle b = this.getArguments();
        if (b!=null) {
        	String busStopId = b.getString(BusPredictionsActivity.BUSSTOP_ID_EXTRA,null);
        	String highlightBusTripId = b.getString(BusPredictionsActivity.BUSTRIP_ID_EXTRA,null);
        	this.updateData(busStopId,highlightBusTripId);
        }
        
        // Configure a Click listener that shows the bus stop on the map
        View.OnClickListener navToBusStopOnMap = new View.OnClickListener() {
            @Override
       	    public void onClick(View v) {
            	navigateToBusStopOnMap();
            }
        };
        
        // Allow the user to navigate directly to the map for the bus stop by selecting
        // the bus stop icon, title or subtitle...
        view.findViewById(R.id.bsd_icon).setOnClickListener(navToBusStopOnMap);
        // The title and subtitle views are the same ones the base class bound, so these listeners
        // sit on the fields refreshViews fills.
        view.findViewById(R.id.bsd_title).setOnClickListener(navToBusStopOnMap);
        view.findViewById(R.id.bsd_subtitle).setOnClickListener(navToBusStopOnMap);

        return view;
	} // end onCreateView()

	@Override
    public void onStart() {
        super.onStart();
        Settings.logger.v("BusStopPredictionsFragment onStart() called.");
        // super.onStart also calls refreshViews, so each start redraws twice from the current
        // state.
        this.refreshViews();
    } // end onStart()
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Clearing first drops items added by the activity or other fragments before
		// main_actionbar is inflated, so only this menu shows.
		menu.clear();
		menuInflater.inflate(R.menu.main_actionbar, menu);

		MenuItem refreshMenuItem = menu.findItem(R.id.mi_refresh);
		refreshMenuItem.setVisible(true);
		refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem navToMap = menu.findItem(R.id.mi_nav_to_map);
		navToMap.setVisible(true);
		navToMap.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		super.onCreateOptionsMenu(menu, menuInflater);
	} // end onCreateOptionsMenu()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true reports the click as handled. Only unknown ids fall through to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.mi_nav_to_map:
                this.navigateToBusStopOnMap(); 
		        break;
            case R.id.mi_refresh:
                this.refreshData();
		        break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        } // end switch
        return result;
    } // end onOptionsItemSelected()

	@Override
    public void refreshViews() {
		Settings.logger.v("BusStopPredictionsFragment refreshViews() called.");
		// Before onCreateView the view fields are still null, so nothing can be drawn yet.
		if (this.fragmentView == null) {return;}
		if (this.isDetached()) {return;}
		
		// With no stop loaded, only the timestamp line is set, and it reads empty while the
		// timestamp is 0L.
		if (this._busStop != null) {
			String busStoptitle = this._busStop.getTitle();
			Settings.logger.v("BusStopPredictionsFragment refreshViews(). BusStop=" + busStoptitle);
			this.title.setText(busStoptitle);
			
	    	if (LibFuncs.isNullOrEmpty(this._busStop.towards)) {
	    		this.subtitle.setVisibility(View.GONE);
	    	} else {
	    		this.subtitle.setText("towards " + this._busStop.towards);
	    		this.subtitle.setVisibility(View.VISIBLE);
	    	} // end if
	    	
			List<BusPrediction> busPredictions = this._busStop.getPredictions().getValues();
			// An empty prediction list keeps whatever adapter was set before, so earlier rows stay
			// on screen.
			if (busPredictions.size() != 0) {
			    ListAdapter listAdapter = new BusStopPredictionArrayAdapter(
		    			this.context, 
		    			0, 
		    			busPredictions,
		    			this._highlightBusTripId);
		    	this.listView.setAdapter(listAdapter);
			} // end if
		} // end if

		this.dataTimestamp.setText(this.getLastUpdateText());

		this.fragmentView.invalidate();
    } // end refreshViews()
	
	/**
	 * Reuses the loaded stop's id and the current highlight. Before the first load there is no id,
	 * so it only logs.
	 */
	public void refreshData() {
		if (this._busStop != null) {
			this.updateData(this._busStop.getId(), this._highlightBusTripId);
		} else {
			Settings.logger.w("BusStopPredictionsFragment refreshData() called, but _busStop is NULL!");
		} // end if
	} // end refreshData()
	
	/**
	 * updateData() uses the passed in busStopId object to fetch a BusStop DTO and then
	 * uses it to fetch the estimated arrival/ETA information for buses on the bus stop.
	 * @param busStopId - a Tfl Bus Stop ID.
	 * @param highlightBusTripId - a Tfl Bus Trip ID. If this object matches the ID of a
	 * bus predictions Trip ID list item, it will be highlighted.
	 */
	private void updateData(Object busStopId, Object highlightBusTripId) {
		// The highlight is stored before the fetch starts, so it applies even if the fetch fails.
		this._highlightBusTripId = highlightBusTripId;
		
		// Fetch the updated details (async so we don't block the UI).
		AsyncTask<Object,Void,AsyncTaskResult<BusStop>> task =
				new AsyncTask<Object,Void,AsyncTaskResult<BusStop>>(){
			private Object _busStopId = null;
			@Override
			protected void onPreExecute(){
				busPredictionFragmentContainer.setProgressBarVisible(true);
			} // end onPreExecute
			
			@Override
			protected AsyncTaskResult<BusStop> 
					doInBackground(Object... busStopIds) {
				AsyncTaskResult<BusStop> result;
				try {
					// Only the first argument is used. updateData always executes the task with
					// exactly one id.
					_busStopId = busStopIds[0];
					BusStop busStop = TflBusStopDao.getById(_busStopId);
					// Predictions are fetched again only when the stop's cached set is stale;
					// otherwise the stop keeps the ones it has.
					if (busStop.getPredictions().isStale()) {
						busStop.setPredictions(TflBusPredictionDao.getByBusStopId(_busStopId));
					} // end if
					result = new AsyncTaskResult<BusStop>(busStop);
				} catch (TflApiException tae) {
					String m = "TFL bus predictions update for bus stop unavilable!";
					result = new AsyncTaskResult<BusStop>(m,tae);
				} catch (Exception e) {
					String m = "Bus predictions update for bus stop failed!";
					result = new AsyncTaskResult<BusStop>(m,e);
				} // end try
				return result;
			}
			@Override
			protected void onPostExecute(AsyncTaskResult<BusStop> taskResult) {
				// AsyncTask runs this on the UI thread, so views and the container can be touched.
				// The progress bar is hidden first so it clears on both success and failure.
				try {
					busPredictionFragmentContainer.setProgressBarVisible(false);
					if (taskResult.isSucessful() != true) {
						Settings.logger.showUserError(context,taskResult.getMessage(),taskResult.getException());
					} else {
						// The stop and timestamp are stored before refreshViews so the redraw
						// shows the new data and the new time.
						_busStop = taskResult.getValue();
						setLastUpdatedTimestamp(LibFuncs.now());
						Settings.logger.d(this.getClass().getName() + " bus stop updated.");
						refreshViews();
					} // end if
				} catch (Exception e) {
					String message = "App error: Failed to update bus stop information.";
					Settings.logger.showUserError(context, message, e);
				} // end try
			} // end onPostExecute
		}; // end new()
		// The id is passed as the single vararg read in doInBackground.
		task.execute(busStopId);
	} // end updateData()

	private void navigateToBusStopOnMap() {
		// Before the first successful fetch there is no location, so the tap does nothing.
		if (this._busStop != null) {
			new Navigator(this.getActivity()).navToLocationOnMap(this._busStop.getLatLng());
		} // endif
    } // end navigateToBusStopOnMap
    
	// Create a View.OnClickListener for all the rows in the BusStopPredictions ListView.
	public class OnBusStopPredictionClickListener implements View.OnClickListener {

		IBusPredictionFragmentContainer _busPredictionContainer;
		/**
		 * Ids come from the tapped prediction row, not from the fragment's current stop.
		 */
		private Object _busStopId, _busTripId;

		public OnBusStopPredictionClickListener(
				IBusPredictionFragmentContainer busPredictionContainer,
				Object busStopId, Object busTripId) {
			this._busPredictionContainer = busPredictionContainer;
			this._busStopId = busStopId;
			this._busTripId = busTripId;
		}

		@Override
		public void onClick(View v) {
			// In BusPredictionsActivity this opens the trip view with both ids. Because both ids
			// are present, that change goes on the back stack.
			this._busPredictionContainer.onBusStopPredictionSelected(this._busStopId,this._busTripId);
		} // end onClick()
	} // end class

	private class BusStopPredictionArrayAdapter extends ArrayAdapter<BusPrediction> {

		private Object _highlightedBusTripId;

		public BusStopPredictionArrayAdapter(
				Context context, 
				int textViewResourceId, 
				List<BusPrediction> objects,
				Object highlightedBusTripId) {
			super(context, textViewResourceId, objects);
			this._highlightedBusTripId = highlightedBusTripId;
		}
		
		@Override
		public boolean hasStableIds() {
			// Positions do not identify rows across refreshes, because each refresh builds a new
			// adapter over a new list.
			return false;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			// Recycled rows are reused as they are. Every field below, including the background,
			// is reset so no earlier row's text or highlight carries over.
			if (view == null) {
				view = BusStopPredictionsFragment.this.layoutInflater.inflate(
						R.layout.list_view_item_bus_prediction, null);
			} // end if

			BusPrediction bp = super.getItem(position);
			
			String busLineId = bp.busLineId;
			
			TextView lineIdText = (TextView)view.findViewById(R.id.bp_list_item_line_id);
			lineIdText.setText(busLineId);
			
			TextView destinationText = (TextView)view.findViewById(R.id.bp_list_item_destination_text);
			destinationText.setText("to " + bp.destinationText);
			
			TextView estimatedTimeText = (TextView)view.findViewById(R.id.bp_list_item_estimated_time);
			// estimatedTime is read as epoch milliseconds by Date and shown with the same hours
			// and minutes format as the update time.
			estimatedTimeText.setText(LibConsts.timeFormatHoursMins.format(new Date(bp.estimatedTime)));
			
			// The null check comes first because the highlight is absent when no trip id was
			// passed.
			if ((this._highlightedBusTripId != null) && 
					(this._highlightedBusTripId.equals(bp.busTripId))) {
				view.setBackgroundColor(BusStopPredictionsFragment.this.getResources().getColor(R.color.list_item_bg_selected));
			} else {
				// White must be set explicitly, because a recycled view may still carry the
				// highlight colour.
				view.setBackgroundColor(Color.WHITE);
			} // end if
			
			// Wire up the View.OnClickListener that'll implement a drill-down listener.
			view.setOnClickListener(
				new OnBusStopPredictionClickListener(
					BusStopPredictionsFragment.this.busPredictionFragmentContainer,
					bp.busStopId,
					bp.busTripId) );
								
			return view;
		} // end getView()

	} // end class
	
} // end class

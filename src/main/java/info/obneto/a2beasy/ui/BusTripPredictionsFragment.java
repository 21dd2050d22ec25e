/*
 * Shows one bus trip's predicted time at each stop along its route and can highlight one stop. The
 * trip id and highlight stop id come from the fragment arguments, and onCreateView passes them to
 * updateDetails. updateDetails loads the trip on a background thread, reloads its predictions when
 * they are stale, then stores it in _busTrip and redraws through refreshViews. The refresh menu
 * item calls refreshData, which repeats that load for the current trip. Tapping a row reports the
 * trip and stop to the hosting activity through IBusPredictionFragmentContainer, which onAttach
 * requires the activity to implement.
 */
package info.obneto.a2beasy.ui;

import android.app.Activity;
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
import info.obneto.a2beasy.transport.bus.BusTrip;
import info.obneto.a2beasy.transport.bus.TflBusPredictionDao;
import info.obneto.a2beasy.transport.bus.TflBusTripDao;
import info.obneto.lib.AsyncTaskResult;
import info.obneto.lib.LibConsts;
import info.obneto.lib.LibFuncs;

import java.util.Date;
import java.util.List;

/**
 * The header views, title, subtitle, listView, fragmentView, context, layoutInflater and
 * busPredictionFragmentContainer used below are not declared here, so they come from
 * BaseBusPredictionsFragment.
 */
public class BusTripPredictionsFragment extends BaseBusPredictionsFragment {

	/** The bus trip for which predictions will be displayed */
	private BusTrip _busTrip;

	/** Bus Stop to highlight in the listview (optional) */
	private Object _highlightBusStopId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is not called, so the refresh item would
		// not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Every row belongs to the same bus line, so the line column is hidden here and in each
		// row.
		col1Header.setVisibility(View.GONE);
		col2Header.setText(getResources().getString(R.string.bpf_header_stopname));
		col3Header.setText(getResources().getString(R.string.bpf_header_time));

		Bundle b = getArguments();

		// With no arguments or no trip id, no load starts and the list stays empty until
		// updateDetails is called.
		if (b != null)
		{
			String busTripId = b.getString(BusPredictionsActivity.BUSTRIP_ID_EXTRA, null);
			String highlightBusStopId = b.getString(BusPredictionsActivity.BUSSTOP_ID_EXTRA, null);

			if (busTripId != null) {
				// The load runs in the background, so the view returned below is first drawn
				// without trip data.
				updateDetails(busTripId, highlightBusStopId);
			}
		}

		// The icon, title and subtitle share this one listener, and each opens the map screen.
		View.OnClickListener mapNavHandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Navigator(getActivity()).navToMap();
			}
		};

		view.findViewById(R.id.bsd_icon).setOnClickListener(mapNavHandler);
		view.findViewById(R.id.bsd_title).setOnClickListener(mapNavHandler);
		view.findViewById(R.id.bsd_subtitle).setOnClickListener(mapNavHandler);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Failing at attach time gives an error that names the activity class, instead of a cast
		// failure later on a row tap.
		try {
			// Make sure the hosting activity implements necessary interface
			busPredictionFragmentContainer = (IBusPredictionFragmentContainer) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass().getName()
					+ " must implement IBusPredictionFragmentContainer");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Settings.logger.v(getClass().getName() + " onStart() called.");
		// Redraws from the trip already held, for example when the fragment comes back into view,
		// without fetching again.
		refreshViews();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Clearing first drops the items the activity already added, so main_actionbar is not
		// inflated twice.
		menu.clear();
		menuInflater.inflate(R.menu.main_actionbar, menu);

		MenuItem refreshMenuItem = menu.findItem(R.id.mi_refresh);
		refreshMenuItem.setVisible(true);
		refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// The map item is hidden here because the header taps already lead to the map.
		menu.findItem(R.id.mi_nav_to_map).setVisible(false);

		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Refresh starts a new background load; any other item goes to the base class.
		case R.id.mi_refresh:
			refreshData();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void refreshViews() {

		Settings.logger.v("BusTripInfoFragment.refreshViews() called.");

		// fragmentView is null before onCreateView, so an earlier call changes nothing.
		if (fragmentView != null) {

			if (_busTrip != null) {

				// A trip whose line id is 73 gets the title "Bus 73".
				String busIdText = "Bus " + _busTrip.getLineId();

				Settings.logger.v(getClass().getName() + " refreshViews(). BusTrip=" + busIdText);

				title.setText(busIdText);

				// With no destination text the subtitle is hidden; otherwise it reads " to "
				// followed by the destination.
				if (LibFuncs.isNullOrEmpty(_busTrip.getDestinationText())) {
					subtitle.setVisibility(View.GONE);
				} else {
					subtitle.setText(" to " + _busTrip.getDestinationText());
					subtitle.setVisibility(View.VISIBLE);
				}

				List<BusPrediction> busPredictions = _busTrip.getPredictions().getValues();

				// With zero predictions the adapter is not replaced, so the list keeps any rows it
				// already shows.
				if (busPredictions.size() != 0) {
					ListAdapter listAdapter = new BusTripPredictionArrayAdapter(context,
							0, busPredictions, _highlightBusStopId);

					listView.setAdapter(listAdapter);
				}
			}

			// The timestamp is redrawn even when no trip has been loaded yet.
			dataTimestamp.setText(getLastUpdateText());

			fragmentView.invalidate();
		}
	}	

	@Override
	public void refreshData() {

		// Passing the stored highlight id keeps the same stop highlighted after a refresh.
		if (_busTrip != null) {
			updateDetails(_busTrip.getId(), _highlightBusStopId);
		} else {
			Settings.logger.w(getClass().getName() + " refreshData() called, but _busTrip is NULL!");
		}
	}


	public void updateDetails(Object busTripId, Object highlightBusStopId) {
		// The highlight is stored before the load starts, so a refreshViews run in between already
		// uses the new highlight with the old trip.
		_highlightBusStopId = highlightBusStopId;

		AsyncTask<Object, Void, AsyncTaskResult<BusTrip>> task = new AsyncTask<Object, Void, AsyncTaskResult<BusTrip>>() {

			// Runs on the UI thread; the progress bar stays visible until onPostExecute hides it.
			protected void onPreExecute() {
				busPredictionFragmentContainer.setProgressBarVisible(true);
			};

			@Override
			protected AsyncTaskResult<BusTrip> doInBackground(Object... busTripIds) {

				AsyncTaskResult<BusTrip> result;
				try {
					// Only the first argument is read, and execute below passes exactly one id.
					Object busTripId = busTripIds[0];

					BusTrip busTrip = TflBusTripDao.getById(busTripId);

					// Fresh predictions on the loaded trip are kept; stale ones are replaced by a
					// separate fetch by trip id.
					if (busTrip.getPredictions().isStale()) {
						busTrip.setPredictions(TflBusPredictionDao.getByBusTripId(busTripId));
					}

					result = new AsyncTaskResult<BusTrip>(busTrip);

				} catch (TflApiException tae) {
					String message = "TFL bus predictions update for bus trip unavilable!";
					result = new AsyncTaskResult<BusTrip>(message, tae);
				} catch (Exception e) {
					String message = "Bus predictions update for bus trip failed!";
					result = new AsyncTaskResult<BusTrip>(message, e);
				}
				// Every failure is returned inside the result instead of thrown, so onPostExecute
				// handles both outcomes.
				return result;
			}

			protected void onPostExecute(AsyncTaskResult<BusTrip> taskResult) {
				try {

					// Hidden before checking the result, so the bar goes away on success and on
					// failure.
					busPredictionFragmentContainer.setProgressBarVisible(false);

					// On failure the user sees the error, and _busTrip and the timestamp keep
					// their earlier values.
					if (!taskResult.isSucessful()) {
						Settings.logger.showUserError(context, taskResult.getMessage(),
								taskResult.getException());
					} else {
						_busTrip = taskResult.getValue();
						// The timestamp moves only on success, so it always dates the data on
						// screen.
						setLastUpdatedTimestamp(LibFuncs.now());

						// When the fragment is not visible the redraw is skipped; onStart redraws
						// once it is shown again.
						if (isVisible()) {
							refreshViews();
						}
					}
				} catch (Exception e) {
					String message = "App error: Failed to update bus stop information.";
					Settings.logger.showUserError(context, message, e);
				}
			}
		};

		// The trip id becomes busTripIds[0] in doInBackground.
		task.execute(busTripId);
	}

	/**
	 * Holds the ids fixed when the row is bound, so a tap reports that row's prediction even after
	 * the view has been reused.
	 */
	public class OnBusTripPredictionClickListener implements View.OnClickListener {

		IBusPredictionFragmentContainer _busPredictionContainer;
		private Object _busTripId;
		private Object _busStopId;

		public OnBusTripPredictionClickListener(IBusPredictionFragmentContainer busPredictionContainer, 
				Object busTripId, Object busStopId) {
			super();
			_busPredictionContainer = busPredictionContainer;
			_busTripId = busTripId;
			_busStopId = busStopId;
		}

		@Override
		public void onClick(View v) {
			_busPredictionContainer.onBusTripPredictionSelected(_busTripId, _busStopId);
		}
	}


	/**
	 * Builds each list row from one BusPrediction and colours the row of the highlighted stop.
	 */
	private class BusTripPredictionArrayAdapter extends ArrayAdapter<BusPrediction> {
		private Object _highlightedBusStopId;

		public BusTripPredictionArrayAdapter(Context context, int textViewResourceId, List<BusPrediction> busPredictions, Object highlightedBusStopId) {
			super(context, textViewResourceId, busPredictions);
			_highlightedBusStopId = highlightedBusStopId;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			// A recycled row is reused; every field below is set again, including the background,
			// so no old highlight or listener is left over.
			if (view == null) {
				view = layoutInflater.inflate( R.layout.list_view_item_bus_prediction, null);
			}

			BusPrediction bp = super.getItem(position);

			TextView lineIdText = (TextView)view.findViewById(R.id.bp_list_item_line_id);
			lineIdText.setVisibility(View.GONE);

			TextView destinationText = (TextView)view.findViewById(R.id.bp_list_item_destination_text);
			destinationText.setText("at " + bp.stopPointName);

			TextView estimatedTimeText = (TextView)view.findViewById(R.id.bp_list_item_estimated_time);
			// estimatedTime is read as milliseconds since the epoch and shown as hours and
			// minutes.
			estimatedTimeText.setText(LibConsts.timeFormatHoursMins.format(new Date(bp.estimatedTime)));

			// equals is called on the highlight id, so a null busStopId just fails to match.
			if(_highlightedBusStopId != null && _highlightedBusStopId.equals(bp.busStopId)) {
				view.setBackgroundColor(BusTripPredictionsFragment.this.getResources().getColor(R.color.list_item_bg_selected));
			} else {
				view.setBackgroundColor(Color.WHITE);
			}

			// A new listener on each bind replaces the one the recycled row had.
			view.setOnClickListener(new OnBusTripPredictionClickListener(busPredictionFragmentContainer, bp.busTripId, bp.busStopId));

			return view;
		}
	}

}

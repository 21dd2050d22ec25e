/*
 * Shows every tube line with its current status and lets the user open the details of lines that
 * have them. onCreateView inflates the layout and starts refreshData, and onStart then draws
 * whatever the cache holds, which is empty at first. refreshData runs an AsyncTask that shows the
 * host's progress bar, loads all statuses off the UI thread into a DataCache, and on success
 * replaces the cache, records the time and rebuilds the list. Rows are drawn by the inner adapter,
 * and a tap on a status with details calls the host's configureDetailFragment. The host's refresh
 * menu item also calls refreshData.
 */
package info.obneto.a2beasy.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.obneto.a2beasy.R;
import info.obneto.a2beasy.common.Settings;
import info.obneto.a2beasy.transport.DataCache;
import info.obneto.a2beasy.transport.TflApiException;
import info.obneto.a2beasy.transport.tube.LineStatus;
import info.obneto.a2beasy.transport.tube.TflTubeLineStatusDao;
import info.obneto.lib.AsyncTaskResult;
import info.obneto.lib.LibConsts;
import info.obneto.lib.LibFuncs;
import info.obneto.lib.ui.IDataFragment;

import java.util.Date;
import java.util.List;

public class TubeLineStatusListFragment extends Fragment implements IDataFragment {

    private static final String LOG_TAG = TubeLineStatusListFragment.class.getSimpleName();
    private Context _context;
    private LayoutInflater _layoutInflater;
    private View _fragmentView;
    /**
     * The host activity, set in onAttach; it supplies the progress bar, the colour helpers and the
     * detail navigation.
     */
    private TubeLineStatusActivity _fragmentContainer;
    /**
     * Starts empty so a refreshViews call before the first load shows an empty list.
     */
    private DataCache<LineStatus> _dataCache = new DataCache<LineStatus>();
    private ListView _contentListView;
    private TextView _dataTimestampView;
    /**
     * Zero means no successful load yet.
     */
    private long _lastUpdatedTimestamp = 0L;

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        _layoutInflater = inflater;
        _context = _layoutInflater.getContext();
        _fragmentView = _layoutInflater.inflate(R.layout.fragment_tube_line_status, container, false);
        _contentListView = (ListView) _fragmentView.findViewById(R.id.lv_content_list);
        _dataTimestampView = (TextView) _fragmentView.findViewById(R.id.data_timestamp);

        // start data refresh
        refreshData();
        return _fragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Settings.logger.v("TubeLineStatusListFragment.onAttach() called.");
        try {
            _fragmentContainer = (TubeLineStatusActivity)activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(activity.getClass().getName() + " must be a TubeLineStatusActivity");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Settings.logger.v("TubeLineStatusListFragment.onStart() called.");
        // onStart follows onCreateView, so the list is drawn from the current cache while the load
        // started there is still running.
        refreshViews();
    }

    private void refreshViews() {
        Settings.logger.v("TubeLineStatusListFragment.refreshViews() called.");
        // A new adapter is built on every refresh; the resource id 0 is never read, because the
        // overridden getView inflates its own row layout.
        ListAdapter listAdapter = new LineStatusArrayAdapter(_context, 0, _dataCache.getValues());
        _contentListView.setAdapter(listAdapter);
        _dataTimestampView.setText(getLastUpdateText());
    }

    /**
     * Gives " at " and the time in LibConsts.timeFormatHoursMins, or an empty string before the
     * first load.
     */
    private String getLastUpdateText() {
        // handle case where no data has been retrieved yet
        return (_lastUpdatedTimestamp == 0L ?
                        "" :
                        " at " + LibConsts.timeFormatHoursMins.format(new Date(_lastUpdatedTimestamp)));
    }

    @Override
    public void refreshData() {
        // start data retrieval
        AsyncTask<Object, Void, AsyncTaskResult<DataCache<LineStatus>>> task =
                new AsyncTask<Object, Void, AsyncTaskResult<DataCache<LineStatus>>>(){
                    @Override
                    protected void onPreExecute() {
                        _fragmentContainer.setProgressBarVisible(true);
                    }

                    @Override
                    protected AsyncTaskResult<DataCache<LineStatus>> doInBackground(Object... param) {
                        AsyncTaskResult result;
                        try {
                            // Loads every line's status in one call on the worker thread.
                            DataCache<LineStatus> lineStatusData = TflTubeLineStatusDao.getAll();
                            result = new AsyncTaskResult<>(lineStatusData);
                        } catch (TflApiException tae) {
                            String m = "TFL Tube line status update unavailable!";
                            result = new AsyncTaskResult<>(m, tae);
                        } catch (Exception e) {
                            String m = "Tube line status update unavailable!";
                            result = new AsyncTaskResult<>(m, e);
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(AsyncTaskResult<DataCache<LineStatus>> taskResult) {
                        // Runs on the UI thread; any exception while updating is shown to the user
                        // rather than thrown.
                        try {
                            _fragmentContainer.setProgressBarVisible(false);
                            if( !taskResult.isSucessful() ) {
                                Settings.logger.showUserError(_context, taskResult.getMessage(), taskResult.getException());
                            } else {
                                // The whole cache is replaced, so lines missing from the new data
                                // disappear from the list.
                                _dataCache = taskResult.getValue();
                                _lastUpdatedTimestamp = LibFuncs.now();
                                Settings.logger.d("TubeLineStatusListFragment data cache updated.");
                                refreshViews();
                            }
                        } catch (Exception e) {
                            String message = "App error: Failed to update tube line status information.";
                            Settings.logger.showUserError(_context, message, e);
                        }
                    }
                };

        // get data from web
        task.execute(new Object());
    }

    /**
     * Rows may be recycled, so each branch below sets both the colour and the typeface, and both
     * the listener and the icon visibility, so no row keeps settings from a line shown in it
     * earlier.
     */
    private class LineStatusArrayAdapter extends ArrayAdapter<LineStatus> {
        public LineStatusArrayAdapter(Context context, int textViewResourceId, List<LineStatus> lineStatuses) {
            super(context, textViewResourceId, lineStatuses);
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // A recycled row is reused; a new one is inflated only when none is offered.
            if(view == null)
                view = _layoutInflater.inflate(R.layout.list_view_item_tube_line_status, null);

            LineStatus ls = super.getItem(position);
            Object tubeLineId = ls.line.getId();
            TextView lineNameText = (TextView) view.findViewById(R.id.tube_line_name);
            lineNameText.setText(TubeLineStatusActivity.getTubeLineNameText(ls.line.name));
            lineNameText.setBackgroundColor(TubeLineStatusActivity.getTubeLineColour(_fragmentContainer, tubeLineId));
            lineNameText.setTextColor(TubeLineStatusActivity.getTubeLineTextColour(_fragmentContainer, tubeLineId));
            TextView statusText = (TextView) view.findViewById(R.id.tube_line_status);
            statusText.setText(ls.status.description);
            // Disrupted lines show their status in bold blue, all others in normal black.
            if(ls.status.isServiceDisrupted()) {
                statusText.setTextColor(Color.BLUE);
                statusText.setTypeface(null, Typeface.BOLD);
            }
            else {
                statusText.setTextColor(Color.BLACK);
                statusText.setTypeface(null, Typeface.NORMAL);
            }
            ImageView moreInfo = (ImageView) view.findViewById(R.id.iv_more_info);
            // Only lines with non-empty details get a click handler and the more-info icon; the
            // handler sits on the status text, not on the whole row.
            if(!LibFuncs.isNullOrEmpty(ls.statusDetails)) {
                statusText.setOnClickListener(new OnTubeLineStatusClickListener(ls.line.getId()));
                moreInfo.setVisibility(View.VISIBLE);
            }
            else {
                statusText.setOnClickListener(null);
                moreInfo.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Holds one line id and opens that line's detail in the host, which stores the id as a string
     * in the detail fragment's arguments.
     */
    public class OnTubeLineStatusClickListener implements View.OnClickListener {
        private Object _lineId;

        public OnTubeLineStatusClickListener(Object lineId){
            _lineId = lineId;
        }

        @Override
        public void onClick(View v) {
            _fragmentContainer.configureDetailFragment(_lineId);
        }
    }
}

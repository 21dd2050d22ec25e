/*
 * Shows the status details of a single tube line, fetched over the network each time the view is
 * built. The line id comes from the argument bundle, captured both in setArguments and again in
 * onCreateView. refreshData runs an AsyncTask that shows the host's progress bar, loads the line's
 * status off the UI thread and wraps either the value or the error in an AsyncTaskResult. On the
 * UI thread the result either goes to the user as an error or is stored with a timestamp and drawn
 * by refreshViews. The host must be TubeLineStatusActivity, which supplies the progress bar and
 * the colour and name helpers.
 */
package info.obneto.a2beasy.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.obneto.a2beasy.R;
import info.obneto.a2beasy.common.Settings;
import info.obneto.a2beasy.transport.TflApiException;
import info.obneto.a2beasy.transport.tube.LineStatus;
import info.obneto.a2beasy.transport.tube.TflTubeLineStatusDao;
import info.obneto.lib.AsyncTaskResult;
import info.obneto.lib.LibConsts;
import info.obneto.lib.LibFuncs;
import info.obneto.lib.ui.IDataFragment;

import java.util.Date;

public class TubeLineStatusDetailFragment extends Fragment implements IDataFragment {

    private static final String LOG_TAG = TubeLineStatusDetailFragment.class.getSimpleName();
    private Context _context;
    private LayoutInflater _layoutInflater;
    private View _fragmentView;
    /**
     * The host activity, set in onAttach; the async task and refreshViews both use it.
     */
    private TubeLineStatusActivity _fragmentContainer;
    private TextView _titleView;
    private TextView _subtitleView;
    private TextView _statusDetailsView;
    private TextView _dataTimestampView;
    /**
     * Read as a String from the arguments and passed to the task as its only parameter.
     */
    private Object _lineId = null;
    /**
     * Null until the first successful load; refreshViews is only called after one.
     */
    private LineStatus _lineStatus = null;
    /**
     * Zero means nothing has been loaded yet and makes getLastUpdateText return an empty string.
     */
    private long _lastUpdatedTimestamp = 0L;

    /**
     * Initial call to build the fragment view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        _layoutInflater = inflater;
        // The inflater's context is kept for the error toasts shown from onPostExecute.
        _context = _layoutInflater.getContext();
        _fragmentView = _layoutInflater.inflate(R.layout.fragment_tube_line_status, container, false);
        _titleView = (TextView) _fragmentView.findViewById(R.id.tls_header_title);
        _subtitleView = (TextView) _fragmentView.findViewById(R.id.tls_header_subtitle);
        _statusDetailsView = (TextView) _fragmentView.findViewById(R.id.tv_status_details);
        _dataTimestampView = (TextView) _fragmentView.findViewById(R.id.data_timestamp);

        // A fragment restored after a recreation gets its arguments without setArguments, so the
        // line id is read from them again here.
        _lineId = getArguments().getString(TubeLineStatusActivity.LINE_ID);
        // start data refresh
        refreshData();
        return _fragmentView;
    }

    @Override
    public void setArguments(Bundle args)
    {
        super.setArguments(args);
        _lineId = args.getString(TubeLineStatusActivity.LINE_ID);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Settings.logger.v("TubeLineStatusDetailFragment.onAttach() called.");
        try {
            // A failed cast is thrown again with a message naming the activity class.
            _fragmentContainer = (TubeLineStatusActivity)activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(activity.getClass().getName() + " must implement TubeLineStatusActivity");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Settings.logger.v("TubeLineStatusDetailFragment.onStart() called.");
    }

    /**
     * The subtitle only gets the line colours here; its text is not set.
     */
    private void refreshViews() {
        Settings.logger.v("TubeLineStatusDetailFragment.refreshViews() called.");
        int tubeLineTextColour = TubeLineStatusActivity.getTubeLineTextColour(_fragmentContainer, _lineStatus.line.getId());
        int tubeLineBackgroundColour = TubeLineStatusActivity.getTubeLineColour(_fragmentContainer, _lineStatus.line.getId());
        _titleView.setText(TubeLineStatusActivity.getTubeLineNameText(_lineStatus.line.name));
        _titleView.setTextColor(tubeLineTextColour);
        _titleView.setBackgroundColor(tubeLineBackgroundColour);
        _subtitleView.setTextColor(tubeLineTextColour);
        _subtitleView.setBackgroundColor(tubeLineBackgroundColour);
        _statusDetailsView.setText(_lineStatus.statusDetails);
        _dataTimestampView.setText(getLastUpdateText());
    }

    /**
     * Gives " at " followed by the time in LibConsts.timeFormatHoursMins, or an empty string
     * before the first load.
     */
    private String getLastUpdateText() {
        // handle case where no data has been retrieved yet
        return (_lastUpdatedTimestamp == 0L ?
                "" :
                " at " + LibConsts.timeFormatHoursMins.format(new Date(_lastUpdatedTimestamp)));
    }

    @Override
    public void refreshData() {
        Settings.logger.v("TubeLineStatusDetailFragment.refreshData() called.");
        // start data retrieval
        AsyncTask<Object, Void, AsyncTaskResult<LineStatus>> task =
                new  AsyncTask<Object, Void, AsyncTaskResult<LineStatus>>(){
                    @Override
                    protected void onPreExecute() {
                        _fragmentContainer.setProgressBarVisible(true);
                    }

                    @Override
                    protected AsyncTaskResult<LineStatus> doInBackground(Object... param) {
                        AsyncTaskResult result;
                        try {
                            Object lineId = param[0];
                            LineStatus lineStatusData = TflTubeLineStatusDao.getByLineId(lineId);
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
                    protected void onPostExecute(AsyncTaskResult<LineStatus> taskResult) {
                        // Runs on the UI thread; any exception while updating is shown to the user
                        // rather than thrown.
                        try {
                            _fragmentContainer.setProgressBarVisible(false);
                            if( !taskResult.isSucessful() ) {
                                Settings.logger.showUserError(_context, taskResult.getMessage(), taskResult.getException());
                            } else {
                                _lineStatus = taskResult.getValue();
                                // The timestamp is the time the result arrived on the device, not
                                // a time taken from the data.
                                _lastUpdatedTimestamp = LibFuncs.now();
                                Settings.logger.d("TubeLineStatusDetailFragment data cache updated.");
                                refreshViews();
                            }
                        } catch (Exception e) {
                            String message = "App error: Failed to update tube line status information.";
                            Settings.logger.showUserError(_context, message, e);
                        }
                    }
                };

        // get data from web
        task.execute(_lineId);
    }
}

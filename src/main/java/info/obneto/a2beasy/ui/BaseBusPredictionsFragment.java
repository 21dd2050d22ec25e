/*
 * Base for the bus prediction screens. It inflates the shared prediction layout, keeps references
 * to the title, column header, list and timestamp views for subclasses to fill, and requires the
 * host activity to implement IBusPredictionFragmentContainer. The lifecycle sets things up in
 * order: onAttach captures the container, onCreateView binds the views, and onStart calls the
 * subclass's refreshViews. Because of that order, refreshViews can run before any data exists and
 * must cope with it. The last-update time is stored here and turned into display text.
 */
package info.obneto.a2beasy.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import info.obneto.a2beasy.R;
import info.obneto.a2beasy.common.Settings;
import info.obneto.lib.LibConsts;
import info.obneto.lib.ui.IDataFragment;

import java.util.Date;

public abstract class BaseBusPredictionsFragment extends Fragment implements IDataFragment {
	
	/**
	 * Set in onAttach, so it stays null until the fragment is attached.
	 */
	IBusPredictionFragmentContainer busPredictionFragmentContainer;
	Context context;
	
	LayoutInflater layoutInflater;
	View fragmentView;
	TextView title, subtitle, col1Header, col2Header, col3Header, dataTimestamp;
	ListView listView;	
    private long _lastUpdatedTimestamp = 0L;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);

        this.layoutInflater = inflater;
        // Subclasses use this context for their list adapters and error messages.
        this.context = this.layoutInflater.getContext();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        this.fragmentView = this.layoutInflater.inflate(R.layout.fragment_bus_predictions, container, false);

        this.title = (TextView)this.fragmentView.findViewById(R.id.bsd_title);
        this.subtitle = (TextView)this.fragmentView.findViewById(R.id.bsd_subtitle);
        this.col1Header = (TextView)this.fragmentView.findViewById(R.id.bsd_header1);
        this.col2Header = (TextView)this.fragmentView.findViewById(R.id.bsd_header2);
        this.col3Header = (TextView)this.fragmentView.findViewById(R.id.bsd_header3);
        this.listView = (ListView)this.fragmentView.findViewById(R.id.bsd_lv_content);
        this.dataTimestamp = (TextView)this.fragmentView.findViewById(R.id.bsd_data_timestamp);
        return this.fragmentView;
    } // end onCreateView()

	public void onAttach(Activity activity) {
        super.onAttach(activity);
        Settings.logger.v("BaseBusPredictionFragment.onAttach() called.");

        try {
        	// A host that does not implement the interface fails at once with its class name in
        	// the message, instead of failing later on the first callback.
        	busPredictionFragmentContainer = (IBusPredictionFragmentContainer) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.getClass().getName()
            		+ " must implement IBusPredictionFragmentContainer");
        } // end try
    } // end onAttach()

	@Override
	public void onStart() {
		super.onStart();
		Settings.logger.v("BaseBusPredictionsFragment onStart() called.");
		this.refreshViews();
	} // end onStart()

	/**
	 * Runs on every onStart, possibly before onCreateView data or any fetch, so implementations
	 * must check their own state first.
	 */
	abstract void refreshViews();
	
	void setLastUpdatedTimestamp(long lastUpdatedTimestamp) {
		this._lastUpdatedTimestamp = lastUpdatedTimestamp;
	} // end setLastUpdatedTimestamp
	
	/**
	 * Gives "" while the timestamp is still 0L, meaning never updated. Otherwise it gives " at "
	 * followed by the time formatted with timeFormatHoursMins.
	 */
	String getLastUpdateText() {
		String lastUpdateText = "";
		if (this._lastUpdatedTimestamp != 0L) {
			lastUpdateText = " at " + LibConsts.timeFormatHoursMins.format(new Date(this._lastUpdatedTimestamp));
		} // end if
		return lastUpdateText;
	} // end getLastUpdateText
	
} // end class

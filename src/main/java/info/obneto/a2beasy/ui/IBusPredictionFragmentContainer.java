/*
 * Callbacks a host activity receives when a prediction row is tapped, naming the item and what to
 * highlight.
 */
package info.obneto.a2beasy.ui;

import info.obneto.lib.ui.IDataFragmentContainer;

public interface IBusPredictionFragmentContainer extends IDataFragmentContainer {
	void onBusTripPredictionSelected(Object busTripId, Object highlightBusStopId);
	void onBusStopPredictionSelected(Object busStopId, Object highlightBusTripId);
}

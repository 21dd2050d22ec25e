/*
 * Builds and starts intents for the app's screens and for external URIs. Instance methods use the
 * Context given to the constructor, while the static helpers take one on each call. openAppOrWeb
 * tries an app URI first and opens the web URL when no activity can handle it.
 */
package info.obneto.a2beasy.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import info.obneto.a2beasy.R;

public class Navigator {

	private Context _context;
	
	public Navigator(Context context) {
		_context = context;
	}

	public void navToMap() {
		Intent intent = new Intent(_context, MainActivity.class);
		_context.startActivity(intent);
	}

	public  void navToLocationOnMap(LatLng latLng) {
		Intent intent = new Intent(_context, MainActivity.class);
		// MainActivity.handleIntent reads this action and both extras and stores them as the map's
		// centre.
		intent.setAction(MainActivity.ACTION_GO_TO_LOCATION);
		intent.putExtra(MainActivity.EXTRA_LATITUDE, latLng.latitude);
		intent.putExtra(MainActivity.EXTRA_LONGITUDE, latLng.longitude);
		_context.startActivity(intent);
	}
	
	public  void navToTubeLineStatus() {
		Intent intent = new Intent(_context, TubeLineStatusActivity.class);
		intent.setAction(TubeLineStatusActivity.ACTION_SHOW_STATUS_LIST);
		_context.startActivity(intent);
	}

	public void navToTubeLineStatusDetail(Object lineId) {
		Intent intent = new Intent(_context, TubeLineStatusActivity.class);
		intent.setAction(TubeLineStatusActivity.ACTION_SHOW_STATUS_DETAIL);
		// The id is sent as a string, so any id type works; a null id throws here.
		intent.putExtra(TubeLineStatusActivity.LINE_ID, lineId.toString());
		_context.startActivity(intent);
	}

	public void navToTubeStaticMap() {
		Intent intent = new Intent(_context, ZoomableStaticMapActivity.class);
		// The zoomable viewer is told which drawable to show by its resource id.
		intent.putExtra(ZoomableStaticMapActivity.DRAWABLE_RES_ID, R.drawable.tube_medium_zoned);
		_context.startActivity(intent);
	}

	public void navToRailAndTubeStaticMap() {
		Intent intent = new Intent(_context, ZoomableStaticMapActivity.class);
		intent.putExtra(ZoomableStaticMapActivity.DRAWABLE_RES_ID, R.drawable.london_rail_and_tube_services_map);
		_context.startActivity(intent);
	}
	
	public void navToSettings() {
		Intent intent = new Intent(_context, SettingsActivity.class);
		_context.startActivity(intent);
	}

	
	public static void openUri(Context context, String uri) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		context.startActivity(i);
	}

	public static void openUri(Context context, String uri, int intentHeaderResId) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// The chooser is titled with the given string resource and lets the user pick an app.
		Intent chooser = Intent.createChooser(intent, context.getResources().getString(intentHeaderResId));
		context.startActivity(chooser);
	}

	public static void openAppOrWeb(Context context, String appUri, String webUrl) {
		try {
			openUri(context, appUri);
		} catch (ActivityNotFoundException anfe) {
			openUri(context, webUrl);
		}
	}

}

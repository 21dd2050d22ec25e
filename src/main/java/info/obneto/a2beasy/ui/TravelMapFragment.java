/*
 * Shows a Google map of cycle hire stations, bus stops and traffic cameras around the camera
 * target, and keeps those markers current with background tasks. onResume restores the saved
 * camera and posts a delayed check; the check calls actionUpdateMarkers when no search has run
 * yet, the last one is too old, or the map has moved more than half the search radius.
 * actionUpdateMarkers then starts one radius search for each enabled layer, draws the search
 * circle and prunes markers outside it. Three MapMarkerCache instances pair each marker with its
 * entity: a marker tap starts a single-entity fetch, and when that fetch finishes its result goes
 * into the cache and the info window opens, built by MapMarkerSnippetAdapter from the cached
 * entity. Only the single-entity fetches are placed in the task register that drives the progress
 * bar and that onStop cancels; onPause saves the camera and removes any pending check.
 */
package info.obneto.a2beasy.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.BubbleIconFactory;

import info.obneto.a2beasy.R;
import info.obneto.a2beasy.common.A2bEasyException;
import info.obneto.a2beasy.common.Settings;
import info.obneto.a2beasy.transport.DataCache;
import info.obneto.a2beasy.transport.RadiusUpdateCriteria;
import info.obneto.a2beasy.transport.TflApiException;
import info.obneto.a2beasy.transport.bicycle.BicycleStation;
import info.obneto.a2beasy.transport.bicycle.TflBicycleStationDao;
import info.obneto.a2beasy.transport.bus.BusPrediction;
import info.obneto.a2beasy.transport.bus.BusStop;
import info.obneto.a2beasy.transport.bus.TflBusPredictionDao;
import info.obneto.a2beasy.transport.bus.TflBusStopDao;
import info.obneto.a2beasy.transport.traffic.TflTrafficCameraDao;
import info.obneto.a2beasy.transport.traffic.TrafficCamera;
import info.obneto.gmaps.GmapFuncs;
import info.obneto.gmaps.MapMarkerCache;
import info.obneto.lib.AsyncTaskResult;
import info.obneto.lib.DisplayMetricsHelper;
import info.obneto.lib.LibConsts;
import info.obneto.lib.LibFuncs;
import info.obneto.lib.ui.IDataFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

//--------------------------------------------------------------------------------------
//
//                          *** TravelMapFragment ***
//
//--------------------------------------------------------------------------------------

@SuppressWarnings({ "unused" })
public class TravelMapFragment
extends Fragment
implements IDataFragment
{
  // Taken from the child SupportMapFragment in initialiseMapFragment. Most helpers dereference it
  // without a null check, so they need onCreateView to have run first; only saveMapPosition and
  // actionCheckToUpdateMarkers test it for null.
  private GoogleMap                     _googleMap;
  private SupportMapFragment            _googleMapFragment;
  // Builds the green bubble icon for the geocoder marker; the bus stop factory below builds red
  // bubbles labelled with each stop's indicator.
  private BubbleIconFactory             _geocoderIconFactory;
  private BubbleIconFactory             _busStopIconFactory;
  // Each cache maps a map marker to the entity it shows and can look up in both directions (marker
  // to id, id to marker). Click handling and the info window adapter rely on this to find the
  // entity behind a marker.
  private MapMarkerCache<BicycleStation> _bicycleStationModel;
  private MapMarkerCache<BusStop>        _busStopModel;
  private MapMarkerCache<TrafficCamera>  _trafficCameraModel;
  private LayoutInflater                _layoutInflater;
  private Context                       _context;
  private ProgressBar                   _dataUpdateProgressBar;
  // There is at most one geocoder marker; actionAddGeocoderResultMarker removes the previous one
  // before adding a new one. Taps on it are consumed and start no fetch.
  private Marker                        _geocoderResultMarker;
  // Set by the single-entity fetch tasks when they finish, and used by actionHandleBackPressed to
  // close an open info window. It can be null when the marker was removed while its fetch was
  // running.
  private Marker                        _lastMarkerClicked;
  // Created lazily on the first update and moved after that; reset to null in onCreateView, so a
  // new view draws a fresh circle.
  private Circle                        _markerUpdateCircle;
  // Centre and radius of the most recent radius search. It is set only when at least one layer
  // search starts, so while every layer is disabled it stays null and each scheduled check runs a
  // full update.
  private RadiusUpdateCriteria          _lastUpdateCriteria;
  // Time the last update was launched, not finished; 0 from the constructor makes the time test
  // pass on the first check as well.
  private long                          _lastMarkerUpdateTimestamp;
  private LinearLayout                  _mapFragmentLayout;
  // Holds only the tasks that fetch one marker's details; the radius search tasks never register
  // here. A non-empty list shows the progress bar.
  private final List<AsyncTask>         _runningTasksRegister;
  // Posts _markerUpdateRunnable with a delay; a no-argument Handler is bound to the looper of the
  // thread that creates the fragment.
  private final Handler                 _handler = new Handler();
  private TextView                      _tflCreditText;

  public TravelMapFragment()
  {
    super();
    // Creating the caches here keeps the fields non-null before any view exists; onCreateView
    // replaces them with fresh ones.
    _bicycleStationModel = new MapMarkerCache<>();
    _busStopModel        = new MapMarkerCache<>();
    _trafficCameraModel  = new MapMarkerCache<>();
    // A null criteria together with a zero timestamp forces the first scheduled check to run a
    // full marker update.
    _lastUpdateCriteria  = null;
    _lastMarkerUpdateTimestamp = 0;
    _runningTasksRegister = new LinkedList<>();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    // The inflater is kept because the info window adapter inflates its layout long after
    // onCreateView returns.
    _layoutInflater = inflater;
    _context        = _layoutInflater.getContext();
    // The map fragment, progress bar and credit text are looked up in this layout, so it must
    // contain those ids before initialiseMapFragment runs.
    View view       = _layoutInflater.inflate(R.layout.fragment_live_travel_map, container, false);

    _dataUpdateProgressBar = (ProgressBar) view.findViewById(R.id.pbLtmUpdating);
    _mapFragmentLayout     = (LinearLayout) view.findViewById(R.id.llLtmMapFragment);
    _tflCreditText = (TextView) view.findViewById(R.id.ltm_tv_tfl_credit);

    // Wire up the Google Map
    initialiseMapFragment();

    // The bubble factories need the context captured above, which is why they are built here and
    // not in the constructor.
    _geocoderIconFactory = new BubbleIconFactory(_context);
    _geocoderIconFactory.setTextAppearance(_context, R.style.BubbleMarkerText);
    _geocoderIconFactory.setStyle(BubbleIconFactory.Style.GREEN);

    _busStopIconFactory = new BubbleIconFactory(_context);
    _busStopIconFactory.setTextAppearance(_context, R.style.Bubble_TextAppearance_Light);
    _busStopIconFactory.setStyle(BubbleIconFactory.Style.RED);

    // The caches are replaced here as well as in the constructor, so each new view starts with
    // empty caches and no marker ids or search circle from an earlier map.
    _bicycleStationModel = new MapMarkerCache<>();
    _busStopModel        = new MapMarkerCache<>();
    _trafficCameraModel  = new MapMarkerCache<>();
    _markerUpdateCircle  = null;

    return view;
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // The camera is saved before pending checks are removed, so the next onResume can restore the
    // same view.
    saveMapPosition();
    // Removes the queued marker check so no update runs while the fragment is paused; onResume
    // queues a new one.
    actionCancelPendingMarkerUpdates();
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // Cancels only the registered detail fetches. Radius searches keep running and, when they
    // finish, test the layer settings again before adding markers.
    actionCancelUpdates();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Saving here as well covers the case where the state is saved without a later onPause of this
    // fragment.
    saveMapPosition();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    Settings.logger.v("TravelMapFragment onResume() called.");
    // Restoring comes first so that the delayed check measures distance from the restored camera
    // target rather than the map's default position.
    restoreMapPosition();
    // Posts a delayed check; whether checks repeat afterwards depends on the auto-update setting
    // read inside the runnable.
    actionQueueCheckToRefreshMarkers();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    // The screen width in dp changes with rotation, so the credit text may switch between
    // right-aligned and centred.
    configureTflCreditPostion();
  }

  private void initialiseMapFragment()
  {
    // The map fragment is a child of this fragment's layout, so it is found through the child
    // fragment manager rather than the activity's.
    _googleMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fGoogleMap);
    // The map is obtained synchronously here; every later map call in this class uses this
    // reference.
    _googleMap         = _googleMapFragment.getMap();

    _googleMap.setMyLocationEnabled(true);
    _googleMap.setBuildingsEnabled(true);
    // Info window contents are built by MapMarkerSnippetAdapter from the cache entries, not from
    // marker snippets.
    _googleMap.setInfoWindowAdapter(new MapMarkerSnippetAdapter());

    GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener()
    {
      @Override
      public boolean onMarkerClick(Marker marker)
      {
        // Returning true consumes the tap, so the map does not apply its default behaviour of
        // centring and opening the info window; the fetch task opens the window later with fresh
        // data.
        boolean handled = true;

        try {
          Settings.logger.v(getClass().getName() + " onMarkerClick() called, title=" + marker.getTitle());

          // The geocoder marker belongs to no cache, so its tap is consumed here and shows
          // nothing.
          if (marker.equals(_geocoderResultMarker))
            return handled;

          // The caches are checked in order bus stop, cycle station, traffic camera; the first one
          // that knows the marker decides which fetch runs.
          Object busStopId = _busStopModel.getEntityId(marker);
          if (busStopId != null) {
            // Start async tasks to update existing marker entity and show snippet.
            initiateShowBusStopMarkerSnippet(busStopId);
            // Shift map up so that the info window can be shown.
            LatLng latLng = calculateCameraLatLngForInfoWindow(marker.getPosition());
            // The camera keeps its zoom and only moves so the marker sits below the centre,
            // leaving room for the window above it.
            animateMapCamera(latLng);

            return handled;
          }

          Object bicycleStationId = _bicycleStationModel.getEntityId(marker);
          if (bicycleStationId != null) {
            initiateShowBicycleStationMarkerSnippet(bicycleStationId);
            LatLng latLng = calculateCameraLatLngForInfoWindow(marker.getPosition());
            animateMapCamera(latLng);

            return handled;
          }

          Object trafficCameraId = _trafficCameraModel.getEntityId(marker);
          if (trafficCameraId != null) {
            initiateShowTrafficCameraMarkerSnippet(trafficCameraId);
            LatLng latLng = calculateCameraLatLngForInfoWindow(marker.getPosition());
            animateMapCamera(latLng);

            return handled;
          }

        }
        catch (Exception e) {
          // unlikely to occur but let's keep things tidy
          String message = "Error while handling map marker click.";
          Settings.logger.showUserError(_context, message, e);
        }

        // Reached for a marker in no cache or after an error; returning false lets the map handle
        // the tap in its default way.
        return false;
      }
    };
    _googleMap.setOnMarkerClickListener(onMarkerClickListener);

    // Positioning runs once the map is wired, during onCreateView, and again on each configuration
    // change.
    configureTflCreditPostion();
  }

  @Override
  public void refreshData()
  {
    // Runs a full update at once, skipping the distance and age tests that the scheduled check
    // applies.
    actionUpdateMarkers();
  }

  private void saveMapPosition()
  {
    // Skipped when no map was obtained, since the camera position is read from it.
    if (_googleMap != null)
      Settings.get().setLtmSavedMapState(getCurrentMapPosition(), _googleMap.getCameraPosition().zoom);
  }

  private void restoreMapPosition()
  {
    // Applies both the saved location and the saved zoom from Settings, so a resumed map shows the
    // same view as when it paused.
    moveAndZoomMapCamera(Settings.get().getLtmSavedMapLocation(), Settings.get().getLtmSaveMapZoom());
  }

  private void configureTflCreditPostion()
  {
    //--------------------------------------------------------------------------------------------
    try {
      // Configure position of TFL credit info depending on available screen space.

      int screenWidthInDp = DisplayMetricsHelper.getScreenWidthInDp(getActivity());
      // New parameters are built each time so that rules from an earlier call do not stay on the
      // view.
      RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT
      );

      // For example a 360dp wide phone puts the credit at the bottom right, while an 800dp wide
      // screen centres it horizontally at the bottom.
      if (screenWidthInDp < 600)          // arbitrary small screen width in dp
        lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      else
        lParams.addRule(RelativeLayout.CENTER_IN_PARENT);

      // Both branches also pin the text to the bottom edge.
      lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      _tflCreditText.setLayoutParams(lParams);
    }
    //--------------------------------------------------------------------------------------------
    catch (Exception e) {
      // On failure the credit keeps its current layout and only a log entry is written.
      Settings.logger.e("Couldn't determine screen width to adjust TFL credit position!", e);
    }
  }

  private void registerAsyncTask(AsyncTask newTask)
  {
    _runningTasksRegister.add(newTask);
    // Every register change re-syncs the progress bar, so the bar follows the size of the
    // register.
    syncUpdateProgressBarDisplay();
  }

  private void unregisterAsyncTask(AsyncTask task)
  {
    // Called from each detail task's onPostExecute, which removes the bar once the last running
    // fetch completes.
    _runningTasksRegister.remove(task);
    syncUpdateProgressBarDisplay();
  }

  private void abortAsyncTasks()
  {
    // Nothing is cancelled when the register is empty, but the bar is still synced below.
    int numberOfTasks = _runningTasksRegister.size();
    if (numberOfTasks != 0) {
      for (AsyncTask task : _runningTasksRegister) {
        // cancel(true) may interrupt the background thread; a cancelled AsyncTask gets onCancelled
        // rather than onPostExecute, so it would never unregister itself.
        task.cancel(true);
      }

      // should this really be here?
      // or should be it up to checking code in post-execute?
      _runningTasksRegister.clear();

    }

    // After the clear above the register is empty, so this hides the bar.
    syncUpdateProgressBarDisplay();
  }

  private void syncUpdateProgressBarDisplay()
  {
    // Visibility is changed only when it differs from the target: GONE for an empty register,
    // VISIBLE otherwise. It needs the progress bar looked up in onCreateView.
    if (_runningTasksRegister.size() == 0 && _dataUpdateProgressBar.getVisibility() != View.GONE)
      _dataUpdateProgressBar.setVisibility(View.GONE);
    else if (_runningTasksRegister.size() != 0 && _dataUpdateProgressBar.getVisibility() != View.VISIBLE)
      _dataUpdateProgressBar.setVisibility(View.VISIBLE);
  }

  // =============================================================================================
  //                           *** Internal UI actions ***
  // =============================================================================================

  void actionGoToLocation(LatLng latLng)
  {
    // Jumps straight to the location at the default zoom from Settings; package visibility lets
    // other classes in this package move the map.
    moveAndZoomMapCamera(latLng);
  }

  private void actionCancelUpdates()
  {
    abortAsyncTasks();
  }

  private void actionQueueCheckToRefreshMarkers()
  {
    // Syncing first means a resume with no running fetch hides any bar still visible from before.
    syncUpdateProgressBarDisplay();

    // Remove existing updates from the queue, then add the runnable with a new delay.
    _handler.removeCallbacks(_markerUpdateRunnable);
    // Removing the runnable before posting keeps at most one pending check, so repeated calls only
    // restart the delay.
    _handler.postDelayed(_markerUpdateRunnable, Settings.get().ltmMarkerUpdateCheckFequency);
  }

  // -- runs on UI thread after specified delay
  private final Runnable _markerUpdateRunnable = new Runnable()
  {
    // Runs on the handler's thread once the delay has passed.
    @Override
    public void run()
    {
      // The check decides by itself whether a full update is needed; the runnable only schedules
      // it.
      actionCheckToUpdateMarkers();

      // With auto update off, only one check runs after each resume; with it on, the check repeats
      // at the configured interval until onPause removes it.
      if (Settings.get().isAutoUpdateMarkers() == true) {
        // Add the processing again with a delay.
        actionQueueCheckToRefreshMarkers();
      }
    }
  };

  // -- runs on UI thread after delay
  private void actionCheckToUpdateMarkers()
  {
    // Nothing runs until the map exists, and each test below reads the camera target.
    if (_googleMap != null) {
      boolean updateMarkers = false;

      // The tests go in order: no earlier search, then age of the last update, then distance
      // moved. Example: a last search of radius 1000 at point A with the camera now 600 from A
      // gives 600 > 500, so an update runs; at 400 from A it runs only if the time limit has
      // passed.
      if (_lastUpdateCriteria == null)
        updateMarkers = true;
      else if (LibFuncs.now() > _lastMarkerUpdateTimestamp + Settings.get().ltmMarkerUpdateMaxTimeThreashold)
        updateMarkers = true;
      else {
        // Distance is measured from the centre of the last search to the current camera target.
        double distance = GmapFuncs.distanceBetween(_lastUpdateCriteria.getLatLng(), getCurrentMapPosition());
        if (distance > _lastUpdateCriteria.getRadius() * 0.5)
          updateMarkers = true;
      }

      if (updateMarkers == true)
        actionUpdateMarkers();
    }
  }

  private void actionCancelPendingMarkerUpdates()
  {
    // Only the pending check is removed; running tasks are untouched.
    _handler.removeCallbacks(_markerUpdateRunnable);
  }

  // -- runs on UI thread
  private void actionUpdateMarkers()
  {
    // Searches centre on the camera target rather than on the device location.
    LatLng latLng    = getCurrentMapPosition();
    double updateRadius = Settings.get().getLtmMarkerRadius();

    // One criteria object is shared by every layer search started here, and it is also what
    // _lastUpdateCriteria records.
    RadiusUpdateCriteria updateCriteria = new RadiusUpdateCriteria(latLng, updateRadius);

    // Get data updates if hire docks overlay is enabled
    if (Settings.get().isShowBicycleStations() == true) {
      // A disabled layer has its cache flushed instead, so its markers stop being tracked even
      // when the layer was turned off between checks.
      initiateGetBicycleStationsWithinRadius(updateCriteria);
    }
    else {
      _bicycleStationModel.flush(false);
    }

    if (Settings.get().isShowBusStops() == true) {
      initiateUpdateBusStopsWithinRadius(updateCriteria);
    }
    else {
      _busStopModel.flush(false);
    }

    if (Settings.get().isShowTrafficCameras() == true) {
      initiateGetTrafficCamerasWithinRadius(updateCriteria);
    }
    else {
      _trafficCameraModel.flush(false);
    }

    // Turn Google Traffic layer on or off as requested
    boolean isShowGoogleTraffic = Settings.get().isShowGoogleTraffic();
    // The traffic layer is set on every update, so a settings change takes effect on the next
    // check or refresh.
    _googleMap.setTrafficEnabled(isShowGoogleTraffic);

    // draw or move the radius indicator
    drawMarkerUpdateCircle(updateCriteria.getLatLng(), updateCriteria.getRadius());
    // Pruning runs at once against the new centre, before any search result arrives, so markers
    // from the old area disappear first and new ones are added as each search task finishes.
    actionPruneMarkers(latLng, updateRadius);

    // The timestamp records when searches were launched, so a slow or failed search still counts
    // as a recent update.
    _lastMarkerUpdateTimestamp = LibFuncs.now();
  }

  private void actionPruneMarkers(LatLng latLng, double radius)
  {
    // Remove markers outside the update radius from all datasets.

    _bicycleStationModel.pruneMarkers(latLng, radius);
    // The same centre and radius are applied to all three caches, matching the searches just
    // started.
    _busStopModel.pruneMarkers(latLng, radius);
    _trafficCameraModel.pruneMarkers(latLng, radius);
  }

  void actionAddGeocoderResultMarker(LatLng latLng, String markerLabel)
  {
    // Called from outside this class, so the label is logged to help trace geocoder results.
    Settings.logger.d("Setting Geocoder Marker for: " + markerLabel);

    // Removing the old marker first keeps a single geocoder marker on the map.
    actionRemoveGeocoderResultMarker();
    // The camera pans to the result while keeping its zoom.
    animateMapCamera(latLng);

    // The label becomes the bubble text; the marker gets no title, so the info window adapter has
    // no entry for it.
    Bitmap iconBitmap = _geocoderIconFactory.makeIcon(markerLabel);
    MarkerOptions markerOptions = new MarkerOptions()
      .icon(BitmapDescriptorFactory.fromBitmap(iconBitmap))
      .position(latLng);

    // Remember we only have one dynamic geocoder result marker
    // that we remove and replace as required.
    _geocoderResultMarker = _googleMap.addMarker(markerOptions);
  }

  private void actionRemoveGeocoderResultMarker()
  {
    // Safe to call when no geocoder marker exists; the field is cleared so later clicks compare
    // against null.
    if (_geocoderResultMarker != null) {
      _geocoderResultMarker.remove();
      _geocoderResultMarker = null;
    }
  }

  boolean actionHandleBackPressed()
  {
    // Returns true only when the last detail marker still has its window open; the window is
    // hidden and the back press counts as handled.
    boolean isHandled = false;

    if (_lastMarkerClicked != null) {
      if (_lastMarkerClicked.isInfoWindowShown() == true) {
        _lastMarkerClicked.hideInfoWindow();
        isHandled = true;
      }
    }

    return isHandled;
  }

  // =============================================================================================
  //                                  *** UI helpers ***
  // =============================================================================================

  private LatLng getCurrentMapPosition()
  {
    // The camera target is the centre of the map view, which is the point every search and prune
    // uses.
    return _googleMap.getCameraPosition().target;
  }

  private Marker addMarker(LatLng latLng, int iconResourceId)
  {
    // Adds a marker with an empty title, no snippet and no camera move; used for cycle station and
    // camera pins.
    return addMarker("", latLng, iconResourceId, null, false);
  }

  private Marker addMarker(String title, LatLng latLng, int iconResourceId, String snippet, boolean moveCameraToMarker)
  {
    MarkerOptions markerOptions = new MarkerOptions();
    markerOptions.title(title);
    markerOptions.position(latLng);

    // A null snippet is left unset rather than written onto the marker.
    if (snippet != null)
      markerOptions.snippet(snippet);

    // A resource id of 0 leaves the map's default marker icon in place.
    if (iconResourceId != 0) {
      markerOptions.icon(BitmapDescriptorFactory.fromResource(iconResourceId));
    }

    Marker newMarker = _googleMap.addMarker(markerOptions);

    // When asked, the camera pans to the new marker at its current zoom.
    if (moveCameraToMarker == true)
      animateMapCamera(latLng);

    return newMarker;
  }

  private void drawMarkerUpdateCircle(LatLng centre, double radius)
  {
    // The circle is created once and then moved and resized, so repeated updates never stack
    // circles; its radius is in metres on the map.
    if (_markerUpdateCircle == null) {
      CircleOptions circleOptions = new CircleOptions()
        .center(centre)
        .radius(radius);

      // A fixed blue 3px outline with no fill keeps the markers inside it visible.
      final int strokeColour = Color.BLUE;
      final float strokeWidth = 3;
      circleOptions.strokeColor(strokeColour);
      circleOptions.strokeWidth(strokeWidth);

      _markerUpdateCircle = _googleMap.addCircle(circleOptions);
    }
    else {
      _markerUpdateCircle.setRadius(radius);
      _markerUpdateCircle.setCenter(centre);
    }
  }

  private void animateMapCamera(LatLng latLng)
  {
    // The current zoom is kept so that only the centre changes.
    final float zoom = _googleMap.getCameraPosition().zoom;
    animateZoomMapCamera(latLng, zoom);
  }

  private void animateZoomMapCamera(LatLng latLng, float zoom)
  {
    // The animation length comes from Settings; the null callback means nothing runs when it ends.
    final int animateDuration = Settings.get().defaultMapCameraAnimationSpeed;
    _googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom), animateDuration, null);
  }

  private void moveAndZoomMapCamera(LatLng latLng)
  {
    // Used for explicit navigation, so it resets zoom to the configured default instead of keeping
    // the current one.
    moveAndZoomMapCamera(latLng, Settings.get().getLtmDefaultMapZoom());
  }

  private void moveAndZoomMapCamera(LatLng latLng, float zoom)
  {
    // Move and then spin the camera to the requested zoom.

    final int animateDuration = 1000;
    _googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    // The camera jumps to the location at once and then runs a fixed one-second zoom animation to
    // the same zoom.
    _googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom), animateDuration, null);
  }

  private LatLng calculateCameraLatLngForInfoWindow(LatLng initialLatLng)
  {
    // Move the camera target up by a quarter of the _mapFragmentLayout height so that the
    // info window above the marker has room to be shown.

    final int containerHeight = _mapFragmentLayout.getHeight();
    // The projection converts between map coordinates and screen pixels of the map as it is
    // currently shown.
    Projection projection     = _googleMap.getProjection();

    Point initialScreenPosition = projection.toScreenLocation(initialLatLng);
    final int screenPosX  = initialScreenPosition.x;
    // Screen y grows downward, so subtracting moves the point up. Example: a container 800px high
    // and a marker at y=500 give a target at y=300, leaving the marker 200px below the new centre.
    final int screenPosY  = initialScreenPosition.y - (containerHeight/4);  // shift up by 1/4 containerHeight
    Point pointQuarterScreenAbove = new Point(screenPosX, screenPosY);
    // The shifted pixel is turned back into a map coordinate, which animateMapCamera then uses as
    // the new centre.
    LatLng finalLatLng = projection.fromScreenLocation(pointQuarterScreenAbove);

    return finalLatLng;
  }

  // =============================================================================================
  //                              *** Data retrieval AsyncTasks ***
  // =============================================================================================

  // -- get fresh data within region, launched by UI thread.
  private void initiateGetBicycleStationsWithinRadius(RadiusUpdateCriteria updateCriteria)
  {
    //--------------------------------------------------------------------------------------------
    AsyncTask<RadiusUpdateCriteria, Void, AsyncTaskResult<DataCache<BicycleStation>>> task = new AsyncTask<RadiusUpdateCriteria, Void, AsyncTaskResult<DataCache<BicycleStation>>>()
    {
      //------------------------------------------------------------------------------------------
      @Override
      protected void onPreExecute()
      {
        // Do nothing.
      }

      //------------------------------------------------------------------------------------------
      @Override
      protected AsyncTaskResult<DataCache<BicycleStation>> doInBackground(RadiusUpdateCriteria...updateCriteria)
      {
        // Runs on a background thread. A TflApiException gets its own user message; any other
        // failure is wrapped with a general one, so onPostExecute always receives a result object
        // rather than an exception.
        AsyncTaskResult<DataCache<BicycleStation>> result;

        try {
          // Only the first criteria passed to execute is used.
          RadiusUpdateCriteria updateCriterion = updateCriteria[0];
          DataCache<BicycleStation> updateResult = TflBicycleStationDao.getWithinRange(updateCriterion);

          result = new AsyncTaskResult<>(updateResult);
        }
        //----------------------------------------------------------------------------------------
        catch (TflApiException tae) {
          String m = "TFL cycle hire info is not available!";
          result = new AsyncTaskResult<>(m, tae);
        }
        catch (Exception e) {
          String m = "Cycle hire update failed!";
          result = new AsyncTaskResult<>(m, e);
        }

        return result;
      }

      //------------------------------------------------------------------------------------------
      @Override
      protected void onPostExecute(AsyncTaskResult<DataCache<BicycleStation>> taskResult)
      {
        // Runs on the UI thread. This search is not registered, so it leaves the progress bar
        // alone and onStop does not cancel it.
        try {
          // The setting is read again because the layer may have been turned off while the search
          // ran; in that case the results are dropped.
          if (Settings.get().isShowBicycleStations() == true) {
            if (!taskResult.isSucessful()) {
              Settings.logger.showUserError(_context, taskResult.getMessage(), taskResult.getException());
            }
            else {
              for (BicycleStation bs : taskResult.getValue().getValues()) {
                // Reusing the existing marker for a known station id stops repeated searches over
                // the same area from adding duplicate pins; put stores the newer entity.
                Marker marker = _bicycleStationModel.getMarkerByEntityId(bs.getId());
                if (marker == null) {
                  marker = addMarker(bs.getLatLng(), R.drawable.ic_cycle_hire_pushpin);
                }

                _bicycleStationModel.put(marker, bs);
              }
            }
          }
        }
        catch (Exception e) {
          // unlikely
          String message = "App error: Search for bicycle hire stations failed.";
          Settings.logger.showUserError(_context, message, e);
        }
      }
    };

    // The criteria are recorded as soon as the search starts, whether or not it later succeeds.
    task.execute(updateCriteria);
    _lastUpdateCriteria = updateCriteria;
  }

  // -- fetch live data for cycle hire station, launched by UI thread.
  private void initiateShowBicycleStationMarkerSnippet(Object bicycleStationId)
  {
    //--------------------------------------------------------------------------------------------
    AsyncTask<Object, Void, AsyncTaskResult<BicycleStation>> task = new AsyncTask<Object, Void, AsyncTaskResult<BicycleStation>>()
    {
      // Written in doInBackground and read in onPostExecute; AsyncTask makes background writes
      // visible to onPostExecute.
      private Object _bicycleStationId = null;

      //------------------------------------------------------------------------------------------
      @Override
      protected void onPreExecute()
      {
        // Registering shows the progress bar while the station details load, and lets onStop
        // cancel the fetch.
        registerAsyncTask(this);
      }

      //------------------------------------------------------------------------------------------
      @Override
      protected AsyncTaskResult<BicycleStation> doInBackground(Object...bicycleStationIds)
      {
        AsyncTaskResult<BicycleStation> result;

        try {
          _bicycleStationId = bicycleStationIds[0];
          // Fetches current data for one station by the id held in the marker cache.
          BicycleStation bicycleStation = TflBicycleStationDao.get(_bicycleStationId);

          result = new AsyncTaskResult<>(bicycleStation);
        }
        //----------------------------------------------------------------------------------------
        catch (TflApiException tae) {
          String m = "TFL bicycle hire station info not available!";
          result = new AsyncTaskResult<>(m, tae);
        }
        catch (Exception e) {
          String m = "Bicycle hire station update failed!";
          result = new AsyncTaskResult<>(m, e);
        }

        return result;
      }

      //------------------------------------------------------------------------------------------
      @Override
      protected void onPostExecute(AsyncTaskResult<BicycleStation> taskResult)
      {
        try {
          // Unregistering first hides the bar even when the result is a failure.
          unregisterAsyncTask(this);

          if (!taskResult.isSucessful()) {
            Settings.logger.showUserError(_context, taskResult.getMessage(), taskResult.getException());
          }
          else {
            // The marker is looked up again by id because pruning or flushing may have removed it
            // while the fetch ran; then nothing is shown.
            Marker marker = _bicycleStationModel.getMarkerByEntityId(_bicycleStationId);
            _lastMarkerClicked = marker;

            if (marker != null) {
              if (taskResult.getValue() != null) {
                // The entity is stored before the window opens because the adapter builds the
                // window from the cache entry.
                _bicycleStationModel.put(marker, taskResult.getValue());
                marker.showInfoWindow();
              }
            }
          }
        }
        catch (Exception e) {
          // unlikely
          _lastMarkerClicked = null;
          String message = "App error: Failed to update cycle hire info.";
          Settings.logger.showUserError(_context, message, e);
        }
      }
    };

    task.execute(bicycleStationId);
  }

  // -- get fresh data within region, launched by UI thread.
  private void initiateUpdateBusStopsWithinRadius(RadiusUpdateCriteria updateCriteria)
  {
    //--------------------------------------------------------------------------------------------
    AsyncTask<RadiusUpdateCriteria, Void, AsyncTaskResult<DataCache<BusStop>>> task = new AsyncTask<RadiusUpdateCriteria, Void, AsyncTaskResult<DataCache<BusStop>>>()
    {
      //------------------------------------------------------------------------------------------
      @Override
      protected void onPreExecute()
      {
        // Do nothing.
      }

      //------------------------------------------------------------------------------------------
      @Override
      protected AsyncTaskResult<DataCache<BusStop>> doInBackground(RadiusUpdateCriteria... updateCriteria)
      {
        // Same result shape as the cycle search: a TflApiException gets its own message and any
        // other error a general one.
        AsyncTaskResult<DataCache<BusStop>> result;

        try {
          RadiusUpdateCriteria updateCriterion = updateCriteria[0];
          // Looks up bus stops matching the shared radius criteria.
          DataCache<BusStop> dataCache = TflBusStopDao.getByCriteria(updateCriterion);

          result = new AsyncTaskResult<>(dataCache);
        }
        //----------------------------------------------------------------------------------------
        catch (TflApiException tae) {
          String m = "TFL bus stop location search failed!";
          result = new AsyncTaskResult<>(m, tae);
        }
        catch (Exception e) {
          String m = "Bus stop location search failed!";
          result = new AsyncTaskResult<>(m, e);
        }

        return result;
      }

      //------------------------------------------------------------------------------------------
      @Override
      protected void onPostExecute(AsyncTaskResult<DataCache<BusStop>> taskResult)
      {
        // Runs on the UI thread and is not registered, so it does not drive the progress bar.
        try {
          // Results are dropped when bus stops were turned off during the search.
          if (Settings.get().isShowBusStops() == true) {
            if (!taskResult.isSucessful()) {
              Settings.logger.showUserError(_context, taskResult.getMessage(), taskResult.getException());
            }
            else {
              for (BusStop bs : taskResult.getValue().getValues()) {
                // An existing marker for the stop id is kept, so only new stops get a bubble
                // built.
                Marker marker = _busStopModel.getMarkerByEntityId(bs.getId());
                if (marker == null) {
                  // The stop's indicator is used as the bubble text; an empty or null indicator is
                  // replaced with two spaces.
                  String busStopMarkerTitle = bs.stopPointIndicator;
                  if (LibFuncs.isNullOrEmpty(busStopMarkerTitle))
                    busStopMarkerTitle = "  ";

                  Bitmap iconBitmap = _busStopIconFactory.makeIcon(busStopMarkerTitle);
                  // Added straight to the map because the icon is a generated bitmap; the
                  // addMarker helpers take only a resource id. The marker has no title, which
                  // prepareBusStopSnippet later fills in.
                  marker = _googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(iconBitmap))
                    .position(bs.getLatLng()));
                }

                _busStopModel.put(marker, bs);
              }
            }
          }
        }
        catch (Exception e) {
          // unlikely
          String message = "App error: Search for bus stops failed.";
          Settings.logger.showUserError(_context, message, e);
        }
      }
    };

    // The criteria are recorded at launch, matching the other radius searches.
    task.execute(updateCriteria);
    _lastUpdateCriteria = updateCriteria;
  }

  // -- fetch live data for bus stop, launched by UI thread.
  private void initiateShowBusStopMarkerSnippet(Object busStopId)
  {
    //--------------------------------------------------------------------------------------------
    AsyncTask<Object, Void, AsyncTaskResult<BusStop>> task = new AsyncTask<Object, Void, AsyncTaskResult<BusStop>>()
    {
      // Holds the stop id so onPostExecute can find the marker after the fetch.
      private Object _busStopId = null;

      //------------------------------------------------------------------------------------------
      @Override
      protected void onPreExecute()
      {
        // Registering shows the progress bar while predictions load.
        registerAsyncTask(this);
      }

      //------------------------------------------------------------------------------------------
      @Override
      protected AsyncTaskResult<BusStop> doInBackground(Object... busStopIds)
      {
        AsyncTaskResult<BusStop> result;

        try {
          _busStopId = busStopIds[0];
          // Loads the stop by id from the bus stop data source.
          BusStop busStop = TflBusStopDao.getById(_busStopId);

          // Predictions are fetched again only when the stored ones are stale; otherwise the
          // stop's existing predictions are shown.
          if (busStop.getPredictions().isStale())
            busStop.setPredictions(TflBusPredictionDao.getByBusStopId(_busStopId));

          result = new AsyncTaskResult<>(busStop);
        }
        //----------------------------------------------------------------------------------------
        catch (TflApiException tae) {
          String m = "TFL bus predictions info not available!";
          result = new AsyncTaskResult<>(m, tae);
        }
        catch (Exception e) {
          String m = "Bus predictions update failed!";
          result = new AsyncTaskResult<>(m, e);
        }

        return result;
      }

      //------------------------------------------------------------------------------------------
      @Override
      protected void onPostExecute(AsyncTaskResult<BusStop> taskResult)
      {
        try {
          // Unregistered first so the bar updates on both success and failure.
          unregisterAsyncTask(this);

          if (!taskResult.isSucessful()) {
            Settings.logger.showUserError(_context, taskResult.getMessage(), taskResult.getException());
          }
          else {
            // A marker pruned while the fetch ran is no longer found, and no window is shown.
            Marker marker = _busStopModel.getMarkerByEntityId(_busStopId);
            _lastMarkerClicked = marker;

            if (marker != null) {
              if (taskResult.getValue() != null) {
                // Putting the refreshed stop before opening the window lets the adapter read the
                // new predictions.
                _busStopModel.put(marker, taskResult.getValue());
                marker.showInfoWindow();
              }
            }
          }
        }
        catch (Exception e) {
          // unlikely
          _lastMarkerClicked = null;
          String message = "App error: Failed to update bus stop info.";
          Settings.logger.showUserError(_context, message, e);
        }
      }
    };

    task.execute(busStopId);
  }

  // -- get fresh data within region, launched by UI thread.
  private void initiateGetTrafficCamerasWithinRadius(RadiusUpdateCriteria updateCriteria)
  {
    //--------------------------------------------------------------------------------------------
    AsyncTask<RadiusUpdateCriteria, Void, AsyncTaskResult<DataCache<TrafficCamera>>> task = new AsyncTask<RadiusUpdateCriteria, Void, AsyncTaskResult<DataCache<TrafficCamera>>>()
    {
      //------------------------------------------------------------------------------------------
      @Override
      protected void onPreExecute()
      {
        // Do nothing.
      }

      //------------------------------------------------------------------------------------------
      @Override
      protected AsyncTaskResult<DataCache<TrafficCamera>> doInBackground(RadiusUpdateCriteria... updateCriteria)
      {
        // A TflApiException gets its own user message; any other failure a general one.
        AsyncTaskResult<DataCache<TrafficCamera>> result;

        try {
          RadiusUpdateCriteria updateCriterion = updateCriteria[0];
          // Searches traffic cameras within the shared radius criteria.
          DataCache<TrafficCamera> updateResult = TflTrafficCameraDao.getWithinRange(updateCriterion);

          result = new AsyncTaskResult<>(updateResult);
        }
        //----------------------------------------------------------------------------------------
        catch (TflApiException tae) {
          String m = "TFL traffic camera info not available!";
          result = new AsyncTaskResult<>(m, tae);
        }
        catch (Exception e) {
          String m = "Traffic camera update failed!";
          result = new AsyncTaskResult<>(m, e);
        }

        return result;
      }

      //------------------------------------------------------------------------------------------
      @Override
      protected void onPostExecute(AsyncTaskResult<DataCache<TrafficCamera>> taskResult)
      {
        // Runs on the UI thread and is not registered, so it does not drive the progress bar.
        try {
          // Results are dropped when the camera layer was turned off during the search.
          if (Settings.get().isShowTrafficCameras() == true) {
            if (!taskResult.isSucessful()) {
              Settings.logger.showUserError(_context, taskResult.getMessage(), taskResult.getException());
            }
            else {
              for (TrafficCamera tc : taskResult.getValue().getValues()) {

                // Cameras marked unavailable get no marker from this search.
                if (tc.available) {
                  // An existing marker for the camera id is reused and its entity replaced.
                  Marker marker = _trafficCameraModel.getMarkerByEntityId(tc.getId());
                  if (marker == null) {
                    marker = addMarker(tc.getLatLng(), R.drawable.ic_webcam_pin);
                  }

                  _trafficCameraModel.put(marker, tc);
                }
              }
            }
          }
        }
        catch (Exception e) {
          // unlikely
          String message = "App error: Search for traffic cameras failed.";
          Settings.logger.showUserError(_context, message, e);
        }
      }
    };

    // The criteria are recorded at launch, like the other radius searches.
    task.execute(updateCriteria);
    _lastUpdateCriteria = updateCriteria;
  }

  // -- fetch live data for traffic camera image, launched by UI thread.
  private void initiateShowTrafficCameraMarkerSnippet(Object trafficCameraId)
  {
    //--------------------------------------------------------------------------------------------
    AsyncTask<Object, Void, AsyncTaskResult<TrafficCamera>> task = new AsyncTask<Object, Void, AsyncTaskResult<TrafficCamera>>()
    {
      // Holds the camera id so onPostExecute can find its marker.
      private Object _trafficCameraId = null;

      //------------------------------------------------------------------------------------------
      @Override
      protected void onPreExecute()
      {
        // Registering shows the progress bar while the image loads.
        registerAsyncTask(this);
      }

      //------------------------------------------------------------------------------------------
      @Override
      protected AsyncTaskResult<TrafficCamera> doInBackground(Object... trafficCameraIds)
      {
        AsyncTaskResult<TrafficCamera> result;

        try {
          _trafficCameraId = trafficCameraIds[0];
          // Loads the camera record first; its availability and frame expiry decide whether an
          // image is fetched.
          TrafficCamera trafficCamera = TflTrafficCameraDao.get(_trafficCameraId);

          // Only retrieve image data if it has expired.
          if (!trafficCamera.available) {
            // An unavailable camera has its frame cleared, so the window shows no image.
            trafficCamera.setSingleFrame(null);
          }
          else if (trafficCamera.isSingleFrameExpired()) {
            // A new image is downloaded only when the stored frame has expired, using the file
            // reference held on the camera.
            Bitmap bitmap = TflTrafficCameraDao.getTrafficCameraImage(trafficCamera.file);
            trafficCamera.setSingleFrame(bitmap);
          }

          result = new AsyncTaskResult<>(trafficCamera);
        }
        //----------------------------------------------------------------------------------------
        catch (TflApiException tae) {
          String m = "TFL traffic camera image not available!";
          result = new AsyncTaskResult<>(m, tae);
        }
        catch (Exception e) {
          String m = "Traffic camera image update failed!";
          result = new AsyncTaskResult<>(m, e);
        }

        return result;
      }

      //------------------------------------------------------------------------------------------
      @Override
      protected void onPostExecute(AsyncTaskResult<TrafficCamera> taskResult)
      {
        try {
          // Unregistered first so the bar updates on both success and failure.
          unregisterAsyncTask(this);

          if (!taskResult.isSucessful()) {
            Settings.logger.showUserError(_context, taskResult.getMessage(), taskResult.getException());
          }
          else {
            // A marker pruned while the image loaded is no longer found, and no window is shown.
            Marker marker = _trafficCameraModel.getMarkerByEntityId(_trafficCameraId);
            _lastMarkerClicked = marker;

            if (marker != null) {
              if (taskResult.getValue() != null) {
                // Storing the camera with its frame before opening the window lets the adapter
                // show the image.
                _trafficCameraModel.put(marker, taskResult.getValue());
                marker.showInfoWindow();
              }
            }
          }
        }
        catch (Exception e) {
          // unlikely
          _lastMarkerClicked = null;
          String message = "App error: Failed to update traffic camera image.";
          Settings.logger.showUserError(_context, message, e);
        }
      }
    };

    task.execute(trafficCameraId);
  }

  // =============================================================================================
  //                             *** Map snippet window adapter ***
  // =============================================================================================

  private class MapMarkerSnippetAdapter
  implements GoogleMap.InfoWindowAdapter
  {
    /**
     * Called by the map when a window opens; since getInfoWindow returns null, the map keeps its
     * default frame and uses this view as the contents.
     */
    @Override
    public View getInfoContents(Marker marker)
    {
      View view = null;

      try {
        Settings.logger.v(getClass().getName() + " Preparing marker info window contents View.");
        // A new view is inflated for every window, so rows added for one marker never carry over
        // to another.
        view = _layoutInflater.inflate(R.layout.ltm_marker_info_window, null);
        // The click listener belongs to the whole map, so it is reset to close-on-click each time;
        // the bus stop preparation may replace it with the predictions listener.
        _googleMap.setOnInfoWindowClickListener(closeInfoWindowClickListener);

        try {
          // The caches are checked in the same order as marker clicks: bus stop, cycle station,
          // traffic camera.
          if (_busStopModel.containsMarker(marker)) {
            prepareBusStopSnippet(marker, view);
          }
          else if (_bicycleStationModel.containsMarker(marker)) {
            prepareBicycleStationSnippet(marker, view);
          }
          else if (_trafficCameraModel.containsMarker(marker)) {
            prepareTrafficCameraSnippet(marker, view);
          }
          else {
            // this will occur after flush/re draw
            Settings.logger.d(getClass().getName() + " Marker not found in cache.");
            // Returning null makes the map fall back to its default info window contents.
            view = null;
          }
        }
        catch (A2bEasyException te) {
          // unlikely
          String message = getResources().getString(R.string.ltm_tfl_data_error_message);
          Settings.logger.showUserError(_context, message, te);
          // A data error is shown to the user, and the window falls back to default contents.
          view = null;
        }

        // Show title containing the name of the place of interest
        if (view != null) {
          // The title is set last because the preparation methods may have just set the marker
          // title.
          TextView tv = (TextView) view.findViewById(R.id.map_marker_title);
          tv.setText(marker.getTitle());
        }
      }
      catch (Exception e) {
        String message = "App error: Cannot prepare map pin info.";
        Settings.logger.showUserError(_context, message, e);
        view = null;
      }

      return view;
    }

    @Override
    public View getInfoWindow(Marker marker)
    {
      // Null keeps the map's default window frame and sends it to getInfoContents.
      return null;
    }

    // =============================================================================================
    //                              *** Individual snippet preparations ***
    // =============================================================================================

    private void prepareBusStopSnippet(Marker marker, View view)
    {
      Settings.logger.v(getClass().getName() + " BusStop marker found in cache.");

      // The stop comes from the cache, where the detail fetch has just stored it with fresh
      // predictions.
      BusStop busStop = _busStopModel.getEntity(marker);
      ImageView iconImageView = (ImageView) view.findViewById(R.id.map_marker_icon);
      iconImageView.setImageResource(R.drawable.ic_bus_stop_pushpin);

      // A tap on the window opens the predictions screen only when there is at least one
      // prediction; otherwise it just closes the window.
      if (busStop.getPredictions().getValues().size() != 0)
        _googleMap.setOnInfoWindowClickListener(busStopInfoWindowClickListener);

      // Bus stop markers are created without a title, so the stop's own title is copied on the
      // first window.
      if (LibFuncs.isNullOrEmpty(marker.getTitle()))
        marker.setTitle(busStop.getTitle());

      if (!LibFuncs.isNullOrEmpty(busStop.towards)) {
        TextView tv = (TextView) view.findViewById(R.id.map_marker_subtitle);
        tv.setText("towards " + busStop.towards);
        tv.setVisibility(View.VISIBLE);
      }

      GridLayout gridLayout = (GridLayout) view.findViewById(R.id.map_marker_detail);
      // Five columns are declared, but rows use columns 0, 1 and 3 and the footer spans columns 1
      // and 2.
      gridLayout.setColumnCount(5);

      // The setting caps the rows shown. Example: 7 predictions with a limit of 3 give rows 0 to
      // 2, with the footer on row 3.
      int snippetLength = Settings.get().getLtmSnippetLength();
      int row = 0;
      // The predictions are copied into an ArrayList so they can be read by index in the loop.
      List<BusPrediction> predictions = new ArrayList<>(busStop.getPredictions().getValues());
      for (int i=0; i<predictions.size(); i++) {
        if (row >= snippetLength)
          break;

        // LH column is line name
        TextView lineId = new TextView(_context);
        lineId.setText(predictions.get(i).busLineId);
        GridLayout.LayoutParams lineIdParams = new GridLayout.LayoutParams();
        lineIdParams.height      = GridLayout.LayoutParams.WRAP_CONTENT;
        lineIdParams.width       = GridLayout.LayoutParams.WRAP_CONTENT;
        lineIdParams.rightMargin = 3;
        // Align this column to the right
        lineIdParams.columnSpec     = GridLayout.spec(0, GridLayout.RIGHT);
        lineIdParams.rowSpec     = GridLayout.spec(row);
        lineId.setLayoutParams(lineIdParams);
        gridLayout.addView(lineId);

        // Middle column is the destination
        TextView destination = new TextView(_context);
        destination.setText("to " + predictions.get(i).destinationText);
        GridLayout.LayoutParams destinationParams = new GridLayout.LayoutParams();
        destinationParams.height      = GridLayout.LayoutParams.WRAP_CONTENT;
        destinationParams.width       = GridLayout.LayoutParams.WRAP_CONTENT;
        destinationParams.leftMargin  = 10;
        // Align this column to the left
        destinationParams.columnSpec = GridLayout.spec(1, GridLayout.LEFT);
        destinationParams.rowSpec    = GridLayout.spec(row);
        destination.setLayoutParams(destinationParams);
        gridLayout.addView(destination);

        // RH column is the time-to-wait from now
        TextView waitTime = new TextView(_context);
        // Time left until the predicted arrival, relative to now.
        long timeDifference = predictions.get(i).estimatedTime - LibFuncs.now();
        // Zero or negative reads "due", under one minute "within 1min"; otherwise whole minutes
        // are rounded down and then increased by one. Example: 2.5 minutes gives 2 + 1, shown as
        // "3mins"; exactly 2 minutes also shows "3mins".
        if (timeDifference <= 0)
          waitTime.setText("due");
        else if (timeDifference < LibConsts._1_MINUTE)
          waitTime.setText("within 1min");
        else {
          int minutes = (int) (timeDifference / LibConsts._1_MINUTE);
          minutes++;
          waitTime.setText(minutes + "mins");
        }
        GridLayout.LayoutParams waitTimeParams = new GridLayout.LayoutParams();
        waitTimeParams.height      = GridLayout.LayoutParams.WRAP_CONTENT;
        waitTimeParams.width       = GridLayout.LayoutParams.WRAP_CONTENT;
        waitTimeParams.leftMargin  = 10;

        // Column 3 with right justification
        waitTimeParams.columnSpec = GridLayout.spec(3, GridLayout.RIGHT);
        waitTimeParams.rowSpec    = GridLayout.spec(row);
        waitTime.setLayoutParams(waitTimeParams);
        gridLayout.addView(waitTime);

        row++;
      }

      // Add item when prediction list is complete
      TextView clickToViewList = new TextView(_context);
      clickToViewList.setTextSize(12);
      clickToViewList.setTextAppearance(_context, R.style.boldItalicTextBlack);
      GridLayout.LayoutParams footerParams = new GridLayout.LayoutParams();
      footerParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
      footerParams.width  = GridLayout.LayoutParams.WRAP_CONTENT;

      // Span 2 columns, left hand side justified
      footerParams.columnSpec = GridLayout.spec(1, 2, GridLayout.LEFT);
      footerParams.rowSpec    = GridLayout.spec(row);
      clickToViewList.setLayoutParams(footerParams);

      final String footerText;
      // An empty prediction list shows the no-predictions text; otherwise the footer asks the user
      // to tap for the full list.
      if (predictions.size() == 0) {
        footerText = _context.getResources().getString(R.string.ltm_no_predictions_text);
      }
      else {
        footerText = _context.getResources().getString(R.string.ltm_snippet_tap_to_browse);
      }

      clickToViewList.setText(footerText);
      gridLayout.addView(clickToViewList);
      row++;
    }

    private void prepareBicycleStationSnippet(Marker marker, View view)
    throws A2bEasyException
    {
      Settings.logger.v(getClass().getName() + " Preparing BicycleStation marker snippet.");

      // The station is found through its id rather than directly from the marker.
      Object bicycleStationId = _bicycleStationModel.getEntityId(marker);
      BicycleStation bs       = _bicycleStationModel.getEntityById(bicycleStationId);
      ((ImageView) view.findViewById(R.id.map_marker_icon)).setImageResource(R.drawable.ic_cycle_hire_pushpin);

      // The title is always replaced with the station name, and getInfoContents then shows it.
      marker.setTitle(bs.name);
      GridLayout gridLayout = (GridLayout) view.findViewById(R.id.map_marker_detail);
      // A single column holds three rows: bicycles, empty docks and the time of the data.
      gridLayout.setColumnCount(1);

      // Column 0 - bicycles line
      int row = 0;
      TextView bicycles = new TextView(_context);
      // Zero, one and larger counts get separate wording, for example 0 gives "No bicycles
      // available" and 5 gives "5 bicycles available".
      if (bs.bicycles == 0)
        bicycles.setText("No bicycles available");
      else if (1 == bs.bicycles)
        bicycles.setText("1 bicycle available");
      else
        bicycles.setText(bs.bicycles + " bicycles available");
      GridLayout.LayoutParams bicyclesParams = new GridLayout.LayoutParams();
      bicyclesParams.height      = GridLayout.LayoutParams.WRAP_CONTENT;
      bicyclesParams.width       = GridLayout.LayoutParams.WRAP_CONTENT;
      bicyclesParams.rightMargin = 3;
      bicyclesParams.columnSpec = GridLayout.spec(0);
      bicyclesParams.rowSpec    = GridLayout.spec(row);
      bicycles.setLayoutParams(bicyclesParams);
      gridLayout.addView(bicycles);
      row++;

      // Column 0 - empty docks line
      TextView emptyDocks = new TextView(_context);
      emptyDocks.setText("\r\n");
      // Empty docks use the same zero, one and plural wording as bicycles.
      if (bs.emptyDocks == 0)
        emptyDocks.setText("No empty docks");
      else if (1 == bs.emptyDocks)
        emptyDocks.setText("1 empty dock");
      else
        emptyDocks.setText(bs.emptyDocks + " empty docks");
      GridLayout.LayoutParams emptyDocksParams = new GridLayout.LayoutParams();
      emptyDocksParams.height      = GridLayout.LayoutParams.WRAP_CONTENT;
      emptyDocksParams.width       = GridLayout.LayoutParams.WRAP_CONTENT;
      emptyDocksParams.rightMargin = 3;
      emptyDocksParams.columnSpec = GridLayout.spec(0);
      emptyDocksParams.rowSpec    = GridLayout.spec(row);
      emptyDocks.setLayoutParams(emptyDocksParams);
      gridLayout.addView(emptyDocks);
      row++;

      // Column 0 - timestamp
      TextView timestamp = new TextView(_context);
      // The station timestamp is treated as milliseconds for Date and shown in hours and minutes.
      timestamp.setText(" at " + LibConsts.timeFormatHoursMins.format(new Date(bs.timestamp)));
      timestamp.setTextSize(12);
      timestamp.setTextAppearance(_context, R.style.boldItalicTextBlack);
      GridLayout.LayoutParams timestampParams = new GridLayout.LayoutParams();
      timestampParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
      timestampParams.width  = GridLayout.LayoutParams.WRAP_CONTENT;
      timestampParams.rightMargin = 3;
      timestampParams.columnSpec = GridLayout.spec(0);
      timestampParams.rowSpec = GridLayout.spec(row);
      timestamp.setLayoutParams(timestampParams);
      gridLayout.addView(timestamp);

    }

    private void prepareTrafficCameraSnippet(Marker marker, View view)
    {
      Settings.logger.v(getClass().getName() + " TrafficCamera marker found in cache.");

      // The camera is found through its id, matching the lookup the fetch task used when storing
      // it.
      Object trafficCameraId = _trafficCameraModel.getEntityId(marker);
      TrafficCamera tc       = _trafficCameraModel.getEntityById(trafficCameraId);

      // The window title becomes the camera's location name.
      marker.setTitle(tc.locationName);
      ImageView iconImageView = (ImageView) view.findViewById(R.id.map_marker_icon);
      // The camera frame takes the place of the icon; an unavailable camera has a null frame,
      // which leaves the image empty.
      iconImageView.setImageBitmap(tc.getSingleFrame());
    }
  }

  // =============================================================================================
  //                              *** Map info window listeners ***
  // =============================================================================================

  private GoogleMap.OnInfoWindowClickListener closeInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
    // The default window click listener: a tap only closes the window.
    @Override
    public void onInfoWindowClick(Marker marker) {
      if (marker != null) {
        marker.hideInfoWindow();
      }
    }
  };

  // click the marker snippet to launch bus predictions activity, then close the info window
  private GoogleMap.OnInfoWindowClickListener busStopInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
    @Override
    public void onInfoWindowClick(Marker marker) {
      try {
        // Only markers in the bus stop cache open the predictions screen; any other marker just
        // has its window closed.
        Object busStopId = _busStopModel.getEntityId(marker);
        if (busStopId != null) {
          // The predictions activity receives the stop type and the stop id as a string in its
          // extras.
          Intent intent = new Intent(_context, BusPredictionsActivity.class);
          intent.putExtra(BusPredictionsActivity.BUS_INFO_TYPE_EXTRA, BusPredictionsActivity.BUSSTOP);
          intent.putExtra(BusPredictionsActivity.BUSSTOP_ID_EXTRA, busStopId.toString());
          _context.startActivity(intent);
        }
      }
      catch (Exception e) {
        // unlikely
        String message = "Failed to open Bus detail activity!";
        Settings.logger.showUserError(_context, message, e);
      }
      finally {
        // The window is closed whether the activity started or an error was reported.
        if (marker != null) {
          marker.hideInfoWindow();
        }
      }
    }
  };
}

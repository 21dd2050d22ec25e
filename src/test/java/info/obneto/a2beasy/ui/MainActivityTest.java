/*
 * Drives MainActivity and its map fragment under Robolectric with stubbed feeds. Covered are first
 * launch; the delayed search around the camera that places bus stop, bike dock and traffic camera
 * markers inside a radius circle; marker info windows; place search; navigation into the map; and
 * the location prompt. Searches are driven by main-looper time, so search() advances the looper by
 * five seconds. Each test starts with flushed DAO caches and a connected network. start() builds
 * the activity and keeps the GoogleMap from the nested SupportMapFragment, so the helpers can read
 * markers, circles and the camera.
 */
package info.obneto.a2beasy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import info.obneto.a2beasy.R;
import info.obneto.a2beasy.transport.bicycle.TflBicycleStationDao;
import info.obneto.a2beasy.transport.bus.BusPrediction;
import info.obneto.a2beasy.transport.bus.TflBusPredictionDao;
import info.obneto.a2beasy.transport.bus.TflBusStopDao;
import info.obneto.a2beasy.transport.bus.TflBusTripDao;
import info.obneto.a2beasy.transport.traffic.TflTrafficCameraDao;
import info.obneto.gmaps.GmapFuncs;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.host.StubbedRunner;

@RunWith(StubbedRunner.class)
public class MainActivityTest {

    /**
     * The camera target at a start with no saved position, and so also the first circle's centre.
     */
    private static final LatLng PICCADILLY = new LatLng(51.509954, -0.134508);
    /**
     * The same coordinates that BusPredictionsActivityTest expects in the map intent for this
     * stop.
     */
    private static final LatLng STOP_RG = new LatLng(51.51030, -0.13520); // 490010104S
    /**
     * The counts come from the stubbed dock feed and are read back in
     * tappedDockShowsBicyclesEmptyDocksAndFeedTime.
     */
    private static final LatLng DOCK_2 = new LatLng(51.51153, -0.13482); // Golden Square: 12 bikes, 9 empty

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private ActivityController<MainActivity> controller;
    /**
     * Replaced by every start(), so it always belongs to the activity the controller currently
     * holds.
     */
    private GoogleMap map;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TflBusStopDao.flushCache();
        TflBusTripDao.flushCache();
        TflBicycleStationDao.flushCache();
        TflTrafficCameraDao.flushCache();
        // Online by default; the location prompt test switches the network off.
        setNetworkConnected(true);
    }

    // ---- What the map screen does

    @Test
    public void launcherOpensMapWithTipAndDrawerOnMap() {
        Intent launcher = launcherIntent();
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = start(launcher);

        // The first launch writes preference version 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("pPreferencesVersion", 0));
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.tips_array))
                .contains(ShadowToast.getTextOfLatestToast()));
        // The <fragment> tag gives the drawer's ListView (lv_navigation_drawer) the fragment's id.
        ListView drawer = (ListView) activity.findViewById(R.id.f_navigation_drawer);
        assertEquals(0, drawer.getCheckedItemPosition());
    }

    @Test
    public void liveMapSearchesAroundSavedPositionFiveSecondsAfterResume() {
        start(launcherIntent());
        assertEquals(PICCADILLY, map.getCameraPosition().target);
        // The search is due five seconds after resume, so there are still no markers at 4 s and
        // there are markers after one more second.
        looper.idleFor(Duration.ofSeconds(4));
        assertTrue(map.getMarkers().isEmpty());
        looper.idleFor(Duration.ofSeconds(1));

        // Resource id 0 picks out bitmap markers, which are the 14 bus stops here; every other
        // kind uses a drawable pin.
        assertEquals(14, markersWithIcon(0).size());
        for (Marker stop : markersWithIcon(0)) {
            assertNotNull(stop.getIcon().getBitmap());
        }
        assertEquals(new HashSet<>(Arrays.asList(new LatLng(51.51016, -0.13680), DOCK_2,
                        new LatLng(51.50901, -0.13244), new LatLng(51.51045, -0.12920))),
                positions(markersWithIcon(R.drawable.ic_cycle_hire_pushpin)));
        Circle circle = map.getCircles().get(0);
        assertEquals(PICCADILLY, circle.getCenter());
        // With default settings, the search circle is 500 m, stroked blue, and the traffic layer
        // is off.
        assertEquals(500, circle.getRadius(), 0);
        assertEquals(Color.BLUE, circle.getStrokeColor());
        assertFalse(map.isTrafficEnabled());

        // The next start opens where the map was left, and reads the radius and traffic settings.
        LatLng trafalgar = new LatLng(51.50745, -0.12790);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(trafalgar, 15));
        // Ending the activity saves the camera. The two preferences then raise the radius to 750 m
        // and turn traffic on for the next start.
        controller.pause().stop().destroy();
        setPreference("pLtmIsLargeMarkerRadius", true);
        setPreference("pShowGoogleTraffic", true);
        start(launcherIntent());
        assertEquals(trafalgar, map.getCameraPosition().target);
        assertEquals(15, map.getCameraPosition().zoom, 0);
        search();
        assertEquals(trafalgar, map.getCircles().get(0).getCenter());
        assertEquals(750, map.getCircles().get(0).getRadius(), 0);
        assertTrue(map.isTrafficEnabled());
    }

    @Test
    public void tappedBusStopListsPredictionsAndItsWindowOpensTheStop() throws Exception {
        startAndSearch();
        Marker stop = tap(markerAt(STOP_RG));

        View window = stop.getInfoWindowView();
        assertEquals("Piccadilly Circus (RG)", title(window));
        // The tap fetched these predictions into the DAO cache, so this returns the same list the
        // window was built from.
        List<BusPrediction> predictions = TflBusPredictionDao.getByBusStopId("490010104S").getValues();
        assertTrue(predictions.size() > 7);
        List<String> cells = detailTexts(window);
        // The window shows the first 7 predictions as three cells each (line, "to" destination,
        // wait), then a closing "Tap to browse". That gives 7 * 3 + 1 = 22 cells, the last at
        // index 21.
        assertEquals(7 * 3 + 1, cells.size());
        for (int row = 0; row < 7; row++) {
            assertEquals(predictions.get(row).busLineId, cells.get(3 * row));
            assertEquals("to " + predictions.get(row).destinationText, cells.get(3 * row + 1));
            assertTrue(cells.get(3 * row + 2).matches("due|within 1min|\\d+mins"));
        }
        assertEquals("Tap to browse", cells.get(21));

        // Tapping the window opens BusPredictionsActivity for this stop with the "BUSSTOP" type.
        map.tapInfoWindow(stop);
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(BusPredictionsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("BUSSTOP", started.getStringExtra(BusPredictionsActivity.BUS_INFO_TYPE_EXTRA));
        assertEquals("490010104S", started.getStringExtra(BusPredictionsActivity.BUSSTOP_ID_EXTRA));
    }

    @Test
    public void tappedDockShowsBicyclesEmptyDocksAndFeedTime() {
        // The feed time is shown to the minute, and the minute may change during the fetch. So the
        // cell may match the time from either side.
        long before = new Date().getTime();
        startAndSearch();
        Marker dock = tap(markerAt(DOCK_2));
        long after = new Date().getTime();

        View window = dock.getInfoWindowView();
        assertEquals("Golden Square, Soho", title(window));
        List<String> cells = detailTexts(window);
        assertEquals("12 bicycles available", cells.get(0));
        assertEquals("9 empty docks", cells.get(1));
        SimpleDateFormat hoursMins = new SimpleDateFormat("HH:mm");
        assertTrue(cells.get(2), cells.get(2).equals(" at " + hoursMins.format(new Date(before)))
                || cells.get(2).equals(" at " + hoursMins.format(new Date(after))));
    }

    @Test
    public void tappedTrafficCameraShowsItsFetchedImage() {
        start(launcherIntent());
        setPreference("pSearchTrafficCameras", true);
        search();
        assertEquals(3, markersWithIcon(R.drawable.ic_webcam_pin).size());
        // The stub lists a camera here that is unavailable; it gets no marker.
        assertNull(markerAt(new LatLng(51.51180, -0.13380))); // 00001.06513 is unavailable

        // This camera's image is fetched when its marker is tapped.
        Marker camera = tap(markerAt(new LatLng(51.51000, -0.13430))); // 00001.06510
        View window = camera.getInfoWindowView();
        assertEquals("Piccadilly Circus / Regent St", title(window));
        Bitmap image = ((BitmapDrawable) ((ImageView) window.findViewById(R.id.map_marker_icon)).getDrawable()).getBitmap();
        assertEquals(352, image.getWidth()); // the feed's camera frame
        assertEquals(288, image.getHeight());
    }

    @Test
    public void backClosesTheOpenWindowBeforeLeaving() {
        MainActivity activity = startAndSearch();
        Marker dock = tap(markerAt(DOCK_2));
        assertTrue(dock.isInfoWindowShown());

        // The first Back only closes the open window; the second finishes the activity.
        activity.onBackPressed();
        assertFalse(dock.isInfoWindowShown());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void placeSearchMarksThePlaceOrToastsWhyNot() {
        start(launcherIntent());
        LatLng trafalgar = new LatLng(51.50805, -0.12805);
        searchFor("Trafalgar Square");
        Marker place = markerAt(trafalgar);
        // A place marker is drawn as a bitmap, and the camera moves onto it.
        assertNotNull(place.getIcon().getBitmap());
        assertEquals(trafalgar, map.getCameraPosition().target);

        // Only one place marker is kept.
        LatLng coventGarden = new LatLng(51.51174, -0.12267);
        searchFor("Covent Garden");
        assertNotNull(markerAt(coventGarden));
        assertNull(markerAt(trafalgar));

        searchFor("nowhere");
        // A query with no match gives a toast and no marker.
        assertEquals("Search returned no results.", ShadowToast.getTextOfLatestToast());

        // Without its gazetteer the geocoder fails as a phone without its geocoding backend does.
        String stubsDir = System.getProperty("stubs.dir");
        // Points the stub geocoder at a folder that does not exist. The finally block restores the
        // path so later tests read the real stubs.
        System.setProperty("stubs.dir", new File(stubsDir, "missing").getPath());
        try {
            searchFor("Big Ben");
        } finally {
            System.setProperty("stubs.dir", stubsDir);
        }
        assertEquals("The Google search failed! Try again shortly.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void navToLocationOnMapOpensTheMapThereAndTheMapKeepsItsPlace() {
        Activity busStopScreen = Robolectric.buildActivity(Activity.class).setup().get();
        // A target with latitude 0 is not used; the map opens at PICCADILLY instead.
        new Navigator(busStopScreen).navToLocationOnMap(new LatLng(0, -0.12790));
        start(shadowOf(busStopScreen).getNextStartedActivity());
        assertEquals(PICCADILLY, map.getCameraPosition().target);

        LatLng stop = new LatLng(51.50745, -0.12790);
        new Navigator(busStopScreen).navToLocationOnMap(stop);
        Intent goTo = shadowOf(busStopScreen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), goTo.getComponent().getClassName());
        start(goTo);
        assertEquals(stop, map.getCameraPosition().target);

        LatLng moved = new LatLng(51.5033, -0.1195);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(moved, 14));
        // A pause and resume keeps the moved camera rather than going back to the intent's target.
        controller.pause().resume();
        assertEquals(moved, map.getCameraPosition().target);
        assertEquals(14, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void stopWithoutPredictionsSaysSoAndItsWindowOnlyCloses() throws Exception {
        startAndSearch();
        Marker stop = tap(markerAt(STOP_RG));
        // The window is rebuilt from the cached list when it is shown again, so emptying that list
        // in place makes the stop read as having no predictions.
        TflBusPredictionDao.getByBusStopId("490010104S").getValues().clear();
        stop.showInfoWindow(); // the map asks for the window again

        assertEquals(Arrays.asList("No predictions"), detailTexts(stop.getInfoWindowView()));
        map.tapInfoWindow(stop);
        // With no predictions, tapping the window only closes it, and no activity is started.
        assertFalse(stop.isInfoWindowShown());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void promptsToTurnOnLocationUntilNeverAndToastsWithoutNetwork() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both location providers are off, which brings up the prompt; with no network, a toast is
        // shown at start.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        setNetworkConnected(false);
        MainActivity activity = start(launcherIntent());
        assertEquals("No internet connection available!", ShadowToast.getTextOfLatestToast());

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location services", shadowOf(prompt).getTitle());
        // The positive button opens the location source settings for a result.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        looper.idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        prompt = restartAndGetPrompt();
        // The negative button only dismisses the dialog, so the next restart prompts again.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        looper.idle();
        assertFalse(prompt.isShowing());

        prompt = restartAndGetPrompt();
        // The neutral button stops the prompt for good: the next restart shows no dialog.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        looper.idle();
        assertNull(restartAndGetPrompt());
    }

    @Test
    public void mapFollowsTheSettingsAtItsNextSearch() {
        startAndSearch();
        assertTrue(markersWithIcon(R.drawable.ic_webcam_pin).isEmpty());
        setPreference("pSearchTrafficCameras", true);
        setPreference("pSearchBusStops", false);
        // A 300 m move is more than half of the 500 m radius, so the next search runs and reads
        // the changed settings.
        moveCamera(north(PICCADILLY, 300)); // past half the radius, so the next tick searches
        search();
        assertFalse(markersWithIcon(R.drawable.ic_webcam_pin).isEmpty());
        assertTrue(markersWithIcon(0).isEmpty());
    }

    // ---- When the map searches, prunes and counts

    @Test
    public void searchesAgainOnlyAfterMovingHalfTheRadiusOrAfter30s() throws Exception {
        startAndSearch();
        Circle circle = map.getCircles().get(0);
        // 200 m is less than the 250 m half-radius, so the search is skipped and the circle stays
        // where it was.
        moveCamera(north(PICCADILLY, 200));
        search();
        assertEquals(PICCADILLY, circle.getCenter());

        LatLng far = north(PICCADILLY, 300);
        moveCamera(far);
        search();
        assertEquals(far, circle.getCenter());

        // The app times searches with the wall clock, which idleFor does not move: age the last one.
        LatLng near = north(far, 100);
        moveCamera(near);
        // A 100 m move alone would not trigger a search. Moving the private timestamp back 30001
        // ms makes the last search more than 30 s old, which does.
        Field lastSearch = TravelMapFragment.class.getDeclaredField("_lastMarkerUpdateTimestamp");
        lastSearch.setAccessible(true);
        Object fragment = controller.get().getSupportFragmentManager().findFragmentById(R.id.fTravelMapBody);
        lastSearch.setLong(fragment, lastSearch.getLong(fragment) - 30001);
        search();
        assertEquals(near, circle.getCenter());
        // The search moves the existing circle rather than adding a second one.
        assertEquals(1, map.getCircles().size());
    }

    @Test
    public void searchAfterAMovePrunesMarkersOutsideTheCircleExceptAnOpenWindow() {
        startAndSearch();
        Marker open = tap(markerAt(new LatLng(51.50802, -0.14002))); // 490010117W, west edge
        // About 400 m east of PICCADILLY, which is more than half the radius, so the next search
        // runs around this point.
        LatLng east = new LatLng(51.509954, -0.1287);
        moveCamera(east);
        search();

        assertTrue(map.getMarkers().contains(open));
        assertTrue(open.isInfoWindowShown());
        assertNull(markerAt(new LatLng(51.50820, -0.13980))); // 490010117E, also west of the circle
        for (Marker marker : map.getMarkers()) {
            if (marker != open) {
                // Every marker except the one with an open window lies within the 500 m circle.
                assertTrue(GmapFuncs.distanceBetween(marker.getPosition(), east) <= 500);
            }
        }
    }

    @Test
    public void waitTextsCountFromNow() throws Exception {
        startAndSearch();
        Marker stop = tap(markerAt(STOP_RG));
        List<BusPrediction> predictions = TflBusPredictionDao.getByBusStopId("490010104S").getValues();
        long now = new Date().getTime();
        // The three times are 1 s past, 30 s ahead and 150 s ahead. They show as "due", "within
        // 1min" and "3mins", so 2.5 minutes shows as 3. Cells 2, 5 and 8 are the wait cells of
        // rows 0 to 2.
        predictions.get(0).estimatedTime = now - 1000;
        predictions.get(1).estimatedTime = now + 30000;
        predictions.get(2).estimatedTime = now + 150000;
        stop.showInfoWindow(); // the map asks for the window again

        List<String> cells = detailTexts(stop.getInfoWindowView());
        assertEquals(Arrays.asList("due", "within 1min", "3mins"), Arrays.asList(cells.get(2), cells.get(5), cells.get(8)));
    }

    // ---- Helpers

    private Intent launcherIntent() {
        // The launcher intent resolves to MainActivity, as the first test checks.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The map is nested: the activity holds a TravelMapFragment, whose child
        // SupportMapFragment holds the GoogleMap.
        Object mapBody = controller.get().getSupportFragmentManager().findFragmentById(R.id.fTravelMapBody);
        map = ((SupportMapFragment) ((TravelMapFragment) mapBody).getChildFragmentManager()
                .findFragmentById(R.id.fGoogleMap)).getMap();
        return controller.get();
    }

    private MainActivity startAndSearch() {
        MainActivity activity = start(launcherIntent());
        search();
        return activity;
    }

    private void search() {
        // Five seconds of looper time is the wait before the first search; the tests also call
        // this for each later search check.
        looper.idleFor(Duration.ofSeconds(5));
    }

    private void searchFor(String query) {
        // Delivers ACTION_SEARCH to the running activity as a new intent rather than starting
        // another one.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        looper.idle();
    }

    private AlertDialog restartAndGetPrompt() {
        // Clears earlier dialogs, so the result is null unless this restart shows a new one.
        ShadowAlertDialog.reset();
        // The full stop-to-resume cycle runs the start-up location check again.
        controller.pause().stop().restart().start().resume();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void moveCamera(LatLng target) {
        // Zoom is fixed at 16, so only the target changes between moves.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 16));
    }

    private void setPreference(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    private void setNetworkConnected(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Markers with the given pin, or with 0 the bitmap (bubble) markers. */
    private List<Marker> markersWithIcon(int resourceId) {
        List<Marker> found = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            if (marker.getIcon().getResourceId() == resourceId) {
                found.add(marker);
            }
        }
        return found;
    }

    /** A finger on the marker; the window opens when the app's fetch is delivered. */
    private Marker tap(Marker marker) {
        map.tapMarker(marker);
        // Idling delivers the fetch results posted by the tap, which opens the window.
        looper.idle();
        return marker;
    }

    private Marker markerAt(LatLng position) {
        for (Marker marker : map.getMarkers()) {
            // LatLng equality is exact, so positions must match the feed values exactly.
            if (marker.getPosition().equals(position)) {
                return marker;
            }
        }
        return null;
    }

    private static Set<LatLng> positions(List<Marker> markers) {
        Set<LatLng> positions = new HashSet<>();
        for (Marker marker : markers) {
            positions.add(marker.getPosition());
        }
        return positions;
    }

    private static LatLng north(LatLng from, double metres) {
        // Takes 111250 m per degree of latitude. For example, 300 m adds 0.0026966 degrees, and
        // longitude is unchanged.
        return new LatLng(from.latitude + metres / 111250, from.longitude);
    }

    private static String title(View window) {
        return ((TextView) window.findViewById(R.id.map_marker_title)).getText().toString();
    }

    private static List<String> detailTexts(View window) {
        ViewGroup detail = window.findViewById(R.id.map_marker_detail);
        List<String> texts = new ArrayList<>();
        // The detail cells are TextView children, read in layout order.
        for (int i = 0; i < detail.getChildCount(); i++) {
            texts.add(((TextView) detail.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}

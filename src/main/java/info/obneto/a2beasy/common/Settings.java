package info.obneto.a2beasy.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import info.obneto.gmaps.GmapConsts;
import info.obneto.gmaps.GmapFuncs;
import info.obneto.lib.Logger;

public class Settings {

    /**
     * Must run before get(). A missing version reads as 0, so the first run also wipes the
     * preferences and stamps the current version.
     */
    public static Settings initialise(Context context) {
        if (!isPreferencesVersionCurrent(context)) {
            reset(context);
        }

        _currentSettings = new Settings(context);
        // Each call replaces the instance that get() hands out.
        return get();
    }

    //Returns null until initialise has been called
    public static Settings get() {
        return _currentSettings;
    }

    //Transport-for-london urls
    //Things that don't change as a rule
    public static final String tflBusInstantFeedUrl = "http://countdown.api.tfl.gov.uk/interfaces/ura/instant_V1";
    public static final String tflCycleHireUpdatesUrl = "http://www.tfl.gov.uk/tfl/syndication/feeds/cycle-hire/livecyclehireupdates.xml";
    public static final String tflTrafficCameraBaseUrl = "http://www.tfl.gov.uk/tfl/livetravelnews/trafficcams/cctv/";
    public static final String tflTrafficCameraMaterListUrl = tflTrafficCameraBaseUrl + "jamcams-camera-list.xml";
    public static final String tflTubeLineBaseUrl = "http://cloud.tfl.gov.uk/TrackerNet/";
    public static final String tflTubeLineStatusUrl = tflTubeLineBaseUrl + "LineStatus";
    public static final long bicycleStationStaticDataTtl = 3600000;    //Ttl of one hour.
    public static final long bicycleStationDataTtl = 180000;        //ttl - 3 mins
    public static final long busStopStaticDataTtl = 3600000;    //Ttl of one hour.
    public static final long trafficCameraStaticDataTtl = 120000;    //Ttl of two minutes.
    public static final long trafficCameraImageTtl = 60000;            //Ttl of one minute.

    public static Logger logger = new Logger("A2BEASY", false);

    /*Settings*/
    //Map zoom and location
    private static final String sP_LTM_MAP_ZOOM = "pLtmMapZoom";
    private static final String sP_LTM_LATITUDE = "pLtmLatitude";
    private static final String sP_LTM_LONGITUDE = "pLtmLongitude";
    //The below determines wether the 'small' or 'large' snippet line list is shown
    private static final String sP_LTM_IS_SHOW_LARGE_SNIPPET = "pLtmIsShowLargeSnippet";
    //The below determines wether small or large radius is used when calculating stops/stations
    private static final String sp_ltm_is_large_marker_radius = "pLtmIsLargeMarkerRadius";
    //Search criteria/prompts
    private static final String sP_SEARCH_BUS_STOPS = "pSearchBusStops";
    private static final String sP_SEARCH_TRAFFIC_CAMERAS = "pSearchTrafficCameras";
    private static final String sP_SEARCH_BICYCLE_STATIONS = "pSearchBicycleStations";
    private static final String sP_PROMPT_LOCATION_SERVICE = "pPromptLocationService";
    private static final String sP_LTM_REPORT_ERRORS = "pLtmReportErrors";
    private static final String sP_SHOW_GOOGLE_TRAFFIC = "pShowGoogleTraffic";
    //The version of preferences stored
    private static final String sP_PREFERENCES_VERSION = "pPreferencesVersion";

    /**
     * Raising this wipes every stored user preference on the next initialise.
     */
    private static final int currentPreferencesVersion = 1;
    private final int _ltmDefaultMarkerRadius;
    //How often the LiveTransportMap updates markers when user moves map
    public final long ltmMarkerUpdateCheckFequency;
    //How long to wait before the LiveTransportMap updates markers when user has moved map
    public final long ltmMarkerUpdateMaxTimeThreashold;
    public final int defaultMapCameraAnimationSpeed;
    //The maximum number of results a geocoder can return at once
    public final int maxGeocoderResults;
    //The maximum number of lines displayed by the map marker snippet
    private final int ltmMaxSnippetLinesSmall;
    //How much the location must change to be considered as a meaningful move
    public final int locationDeltaThreashold;
    //The factor the marker radius is multiplied by when caching (so there is some slop for when the marker is moved
    public final double ltmMarkerCacheRadiusFactor;
    //Used to access the shared preferences
    private final Context _context;
    private final float _ltmDefaultMapZoom;

    private static Settings _currentSettings;

    /**
     * These are fixed tuning values, not user preferences.
     */
    private Settings(Context context) {
        defaultMapCameraAnimationSpeed = 400;
        maxGeocoderResults = 1;
        ltmMaxSnippetLinesSmall = 7;
        locationDeltaThreashold = 50;
        ltmMarkerUpdateCheckFequency = 5 * 1000; //Every 5 seconds
        ltmMarkerUpdateMaxTimeThreashold = 30 * 1000; //After 30 seconds of marker not being updated, run the update.
        // With the default radius of 500, cached markers cover 1500.
        ltmMarkerCacheRadiusFactor = 3;
        _ltmDefaultMarkerRadius = 500;
        _ltmDefaultMapZoom = 16;

        _context = context;
    }

    private static boolean isPreferencesVersionCurrent(Context context) {
        int preferencesVersion = PreferenceManager.getDefaultSharedPreferences(context).getInt(sP_PREFERENCES_VERSION, 0);
        return preferencesVersion == currentPreferencesVersion;
    }

    private static void reset(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // The editor applies clear before the put, so the version stamp survives the wipe.
        edit.clear();
        edit.putInt(sP_PREFERENCES_VERSION, currentPreferencesVersion);
        edit.apply();
    }

    /**
     * This annotation applies to getLtmSavedMapLocation below.
     */
    @SuppressWarnings("UnusedDeclaration")

    /**
     * Return last saved 'start' map co-ordinates
     * @return Lat/Lng of last saved 'start' map co-ordinates
     */
    public LatLng getLtmSavedMapLocation() {
        double initialMapLat;
        double initialMapLng;

        LatLng currentLocLatLng;
        LatLng defaultStartLatLng = GmapConsts.PICCADILLY_CIRCUS;

        try {
            // A missing key fails to parse, which drops to the fallback below. Latitude and
            // longitude are read separately, so both must be present.
            String initialMapLatStr = PreferenceManager.getDefaultSharedPreferences(_context).getString(sP_LTM_LATITUDE, "");
            initialMapLat = Double.parseDouble(initialMapLatStr);

            String initialMapLngStr = PreferenceManager.getDefaultSharedPreferences(_context).getString(sP_LTM_LONGITUDE, "");
            initialMapLng = Double.parseDouble(initialMapLngStr);

            currentLocLatLng = new LatLng(initialMapLat, initialMapLng);
        } catch (Exception e) {
            //If above goes wrong, use the current location, or the default if that isn't available
            currentLocLatLng = GmapFuncs.getCurrentLatLngOrDefault(_context, GmapConsts.PICCADILLY_CIRCUS);
        }

        return currentLocLatLng;
    }

    /**
     * Return last saved 'start' map zoom
     *
     * @return Last saved map zoom, or default zoom if there isn't one
     */
    public float getLtmSaveMapZoom() {
        float savedZoom;
        try {
            // If the key was stored under another type, this throws, and the default is used.
            savedZoom = PreferenceManager.getDefaultSharedPreferences(_context).getFloat(sP_LTM_MAP_ZOOM, _ltmDefaultMapZoom);
        } catch (Exception e) {
            savedZoom = _ltmDefaultMapZoom;
        }

        return savedZoom;
    }

    /**
     * Any failure, including a null latLng, is swallowed and nothing is saved.
     */
    public void setLtmSavedMapState(LatLng latLng, float savedZoom) {
        try {
            SharedPreferences.Editor spEdit = PreferenceManager.getDefaultSharedPreferences(_context).edit();
            // Stored as strings to keep double precision. The keys and format must match
            // getLtmSavedMapLocation.
            spEdit.putString(sP_LTM_LONGITUDE, String.valueOf(latLng.longitude));
            spEdit.putString(sP_LTM_LATITUDE, String.valueOf(latLng.latitude));
            spEdit.putFloat(sP_LTM_MAP_ZOOM, savedZoom);
            spEdit.apply();
        } catch (Exception ignored) {
        }
    }

    public boolean isShowBicycleStations() {
        // Bicycle stations and bus stops are shown by default, while traffic cameras and the
        // traffic layer are off.
        boolean showBicycleStations = PreferenceManager.getDefaultSharedPreferences(_context).getBoolean(sP_SEARCH_BICYCLE_STATIONS, true);
        return showBicycleStations;
    }

    public boolean isShowBusStops() {
        boolean showBusStops = PreferenceManager.getDefaultSharedPreferences(_context).getBoolean(sP_SEARCH_BUS_STOPS, true);
        return showBusStops;
    }

    public boolean isShowTrafficCameras() {
        boolean showTrafficCameras = PreferenceManager.getDefaultSharedPreferences(_context).getBoolean(sP_SEARCH_TRAFFIC_CAMERAS, false);
        return showTrafficCameras;
    }

    public boolean isShowGoogleTraffic() {
        boolean showGoogleTraffic = PreferenceManager.getDefaultSharedPreferences(_context).getBoolean(sP_SHOW_GOOGLE_TRAFFIC, false);
        return showGoogleTraffic;
    }

    /**
     * Check wethere we should prompt wether GPS can be enable
     *
     * @return true if we should prompt user
     */
    public boolean isPromptToEnableLocationServices() {
        boolean promptToEnableLocationServices = PreferenceManager.getDefaultSharedPreferences(_context).getBoolean(sP_PROMPT_LOCATION_SERVICE, true);
        return promptToEnableLocationServices;
    }

    public void setPromptToEnableLocationServices(boolean newValue) {
        SharedPreferences.Editor spEdit = PreferenceManager.getDefaultSharedPreferences(_context).edit();
        spEdit.putBoolean(sP_PROMPT_LOCATION_SERVICE, newValue);
        spEdit.apply();
    }

    public boolean isAutoUpdateMarkers() {
        //TODO: Finish this off. Startup menu,add functionality
        return true;
    }

    /**
     * Return whether we want to inform user of errors generated by app
     *
     * @return true iff app should show error prompts
     */
    public boolean isLtmReportErrors() {
        boolean ltmReportErrors = PreferenceManager.getDefaultSharedPreferences(_context).getBoolean(sP_LTM_REPORT_ERRORS, true);
        return ltmReportErrors;
    }

    /**
     * Return the radius to use when picking up map markers
     *
     * @return the radius to use when search for items (map staions/stops, etc) to show.
     *         (500 by default, one and a half times that when the large radius is set)
     */
    public double getLtmMarkerRadius() {
        // Gives 500, or 750 when the large radius is set. The catch covers a value stored under
        // another type.
        double ltmMarkerRadius;

        try {
            boolean isLargeRadius = PreferenceManager.getDefaultSharedPreferences(_context)
                    .getBoolean(sp_ltm_is_large_marker_radius, false);

            ltmMarkerRadius = _ltmDefaultMarkerRadius;

            if (isLargeRadius)
                ltmMarkerRadius = ltmMarkerRadius * 1.5;
        } catch (Exception e) {
            ltmMarkerRadius = _ltmDefaultMarkerRadius;
        }

        return ltmMarkerRadius;
    }

    public int getLtmSnippetLength() {
        return ltmMaxSnippetLinesSmall;
    }

    public float getLtmDefaultMapZoom() {
        return _ltmDefaultMapZoom;
    }
}

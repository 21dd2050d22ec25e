/*
 * Tests the settings screen and the Settings reader that sits over default shared preferences.
 * Each test first initialises Settings on the application context. The tests then check the switch
 * order and defaults, check that taps on switch rows change what an already fetched Settings
 * instance reports, check the saved map state with its fallback, and check that initialise clears
 * preferences only for an older stored version.
 */
package info.obneto.a2beasy.ui;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import info.obneto.a2beasy.R;
import info.obneto.a2beasy.common.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.host.StubbedRunner;

@RunWith(StubbedRunner.class)
public class SettingsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Settings.get() depends on this call, so every test starts from an initialised instance.
        Settings.initialise(context);
    }

    @Test
    public void switchesShowDefaultsAndChangeWhatSettingsReads() {
        PreferenceFragment fragment = (PreferenceFragment) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .getFragmentManager().findFragmentById(R.id.f_settings);
        // The keys are in display order, and the defaults array runs parallel to them.
        String[] keys = {"pSearchBusStops", "pSearchBicycleStations", "pSearchTrafficCameras", "pShowGoogleTraffic",
                "pLtmIsLargeMarkerRadius", "pPromptLocationService", "pTipsEnabled"};
        boolean[] defaults = {true, true, false, false, false, true, true};
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        assertEquals(7, list.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            assertEquals(keys[i], ((SwitchPreference) list.getAdapter().getItem(i)).getKey());
            // The key is the failure message, so a failing assertion names the switch.
            assertEquals(keys[i], defaults[i], ((SwitchPreference) fragment.findPreference(keys[i])).isChecked());
        }
        Settings settings = Settings.get();
        // The large marker radius switch is off by default, so the radius is 500. Turning it on
        // below gives 750.
        assertEquals(500, settings.getLtmMarkerRadius(), 0);
        assertFalse(settings.isShowTrafficCameras());
        // A tap on the switch's row, as the user gives it.
        list.performItemClick(null, 4, 4);
        // Row 2 turns traffic cameras from off to on, and row 0 turns bus stops from on to off.
        list.performItemClick(null, 2, 2);
        list.performItemClick(null, 0, 0);
        // The instance fetched before the clicks reports the new values, so it is not a snapshot
        // taken at get().
        assertEquals(750, settings.getLtmMarkerRadius(), 0);
        assertTrue(settings.isShowTrafficCameras());
        assertFalse(settings.isShowBusStops());
    }

    @Test
    public void savedMapStateAndItsFallback() {
        Settings settings = Settings.get();
        // With nothing saved, the location and zoom fall back to these defaults.
        assertEquals(51.509954, settings.getLtmSavedMapLocation().latitude, 1e-9);
        assertEquals(-0.134508, settings.getLtmSavedMapLocation().longitude, 1e-9);
        assertEquals(16f, settings.getLtmSaveMapZoom(), 0);
        // Saving the location and zoom together makes both getters return the new values.
        settings.setLtmSavedMapState(new LatLng(51.5033, -0.1196), 14.5f);
        assertEquals(51.5033, settings.getLtmSavedMapLocation().latitude, 1e-9);
        assertEquals(-0.1196, settings.getLtmSavedMapLocation().longitude, 1e-9);
        assertEquals(14.5f, settings.getLtmSaveMapZoom(), 0);
    }

    @Test
    public void initialiseWipesOnlyPreferencesOfAnOlderVersion() {
        // The stored version is current, so initialise keeps this value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pSearchTrafficCameras", true).commit();
        assertTrue(Settings.initialise(context).isShowTrafficCameras());
        // A stored version of 0 counts as older, so initialise wipes the preferences and the
        // switch returns to its default of false.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pPreferencesVersion", 0).commit();
        assertFalse(Settings.initialise(context).isShowTrafficCameras());
    }
}

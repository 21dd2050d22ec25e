/*
 * Drives BusPredictionsActivity under Robolectric through its drill-down: open a bus stop, tap a
 * prediction to see that bus's trip, then tap a later trip stop to open that stop. Back unwinds
 * each step. AsyncTasks run inline on the calling thread, and the main looper is idled after each
 * action so that results posted back are on screen before the assertions. Stop and trip DAO caches
 * are flushed before each test. The row helper reads a laid-out list child when there is one, and
 * otherwise asks the adapter to build the row.
 */
package info.obneto.a2beasy.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import info.obneto.a2beasy.R;
import info.obneto.a2beasy.transport.bus.TflBusStopDao;
import info.obneto.a2beasy.transport.bus.TflBusTripDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.host.StubbedRunner;

@RunWith(StubbedRunner.class)
public class BusPredictionsActivityTest {

    /**
     * Kept so that recreate() can rebuild the same activity that openStop started.
     */
    private ActivityController<BusPredictionsActivity> controller;

    @Before
    public void setUp() {
        // Background fetches now run during the click or setup that starts them; only their posted
        // results still wait for the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TflBusStopDao.flushCache();
        TflBusTripDao.flushCache();
    }

    private BusPredictionsActivity openStop(String stopId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusPredictionsActivity.class)
                .putExtra(BusPredictionsActivity.BUS_INFO_TYPE_EXTRA, BusPredictionsActivity.BUSSTOP)
                .putExtra(BusPredictionsActivity.BUSSTOP_ID_EXTRA, stopId);
        controller = Robolectric.buildActivity(BusPredictionsActivity.class, intent).setup();
        // Runs whatever setup posted to the main thread, such as delivering the stop's predictions
        // to the list.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View row(BusPredictionsActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.bsd_lv_content);
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible one. For example, position 5 with first visible 3 gives child 2.
        View shown = list.getChildAt(position - list.getFirstVisiblePosition());
        // When the row is not laid out, getView with no convertView builds a new, unattached row
        // view holding the same data.
        return shown != null ? shown : list.getAdapter().getView(position, null, list);
    }

    /** The one row with the selected background; every other row is white. */
    private static int highlighted(BusPredictionsActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.bsd_lv_content);
        int selected = activity.getResources().getColor(R.color.list_item_bg_selected), found = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            int colour = ((ColorDrawable) row(activity, i).getBackground()).getColor();
            // Any colour other than white or the selected one fails here. A second selected row
            // also fails, because found is already 0 or more once one has been seen.
            assertTrue(colour == Color.WHITE || (colour == selected && found < 0));
            found = colour == selected ? i : found;
        }
        // There must be exactly one highlighted row; none fails here.
        assertTrue(found >= 0);
        return found;
    }

    @Test
    public void stopViewDrillsIntoTripAndBack() {
        BusPredictionsActivity activity = openStop("490010104S");
        assertEquals("Piccadilly Circus (RG)", text(activity.getWindow().getDecorView(), R.id.bsd_title));
        // The third row: its bus is not about to pass the stop while the trip is fetched.
        View first = row(activity, 2);
        // The stub data lets this row be any of three routes, so line, destination and the HH:mm
        // time are matched by pattern.
        assertTrue(text(first, R.id.bp_list_item_line_id).matches("12|453|139"));
        assertTrue(text(first, R.id.bp_list_item_destination_text).matches("to (Dulwich Library|Deptford Bridge|Waterloo Station)"));
        assertTrue(text(first, R.id.bp_list_item_estimated_time).matches("\\d\\d:\\d\\d"));
        String line = text(first, R.id.bp_list_item_line_id);

        // Clicking a prediction row loads that bus's trip into the same screen, retitled "Bus
        // <line>".
        first.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bus " + line, text(activity.getWindow().getDecorView(), R.id.bsd_title));
        // The trip may still have stops before this one; the tapped stop is the one highlighted.
        int at = highlighted(activity);
        View tripAtStop = row(activity, at);
        assertEquals("at Piccadilly Circus", text(tripAtStop, R.id.bp_list_item_destination_text));
        // The trip's time at the tapped stop must equal the time the stop's prediction showed.
        assertEquals(text(first, R.id.bp_list_item_estimated_time), text(tripAtStop, R.id.bp_list_item_estimated_time));
        View tripNext = row(activity, at + 1);
        // substring(3) drops the "at " prefix. For example, "at Oxford Circus" becomes "Oxford
        // Circus".
        String nextStop = text(tripNext, R.id.bp_list_item_destination_text).substring(3);

        tripNext.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Stop titles are the name followed by " (" and the stop letter, as in "Piccadilly Circus
        // (RG)".
        assertTrue(text(activity.getWindow().getDecorView(), R.id.bsd_title).startsWith(nextStop + " ("));
        View tripRow = row(activity, highlighted(activity));
        assertEquals(line, text(tripRow, R.id.bp_list_item_line_id));
        assertEquals(text(tripNext, R.id.bp_list_item_estimated_time), text(tripRow, R.id.bp_list_item_estimated_time));

        // Back returns to the trip and then to the stop, in the reverse order of the two clicks.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bus " + line, text(activity.getWindow().getDecorView(), R.id.bsd_title));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Piccadilly Circus (RG)", text(activity.getWindow().getDecorView(), R.id.bsd_title));
    }

    @Test
    public void refreshShowsProgressAndMapItemOrHeaderOpensMapAtStop() {
        BusPredictionsActivity activity = openStop("490010104S");
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.mi_nav_to_map).isVisible());
        View progress = activity.findViewById(R.id.bsd_progressbar);
        shadowOf(activity).clickMenuItem(R.id.mi_refresh);
        // Even with the executor inline, the progress bar stays visible until the looper runs the
        // posted result, which hides it.
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(((ListView) activity.findViewById(R.id.bsd_lv_content)).getAdapter().getCount() > 0);

        // Both the map menu item and a click on the title start the map. The loop reads the two
        // started intents in order, and both carry the stop's own coordinates.
        shadowOf(activity).clickMenuItem(R.id.mi_nav_to_map);
        activity.findViewById(R.id.bsd_title).performClick();
        for (int i = 0; i < 2; i++) {
            Intent map = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), map.getComponent().getClassName());
            assertEquals(MainActivity.ACTION_GO_TO_LOCATION, map.getAction());
            assertEquals(51.51030, map.getDoubleExtra(MainActivity.EXTRA_LATITUDE, 0), 1e-6);
            assertEquals(-0.13520, map.getDoubleExtra(MainActivity.EXTRA_LONGITUDE, 0), 1e-6);
        }
    }

    @Test
    public void viewsSurviveRecreation() {
        BusPredictionsActivity activity = openStop("490010104S");
        row(activity, 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String trip = text(activity.getWindow().getDecorView(), R.id.bsd_title);
        // The activity is destroyed and rebuilt. The trip view, its highlighted stop, and the way
        // back to the stop must all survive this.
        activity = recreate();
        assertEquals(trip, text(activity.getWindow().getDecorView(), R.id.bsd_title));
        assertEquals("at Piccadilly Circus", text(row(activity, highlighted(activity)), R.id.bp_list_item_destination_text));
        // One Back still leads up to the stop, which a later recreation keeps.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Piccadilly Circus (RG)", text(activity.getWindow().getDecorView(), R.id.bsd_title));
        activity = recreate();
        assertEquals("Piccadilly Circus (RG)", text(activity.getWindow().getDecorView(), R.id.bsd_title));
    }

    private BusPredictionsActivity recreate() {
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void unknownStopGivesToast() {
        BusPredictionsActivity activity = openStop("490099999X");
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // For an unknown stop, a toast is shown, no adapter is set, and the progress bar ends
        // hidden.
        assertNull(((ListView) activity.findViewById(R.id.bsd_lv_content)).getAdapter());
        assertEquals(View.GONE, activity.findViewById(R.id.bsd_progressbar).getVisibility());
    }
}

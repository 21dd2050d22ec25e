/*
 * Tests the tube status screen against a fixed feed. The list shows thirteen lines with their
 * colours, and the two disrupted lines come first. Tapping a status opens the detail for that
 * line, and Back returns to the list. The detail survives recreation, refresh shows progress until
 * the looper runs, and a detail intent opens one line directly. Each test runs AsyncTasks inline
 * and clears the DAO cache first.
 */
package info.obneto.a2beasy.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import info.obneto.a2beasy.R;
import info.obneto.a2beasy.transport.tube.TflTubeLineStatusDao;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.host.StubbedRunner;

@RunWith(StubbedRunner.class)
public class TubeLineStatusActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Inline execution makes loads synchronous. Flushing the cache stops one test from reading
        // data cached by another.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TflTubeLineStatusDao.flushCache();
    }

    /**
     * Idling the main looper after setup runs posted work, such as fragment transactions, before
     * the test reads any views.
     */
    private TubeLineStatusActivity start(Intent intent) {
        TubeLineStatusActivity activity = Robolectric.buildActivity(TubeLineStatusActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static TextView text(View parent, int id) {
        return (TextView) parent.findViewById(id);
    }

    private static TextView title(TubeLineStatusActivity activity) {
        return text(activity.getWindow().getDecorView(), R.id.tls_header_title);
    }

    /**
     * This helper expects a ColorDrawable background; any other kind throws ClassCastException.
     */
    private static int background(TextView view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void listShowsEveryLineDisruptedFirstAndOpensDetails() {
        TubeLineStatusActivity activity = start(new Intent(context, TubeLineStatusActivity.class)
                .setAction("a2beasy.ACTION_SHOW_STATUS_LIST"));
        ListView list = (ListView) activity.findViewById(R.id.lv_content_list);
        assertEquals(13, list.getAdapter().getCount());
        // The timestamp reads as " at " followed by the time as HH:MM.
        assertTrue(text(activity.getWindow().getDecorView(), R.id.data_timestamp).getText().toString().matches(" at \\d\\d:\\d\\d"));
        Object[] lineColours = {"Bakerloo", R.color.tfl_Bakerloo, "Central", R.color.tfl_Central, "Victoria", R.color.tfl_Victoria,
                "Jubilee", R.color.tfl_Jubilee, "Northern", R.color.tfl_Northern, "Piccadilly", R.color.tfl_Piccadilly,
                "Circle", R.color.tfl_Circle, "H'smith and City", R.color.tfl_HammersmithCity, "District", R.color.tfl_District,
                "Metropolitan", R.color.tfl_Metropolitan, "Waterloo and City", R.color.tfl_WaterlooCity, "DLR", R.color.tfl_Dlr,
                "Overground", R.color.tfl_Overground};
        // Each name is removed once it is seen. A duplicate or unknown name gives null, and
        // unboxing it for getColor throws.
        Map<Object, Object> colours = new HashMap<>();
        for (int i = 0; i < lineColours.length; i += 2) {
            colours.put(lineColours[i], lineColours[i + 1]);
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = text(row, R.id.tube_line_name), status = text(row, R.id.tube_line_status);
            String line = name.getText().toString();
            assertEquals(line, context.getResources().getColor((Integer) colours.remove(line)), background(name));
            // Only these three lines use the dark foreground; all others use the light one.
            boolean darkText = line.equals("Circle") || line.equals("H'smith and City") || line.equals("Waterloo and City");
            assertEquals(line, context.getResources().getColor(darkText ? R.color.tfl_tube_foreground_dark : R.color.tfl_tube_foreground_light),
                    name.getCurrentTextColor());
            // The feed has exactly two disrupted lines, sorted into rows 0 and 1.
            boolean disrupted = i < 2;
            assertTrue(line, status.getText().toString().matches(disrupted ? "Minor Delays|Part Closure" : "Good Service"));
            assertEquals(line, disrupted ? Color.BLUE : Color.BLACK, status.getCurrentTextColor());
            // A null typeface counts as not bold.
            assertEquals(line, disrupted, status.getTypeface() != null && (status.getTypeface().getStyle() & Typeface.BOLD) != 0);
            assertEquals(line, disrupted ? View.VISIBLE : View.GONE, row.findViewById(R.id.iv_more_info).getVisibility());
        }
        // An empty map means each of the thirteen lines appeared once.
        assertTrue(colours.isEmpty());
        // An unknown line id falls back to dark grey with light text.
        assertEquals(Color.DKGRAY, TubeLineStatusActivity.getTubeLineColour(context, "99"));
        assertEquals(context.getResources().getColor(R.color.tfl_tube_foreground_light), TubeLineStatusActivity.getTubeLineTextColour(context, "99"));

        // Central is the first disrupted line in the feed.
        View central = list.getChildAt(0);
        assertEquals("Central", text(central, R.id.tube_line_name).getText().toString());
        // Tapping the status text opens the detail, and idling runs the fragment change.
        central.findViewById(R.id.tube_line_status).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = title(activity);
        assertEquals("Central", title.getText().toString());
        assertEquals(context.getResources().getColor(R.color.tfl_Central), background(title));
        assertEquals(context.getResources().getColor(R.color.tfl_tube_foreground_light), title.getCurrentTextColor());
        assertTrue(text(activity.getWindow().getDecorView(), R.id.tv_status_details).getText().toString()
                .startsWith("Minor delays between White City and Liverpool Street"));

        // Back returns to the list, from which another line's details open.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The list is looked up again after Back rather than reused.
        list = (ListView) activity.findViewById(R.id.lv_content_list);
        assertEquals(13, list.getAdapter().getCount());
        // Row 1 is the second disrupted line, District.
        list.getChildAt(1).findViewById(R.id.tube_line_status).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("District", title(activity).getText().toString());
    }

    @Test
    public void recreationKeepsTheDetailShownAndRefreshReachesTheList() {
        // The controller is kept so that the activity can be recreated as on a configuration
        // change.
        ActivityController<TubeLineStatusActivity> controller = Robolectric.buildActivity(TubeLineStatusActivity.class,
                new Intent(context, TubeLineStatusActivity.class).setAction("a2beasy.ACTION_SHOW_STATUS_LIST")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) controller.get().findViewById(R.id.lv_content_list)).getChildAt(0).findViewById(R.id.tube_line_status).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation, the detail that was shown is restored, not the list.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        TubeLineStatusActivity activity = controller.get();
        assertEquals("Central", title(activity).getText().toString());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13, ((ListView) activity.findViewById(R.id.lv_content_list)).getAdapter().getCount());
        // The looper is not idled, so the refresh is still pending and the progress bar remains
        // visible.
        shadowOf(activity).clickMenuItem(R.id.mi_refresh);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void refreshShowsProgressAndDetailIntentOpensLineDirectly() {
        TubeLineStatusActivity activity = start(new Intent(context, TubeLineStatusActivity.class)
                .setAction("a2beasy.ACTION_SHOW_STATUS_LIST"));
        View progress = activity.findViewById(R.id.progressbar);
        shadowOf(activity).clickMenuItem(R.id.mi_refresh);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper runs, the refresh completes, the bar is hidden and the list is filled
        // again.
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(13, ((ListView) activity.findViewById(R.id.lv_content_list)).getAdapter().getCount());

        // Index 9 opens District. The started intent is run in a new activity to show that the
        // detail opens without the list.
        new Navigator(activity).navToTubeLineStatusDetail(9);
        activity = start(shadowOf(activity).getNextStartedActivity());
        TextView title = title(activity);
        assertEquals("District", title.getText().toString());
        assertEquals(context.getResources().getColor(R.color.tfl_District), background(title));
        assertTrue(text(activity.getWindow().getDecorView(), R.id.tv_status_details).getText().toString()
                .startsWith("No service between Earl's Court and Wimbledon"));
    }
}

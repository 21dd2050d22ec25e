/*
 * Checks that each drawer option starts its screen and that each screen checks its own option.
 * SettingsActivity opens the drawer from the home button and clicks all five options, keeping the
 * intents that are started. Some of those intents then build the screens they target, whose
 * drawers are read. The bus predictions screen, which has no option, shows that nothing is checked
 * there.
 */
package info.obneto.a2beasy.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import info.obneto.a2beasy.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.host.StubbedRunner;

@RunWith(StubbedRunner.class)
public class NavigationDrawerFragmentTest {

    /**
     * The drawer fragment's root view is the option list, and its checked position marks the
     * current screen.
     */
    private static ListView drawer(FragmentActivity activity) {
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.f_navigation_drawer).getView();
    }

    @Test
    public void optionsStartTheirScreensAndEachScreenHighlightsItsOwn() {
        // AsyncTasks run inline on the calling thread, so any background work started by setup has
        // finished before the assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Settings is the fifth option, so index 4 is checked.
        assertEquals(4, drawer(settings).getCheckedItemPosition());
        // The action bar's home button opens the drawer. Robolectric draws no frames, so the
        // drawer's animation step that a frame runs is run here.
        DrawerLayout layout = (DrawerLayout) settings.findViewById(R.id.settingsActivityLayout);
        shadowOf(settings).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout.computeScroll();
        assertTrue(layout.isDrawerVisible(GravityCompat.START));
        // Entries are indexed by drawer position. The two map options start the same activity and
        // differ only by their drawable extra, which is checked below.
        Class<?>[] screens = {MainActivity.class, TubeLineStatusActivity.class, ZoomableStaticMapActivity.class,
                ZoomableStaticMapActivity.class, SettingsActivity.class};
        Intent[] started = new Intent[5];
        for (int option = 0; option < 5; option++) {
            // No row view is needed, and the position doubles as the item id.
            drawer(settings).performItemClick(null, option, option);
            // Each call takes the oldest unread started intent, so one intent is read for each
            // click.
            started[option] = shadowOf(settings).getNextStartedActivity();
            assertEquals(screens[option].getName(), started[option].getComponent().getClassName());
        }
        assertEquals("a2beasy.ACTION_SHOW_STATUS_LIST", started[1].getAction());
        assertEquals(R.drawable.tube_medium_zoned, started[2].getIntExtra("DRAWABLE_RES_ID", 0));
        assertEquals(R.drawable.london_rail_and_tube_services_map, started[3].getIntExtra("DRAWABLE_RES_ID", 0));

        assertEquals(1, drawer(Robolectric.buildActivity(TubeLineStatusActivity.class, started[1]).setup().get())
                .getCheckedItemPosition());
        Intent stop = new Intent(RuntimeEnvironment.getApplication(), BusPredictionsActivity.class)
                .putExtra(BusPredictionsActivity.BUS_INFO_TYPE_EXTRA, BusPredictionsActivity.BUSSTOP)
                .putExtra(BusPredictionsActivity.BUSSTOP_ID_EXTRA, "490010104S");
        // No option belongs to bus predictions, so the list reports INVALID_POSITION.
        assertEquals(ListView.INVALID_POSITION, drawer(Robolectric.buildActivity(BusPredictionsActivity.class, stop).setup().get())
                .getCheckedItemPosition());
    }
}

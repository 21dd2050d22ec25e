/*
 * Tests the static map screen. The drawable is passed in the DRAWABLE_RES_ID extra. The seek bar
 * and double taps drive the same zoom, and each drawable sets its own maximum zoom and checked
 * drawer option.
 */
package info.obneto.a2beasy.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;

import info.obneto.a2beasy.R;
import info.obneto.lib.ui.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.host.StubbedRunner;

@RunWith(StubbedRunner.class)
public class ZoomableStaticMapActivityTest {

    /**
     * Builds the activity with the drawable extra, then idles the main looper so that posted
     * layout work has run.
     */
    private static ZoomableStaticMapActivity open(int drawable) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZoomableStaticMapActivity.class)
                .putExtra("DRAWABLE_RES_ID", drawable);
        ZoomableStaticMapActivity activity = Robolectric.buildActivity(ZoomableStaticMapActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Sends a single-pointer event at the centre of the view, then recycles it back to the
     * MotionEvent pool.
     */
    private static void touch(TouchImageView view, long down, long time, int action) {
        MotionEvent event = MotionEvent.obtain(down, time, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void seekBarAndDoubleTapZoomInStep() {
        ZoomableStaticMapActivity activity = open(R.drawable.tube_medium_zoned);
        TouchImageView map = (TouchImageView) activity.findViewById(R.id.tiv_map);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.sb_zoom);
        assertEquals(R.drawable.tube_medium_zoned, shadowOf(map.getDrawable()).getCreatedFromResId());
        assertEquals(1f, map.getCurrentZoom(), 1e-6);

        // Progress 0..100 maps linearly onto zoom 1..6, so 50 gives 1 + 0.5 × 5 = 3.5.
        seekBar.setProgress(50);
        assertEquals(3.5f, map.getCurrentZoom(), 1e-6);

        // Two taps 100 ms apart are read as a double tap.
        long t = SystemClock.uptimeMillis();
        touch(map, t, t, MotionEvent.ACTION_DOWN);
        touch(map, t, t + 50, MotionEvent.ACTION_UP);
        touch(map, t + 100, t + 100, MotionEvent.ACTION_DOWN);
        touch(map, t + 100, t + 150, MotionEvent.ACTION_UP);
        // 3.5 plus 0.51 of the range (1..6) passes the max, so the zoom stops at 6.
        assertEquals(6f, map.getCurrentZoom(), 1e-6);
        // The seek bar follows the zoom, so the maximum zoom of 6 puts it at 100.
        assertEquals(100, seekBar.getProgress());
    }

    @Test
    public void eachMapSetsItsZoomLimitAndDrawerOption() {
        // Each case is {drawable, max zoom, checked drawer position}. A drawable with no option
        // gets max zoom 2 and nothing checked.
        int[][] cases = {{R.drawable.tube_medium_zoned, 6, 2},
                {R.drawable.london_rail_and_tube_services_map, 10, 3},
                {R.drawable.ic_dialog_map, 2, ListView.INVALID_POSITION}};
        for (int[] c : cases) {
            ZoomableStaticMapActivity activity = open(c[0]);
            assertEquals(c[1], ((TouchImageView) activity.findViewById(R.id.tiv_map)).getMaxZoom(), 1e-6);
            assertEquals(c[2], ((ListView) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.f_navigation_drawer).getView()).getCheckedItemPosition());
        }
    }
}

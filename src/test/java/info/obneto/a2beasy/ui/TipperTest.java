/*
 * Tests Tipper.showTip, which shows tips as toasts in array order. It stops while pTipsEnabled is
 * false and turns tips back on when the stored pTipsVersion differs from the resource version.
 */
package info.obneto.a2beasy.ui;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import info.obneto.a2beasy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.host.StubbedRunner;

@RunWith(StubbedRunner.class)
public class TipperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * The resource version is parsed as an int so that it can be compared with the stored
     * pTipsVersion.
     */
    private final int version = Integer.parseInt(context.getString(R.string.tips_version));

    @Test
    public void tipsRotateInOrderAndWrapAfterTheLast() {
        String[] tips = context.getResources().getStringArray(R.array.tips_array);
        // The loop runs one more time than there are tips, so the last pass checks the wrap. With
        // 3 tips, it shows 0, 1, 2, then 0.
        for (int i = 0; i <= tips.length; i++) {
            Tipper.showTip(context);
            assertEquals(tips[i % tips.length], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void tipsTurnedOffStayOffUntilTheTipsVersionChanges() {
        // Tips are off and the version is current, so no toast is shown.
        prefs.edit().putBoolean("pTipsEnabled", false).putInt("pTipsVersion", version).commit();
        Tipper.showTip(context);
        assertEquals(0, ShadowToast.shownToastCount());
        // An older stored version turns tips back on. One toast is shown and pTipsEnabled is
        // rewritten as true.
        prefs.edit().putInt("pTipsVersion", version - 1).commit();
        Tipper.showTip(context);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(prefs.getBoolean("pTipsEnabled", false));
    }

    @Test
    public void tipsTurnedOffAfterTheFirstStartStayOff() {
        Tipper.showTip(context);
        // What the settings switch writes.
        prefs.edit().putBoolean("pTipsEnabled", false).commit();
        Tipper.showTip(context);
        // Only the first call showed a toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}

package info.obneto.lib;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DisplayMetricsHelper {

	/**
	 * The width of the activity's display in density-independent pixels.
	 */
	public static int getScreenWidthInDp(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return (int) (metrics.widthPixels / metrics.density);
	}
}

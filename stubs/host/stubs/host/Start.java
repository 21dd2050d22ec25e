// The start: stands in for the phone that hosts the app. Under Robolectric, with the phone's
// network connected and the TfL feeds answered by the local stand-in (StubbedRunner starts it),
// it launches the launcher activity as a user's tap would, waits for the first marker search,
// prints what the map shows and any toast, and writes a screenshot to target/start.png.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(StubbedRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {

        @Test
        public void launch() throws Exception {
            Context application = RuntimeEnvironment.getApplication();
            ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The app sees a connected Wi-Fi network whatever the state of the host machine's own
            // network.
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // The phone's background threads: each AsyncTask's work runs when it is started.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

            Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
            // setup runs create through resume, and makes the window visible, on this thread
            // before it returns; on a phone the system drives these steps asynchronously after the
            // launch intent.
            Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
                    .loadClass(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
            System.out.println("Started " + activity.getClass().getName() + "; toast: " + ShadowToast.getTextOfLatestToast());
            int toasts = ShadowToast.shownToastCount();

            // The map searches 5 s after it resumes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // idleFor moves the paused main looper's clock on 5 s at once, with no real wait, and
            // runs whatever falls due; on a phone the app would wait those 5 s in real time.
            shadowOf(Looper.getMainLooper()).idle();

            SupportMapFragment mapFragment = null;
            for (android.support.v4.app.Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment != null && fragment.getChildFragmentManager().getFragments() != null) {
                    for (android.support.v4.app.Fragment child : fragment.getChildFragmentManager().getFragments()) {
                        if (child instanceof SupportMapFragment) mapFragment = (SupportMapFragment) child;
                    }
                }
            }
            System.out.println("Map centre " + mapFragment.getMap().getCameraPosition().target
                    + ", zoom " + mapFragment.getMap().getCameraPosition().zoom
                    + ", search circle radius " + mapFragment.getMap().getCircles().get(0).getRadius() + " m");
            Map<String, Integer> counts = new TreeMap<>();
            for (Marker marker : mapFragment.getMap().getMarkers()) {
                int icon = marker.getIcon().getResourceId();
                String kind = icon == 0 ? "bus stop" : activity.getResources().getResourceEntryName(icon).equals("ic_cycle_hire_pushpin") ? "cycle hire dock" : "traffic camera";
                counts.merge(kind, 1, Integer::sum);
                System.out.printf("  %-15s at %.6f, %.6f%n", kind, marker.getPosition().latitude, marker.getPosition().longitude);
            }
            System.out.println("Markers: " + counts);
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Screenshot: target/start.png");
        }
    }
}

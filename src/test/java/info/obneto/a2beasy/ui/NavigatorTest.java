/*
 * Tests the Navigator helpers against intents that the activity records. openUri starts a plain
 * VIEW intent, or a titled chooser that wraps it. openAppOrWeb tries the app URI and falls back to
 * the web URI only while no app handler is registered.
 */
package info.obneto.a2beasy.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import info.obneto.a2beasy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.host.StubbedRunner;

@RunWith(StubbedRunner.class)
public class NavigatorTest {

    /**
     * Two URIs for one target: a custom-scheme link for an installed app, and an http link for any
     * browser.
     */
    private static final String APP = "twitter://user?screen_name=TfL", WEB = "http://twitter.com/TfL";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Registers a fake handler for a VIEW intent of the URI so that it resolves. The package name
     * comes from the scheme, for example "handler.twitter" for APP and "handler.http" for WEB.
     */
    private void installHandlerFor(String uri) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "handler." + Uri.parse(uri).getScheme();
        handler.activityInfo.name = "Handler";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), handler);
    }

    @Test
    public void openUriViewsItDirectlyOrThroughATitledChooser() {
        // Without a title, the VIEW intent is started as it is.
        Navigator.openUri(activity, WEB);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(WEB), view.getData());

        // With a title resource, a chooser is started. Its EXTRA_INTENT carries the same VIEW
        // intent, and its EXTRA_TITLE is the resolved string.
        Navigator.openUri(activity, WEB, R.string.app_name);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.app_name), chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Uri.parse(WEB), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
    }

    @Test
    public void openAppOrWebFallsBackToTheWebOnlyWithoutTheApp() {
        // Unresolvable intents then throw ActivityNotFoundException, as on a phone.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installHandlerFor(WEB);
        // Only WEB resolves, so starting APP fails and the web URI is started.
        Navigator.openAppOrWeb(activity, APP, WEB);
        assertEquals(Uri.parse(WEB), shadowOf(activity).getNextStartedActivity().getData());
        installHandlerFor(APP);
        // Once APP resolves, it is started directly and no fallback occurs.
        Navigator.openAppOrWeb(activity, APP, WEB);
        assertEquals(Uri.parse(APP), shadowOf(activity).getNextStartedActivity().getData());
    }
}

/*
 * Finds the app's launcher activity through the package manager instead of naming it, starts it
 * the way the launcher would, prints the toolbar title, the loaded web-app URL and the object
 * registered as the "Android" JavaScript interface, then asserts each. Limiting the query to the
 * app's own package keeps out other launcher entries. Requiring exactly one match makes a manifest
 * with none, or with several, fail.
 */
package app.talvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

/**
 * Starts the app as the launcher does and prints what its first screen shows. The README's start
 * command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsMainActivityWithTheWebApp() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        // An explicit component makes the intent delivered to the activity match what the launcher
        // would send.
        launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);

        Activity activity = Robolectric.buildActivity(
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView));
        // The values are printed before the assertions, so the output appears even when an
        // assertion fails.
        System.out.println("Started: " + activity.getClass().getName());
        System.out.println("Toolbar: " + toolbar.getTitle());
        System.out.println("Web app: " + webView.getLastLoadedUrl());
        System.out.println("JS interface \"Android\": " + webView.getJavascriptInterface("Android"));

        assertTrue(activity instanceof MainActivity);
        assertEquals("Talvevio", toolbar.getTitle().toString());
        assertEquals("https://go.tracker-service.example/user/loginandroid//", webView.getLastLoadedUrl());
        // The interface must be a KCWebAppInterface, so pages loaded in the web view can call into
        // the app under the name "Android".
        assertTrue(webView.getJavascriptInterface("Android") instanceof KCWebAppInterface);
    }
}

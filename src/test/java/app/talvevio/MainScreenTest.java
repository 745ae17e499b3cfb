/*
 * Checks that MainActivity is a single instance that other screens return to through a new intent,
 * and that it acts on the extras those screens put in that intent. The helpers open settings
 * through MainActivity's own menu and then hand the next started intent back to the same
 * controller, the way a singleTask start would. Other tests call the web app's "Android"
 * JavaScript interface to change the avatar, answer the image picker, and read the upload from a
 * TestServer. The last test covers the advertisement dialog on a free account.
 */
package app.talvevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import app.talvevio.prefs.ImportTrayPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * MainActivity as the one screen that its callers bring back: their extras, the avatar change and
 * the ad.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ImportTrayPreferences prefs;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        prefs = new ImportTrayPreferences(RuntimeEnvironment.getApplication());
        // Written before setup so the activity reads these values on its first start; "tok1" gives
        // MainActivity a token to work with.
        prefs.put("useBboxShowed", true);
        prefs.put("token", "tok1");
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private ShadowWebView webView() {
        return shadowOf((WebView) main.get().findViewById(R.id.webView));
    }

    /** Opens settings from MainActivity's menu, as the user does. */
    private SttngsActivity settings() {
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        return Robolectric.buildActivity(SttngsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
    }

    /** The singleTask start: the one MainActivity gets the caller's intent. */
    private void bringBack(Activity caller) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Delivering the intent to the existing controller, not building a new activity, mirrors
        // singleTask: the one MainActivity gets it through onNewIntent.
        main.newIntent(intent);
    }

    @Test
    public void callersBringBackTheOneMainActivityWithTheirExtras() throws Exception {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class), 0);
        // The manifest's launch mode is what justifies bringBack's use of newIntent in the steps
        // below.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        // With this flag set, the back path from settings shows no ad here, unlike
        // settingsBackOnAFreeAccountAndTheWebAppShowTheAd where it is unset.
        prefs.put("kcRmAdsPref", true);

        SttngsActivity settings = settings();
        shadowOf(settings).clickMenuItem(R.id.action_help);
        bringBack(settings);
        assertEquals("https://go.tracker-service.example/#/faq", webView().getLastLoadedUrl());

        settings = settings();
        settings.onBackPressed();
        bringBack(settings);
        // Going back from settings loads no new page, so the last loaded URL is still the FAQ from
        // the step before.
        assertEquals("https://go.tracker-service.example/#/faq", webView().getLastLoadedUrl());

        settings = settings();
        settings.onChangeClick(null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm button's work is posted to the main looper; idling runs it so that settings
        // has started MainActivity before bringBack reads the intent.
        shadowOf(Looper.getMainLooper()).idle();
        bringBack(settings);
        assertEquals("https://go.tracker-service.example/", webView().getLastLoadedUrl());
    }

    /** The web app's changeAvatar, the picker's answer, and the request that follows. */
    private TestServer.Request changeAvatar(TestServer server, File image) throws Exception {
        ((KCWebAppInterface) webView().getJavascriptInterface("Android")).changeAvatar(9, 7);
        // Runs the work that the interface call posted, which starts the picker for a result.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(main.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // Waits up to ten seconds for the upload, since it is sent off the main thread after the
        // picker result.
        return server.requests.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void changeAvatarPostsThePickedImageAndReloads() throws Exception {
        File image = File.createTempFile("avatar", ".png");
        Files.writeString(image.toPath(), "image-bytes");
        try (TestServer server = new TestServer(80)) {
            TestServer.Request request = changeAvatar(server, image);
            assertEquals("/api/objects/avatar/saveandroid", request.path());
            // The body is multipart form data: oid 9 and sid 7 come from the changeAvatar(9, 7)
            // call, and the avatar part holds the file's bytes. (?s) lets '.' match across the
            // CRLF lines between parts.
            assertTrue(request.body().matches("(?s).*name=\"oid\".*\\r\\n9\\r\\n.*name=\"sid\".*\\r\\n7\\r\\n.*name=\"avatar\".*image-bytes.*"));
            TestServer.await(() -> webView().getReloadInvocations() == 1);

            // A second upload answered with 500 must end in the connection-error snackbar and not
            // in a reload.
            server.status = 500;
            changeAvatar(server, image);
            TestServer.await(() -> "Connection error".equals(ScreensTest.snackText(main.get())));
        }
    }

    @Test
    public void settingsBackOnAFreeAccountAndTheWebAppShowTheAd() {
        SttngsActivity settings = settings();
        settings.onBackPressed();
        bringBack(settings);
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ad.isShowing());
        assertEquals("Advertisement", shadowOf(ad).getTitle().toString());
        // Pressing the positive button dismisses the ad only once the main looper has run.
        ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ad.isShowing());

        ((KCWebAppInterface) webView().getJavascriptInterface("Android")).showAd();
        shadowOf(Looper.getMainLooper()).idle();
        // showAd must open a new dialog, not show the dismissed one again.
        assertNotSame(ad, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}

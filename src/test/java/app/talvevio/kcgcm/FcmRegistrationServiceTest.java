/*
 * Tests the push-token registration job by running FcmRegistrationService's work once per test.
 * Each test then checks three things: the form POST that reaches a TestServer at /gcm/register/,
 * the sentTokenToServer flag left in ImportTrayPreferences, and the number of
 * "registrationComplete" local broadcasts counted by the receiver from setUp. The stored "appID"
 * and "srvr" preferences choose which app id and server the job uses. When neither is stored, the
 * job makes and saves an id of its own.
 */
package app.talvevio.kcgcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.talvevio.TestServer;
import app.talvevio.prefs.ImportTrayPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The push-token registration as the job runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmRegistrationServiceTest {
    /**
     * Counts "registrationComplete" broadcasts. Each test runs the job once, so a count of exactly
     * 1 means one completion per run, whether the POST worked or failed.
     */
    private final AtomicInteger completions = new AtomicInteger();
    private ImportTrayPreferences prefs;

    @Before
    public void setUp() {
        prefs = new ImportTrayPreferences(RuntimeEnvironment.getApplication());
        // Registered on the application's LocalBroadcastManager, so it hears only broadcasts the
        // job sends through that same manager.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completions.incrementAndGet();
            }
        }, new IntentFilter("registrationComplete"));
    }

    private void runJob() {
        // create() runs onCreate, and onHandleWork is then called directly on the test thread. The
        // whole job has therefore finished before the next line runs.
        Robolectric.buildService(FcmRegistrationService.class).create().get().onHandleWork(new Intent());
        // LocalBroadcastManager hands broadcasts to receivers through the main looper. Without
        // draining the looper here, completions would still read 0.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postsTheTokenToTheStoredServer() throws Exception {
        try (TestServer server = new TestServer()) {
            prefs.put("appID", "app-1");
            prefs.put("srvr", server.url());
            runJob();
            // take() blocks with no timeout until the server has seen a request.
            TestServer.Request request = server.requests.take();
            assertEquals("/gcm/register/", request.path());
            // The body is form-encoded, so it is decoded first; otherwise characters such as ':'
            // in the token would not match the plain strings below.
            String body = URLDecoder.decode(request.body(), StandardCharsets.UTF_8);
            // The token is posted with a "kcfcm:" prefix in front of the Firebase token.
            assertTrue(body.contains("token=kcfcm:" + FirebaseInstanceId.getInstance().getToken()));
            assertTrue(body.contains("appid=app-1"));
        }
        assertTrue(prefs.getBoolean("sentTokenToServer", false));
        assertEquals(1, completions.get());
    }

    @Test
    public void aFreshInstallSendsItsNewIdToTheDefaultServer() throws Exception {
        // No appID or srvr is stored, so the job has to pick its default server.
        // TestServer.https() is the server that receives the request here.
        try (TestServer server = TestServer.https()) {
            runJob();
            // poll returns null after 10 seconds. The next line would then fail with a
            // NullPointerException rather than hang.
            TestServer.Request request = server.requests.poll(10, TimeUnit.SECONDS);
            assertEquals("/gcm/register/", request.path());
            // The id is read back after the run, because the job generates and saves it during the
            // run.
            String appId = prefs.getString("appID", "");
            assertFalse(appId.isEmpty());
            assertTrue(URLDecoder.decode(request.body(), StandardCharsets.UTF_8).contains("appid=" + appId));
        }
    }

    @Test
    public void aFailedPostIsNotRecordedAsSentAndStillCompletes() throws Exception {
        String closed;
        // The try closes the server straight away, so the saved URL points at a port with no
        // listener and the POST fails to connect.
        try (TestServer server = new TestServer()) {
            closed = server.url();
        }
        prefs.put("srvr", closed);
        runJob();
        // The default is true, so this passes only if false was actually stored; a missing key
        // would fail the assertion.
        assertFalse(prefs.getBoolean("sentTokenToServer", true));
        assertEquals(1, completions.get());
    }
}

/*
 * Calls KCWebAppInterface as page script would, using the object MainActivity's WebView registers
 * under the name Android. Each test checks the visible effect of the calls: snackbars, broadcasts
 * on the update action, started intents, preference reads and writes, and scheduled jobs. The last
 * test builds MainActivity under different stored preferences to check which page loads and what
 * the settings item passes on.
 */
package app.talvevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import app.talvevio.kcgcm.FcmRegistrationService;
import app.talvevio.location.bysms.SmsLocationActivity;
import app.talvevio.premium.PremiumActivity;
import app.talvevio.prefs.ImportTrayPreferences;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * KCWebAppInterface's calls as the web app makes them through MainActivity's WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private Application app;
    private ImportTrayPreferences prefs;
    private MainActivity main;
    private KCWebAppInterface bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new ImportTrayPreferences(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taken from the WebView's shadow, so it is the very instance the page would call.
        bridge = (KCWebAppInterface) shadowOf((WebView) main.findViewById(R.id.webView)).getJavascriptInterface("Android");
    }

    private Intent next() {
        // Returns and consumes the next started intent; null when nothing was started.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void showSnackReachesMainActivityWithItsColour() {
        bridge.showSnack("Anna is home", 3);
        // Idling lets the snackbar appear before it is read. Colour code 3 shows as accent_green
        // on the snackbar view, two parents above its text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        android.view.View text = main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Anna is home", ((android.widget.TextView) text).getText().toString());
        android.view.View snack = (android.view.View) text.getParent().getParent();
        assertEquals(ContextCompat.getColor(main, R.color.accent_green), ((ColorDrawable) snack.getBackground()).getColor());
    }

    @Test
    public void broadcastsUseTheUpdateAction() {
        bridge.changeAvatar(9, 7);
        bridge.showAd();
        bridge.showSnackVsAction("m", 1, 2);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Each call sends exactly one broadcast, in call order. changeAvatar's second argument
        // becomes sid, and showSnackVsAction's third becomes action_code.
        assertEquals(3, sent.size());
        for (Intent intent : sent) assertEquals("kidcontrol.updatebroadcast", intent.getAction());
        assertTrue(sent.get(0).getBooleanExtra("change_avatar", false));
        assertEquals(7, sent.get(0).getIntExtra("sid", 0));
        assertTrue(sent.get(1).getBooleanExtra(KCWebAppInterface.SHOW_AD_FLAG, false));
        assertEquals(2, sent.get(2).getIntExtra("action_code", 0));
    }

    @Test
    public void accountCallsFollowTheStatus() {
        // A fresh account counts as parent and not premium, so buying opens PremiumActivity with
        // the origin code.
        assertTrue(bridge.isParent());
        assertFalse(bridge.isPremium());
        bridge.startBuyPremium(4);
        Intent premium = next();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals(4, premium.getIntExtra("iAmFrom", 0));

        // After this colon-separated status the account is premium, and the no-argument buy call
        // starts nothing.
        bridge.changeAccountType("2:2027-01-01:null");
        assertTrue(bridge.isPremium());
        bridge.startBuyPremium();
        assertNull(next());
    }

    @Test
    public void deviceCallsOpenTheirIntents() {
        bridge.openSmsLocationAcivity("Anna", 7, 9);
        // The third argument is passed on as oid.
        Intent sms = next();
        assertEquals(SmsLocationActivity.class.getName(), sms.getComponent().getClassName());
        assertEquals("Anna", sms.getStringExtra("extraName"));
        assertEquals(9, sms.getIntExtra("oid", 0));

        // The float is printed with six decimals, so 37.62f, stored as a value just under 37.62,
        // shows as 37.619999. The plus in the dial number is percent-encoded.
        bridge.navigationToLatLon(55.75f, 37.62f);
        assertEquals("geo:0,0?q=55.750000,37.619999", next().getDataString());
        bridge.makeCall("+12025550123");
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:%2B12025550123", dial.getDataString());
        bridge.openLink("https://vendor.example/");
        // Links open as a new document. With activity checks on, a scheme no app handles starts
        // nothing and does not throw.
        assertTrue((next().getFlags() & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0);
        shadowOf(app).checkActivities(true);
        bridge.openLink("unknown-scheme:page");
        assertNull(next());
    }

    @Test
    public void dataCallsReadAndWriteThePreferences() {
        prefs.put("sid", 7);
        prefs.put("email", "parent@mail.example");
        assertEquals(7, bridge.getSid());
        // oid reads -1 when none is stored.
        assertEquals(-1, bridge.getOid());
        assertEquals(184, bridge.getVersionCode());
        assertEquals("k5.0.6", bridge.getVersionName());
        assertFalse(bridge.isBannerVisible());
        // The phone info string begins with the package, version and account email.
        assertTrue(bridge.getPhoneInfo().startsWith("App (app.talvevio), App ver (k5.0.6 (184)), Acc (parent@mail.example), Device ("));

        bridge.onDataZones("0");
        // -5 is a default that no write here produces, so each read proves a value was stored. A
        // numeric count is kept as is; a non-numeric one becomes -1 and marks both notification
        // flags shown.
        assertEquals(0, prefs.getInt("kcGfncsAmnt", -5));
        assertFalse(prefs.getBoolean("kcGfNtfShwd1", false));
        bridge.onDataZones("many");
        assertEquals(-1, prefs.getInt("kcGfncsAmnt", -5));
        assertTrue(prefs.getBoolean("kcGfNtfShwd1", false));
        assertTrue(prefs.getBoolean("kcGfNtfShwd2", false));
    }

    @Test
    public void resendTokenEnqueuesTheRegistrationAtMostOnceAnHour() {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        bridge.resendToken();
        long first = prefs.getLong("lastResendTokenCall", 0);
        // The first call stores its time and schedules the registration job; an immediate second
        // call changes neither.
        assertTrue(first > 0);
        assertEquals(FcmRegistrationService.FCM_REG_JOB_ID, jobs.getAllPendingJobs().get(0).getId());
        jobs.cancelAll();
        bridge.resendToken();
        assertEquals(first, prefs.getLong("lastResendTokenCall", 0));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void mainOpensSettingsWithTheTokenAndLoadsTheChildAndHelpPages() {
        prefs.put("token", "tok1");
        prefs.put("gogo2", true);
        MainActivity parent = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With gogo2 set, the parent page is the go2 login URL ending in the token, and the
        // settings item passes the same token to SttngsActivity.
        assertEquals("https://go2.tracker-service.example/user/loginandroid/tok1/",
                shadowOf((WebView) parent.findViewById(R.id.webView)).getLastLoadedUrl());
        shadowOf(parent).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(parent).getNextStartedActivity();
        assertEquals(SttngsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("tok1", settings.getStringExtra("token"));

        prefs.put("gogo2", false);
        prefs.put("isParent", false);
        MainActivity child = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without gogo2 the plain start page loads, and the openFAQ extra adds the faq fragment to
        // it.
        assertEquals("https://go.tracker-service.example/", shadowOf((WebView) child.findViewById(R.id.webView)).getLastLoadedUrl());
        MainActivity help = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("openFAQ", true)).setup().get();
        assertEquals("https://go.tracker-service.example/#/faq", shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}

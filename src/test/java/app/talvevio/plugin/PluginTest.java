/*
 * Tests the plugin through the messenger that stands in for the Flutter engine's channels. setUp
 * attaches a fresh plugin and records every event from the events channel. call() invokes a method
 * and drains the main looper, so most answers are filled in by the time it returns. Permissions,
 * provider switches, and started or stopped services and activities are set or read through
 * Robolectric shadows of the application. Tests that need a location fix or an upload create their
 * own TestServer and simulate the fix themselves.
 */
package app.talvevio.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.talvevio.AboutActivity;
import app.talvevio.TestServer;
import app.talvevio.backgroundgeolocation.TalvevioLocationService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The plugin as the Flutter engine calls it over its channels, and its tracking service.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * The channel every method call goes to; events arrive on the separate ".../events" channel
     * that setUp listens on.
     */
    private static final String METHODS = "talvevio_background_geolocation/methods";

    /** What a method call answered: a value, an error code, or "notImplemented". */
    static final class Answer implements MethodChannel.Result {
        /**
         * Set only by success; it stays null on error or notImplemented.
         */
        Object value;
        /**
         * Only the error code is kept; the message and details are dropped.
         */
        String error;
        /**
         * Set by all three outcomes. A caller can poll it, as
         * currentPositionIsReturnedUploadedAndSent does, when the answer comes later.
         */
        boolean done;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            error = code;
            done = true;
        }

        @Override
        public void notImplemented() {
            error = "notImplemented";
            done = true;
        }
    }

    private Application app;
    private BinaryMessenger engine;
    private BackgroundGeolocationPlugin plugin;
    /**
     * Every payload from the events channel in arrival order. Each is a map whose "name" and
     * "event" keys lastEvent reads.
     */
    private final List<Map<String, Object>> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        engine = new BinaryMessenger();
        plugin = new BackgroundGeolocationPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, engine));
        engine.listen("talvevio_background_geolocation/events", null, event -> events.add((Map<String, Object>) event));
        // Delivers anything posted when the listener was attached, such as the providerchange
        // event the first test reads without making any call.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns after draining the main looper. A method still waiting on a location fix will
     * therefore come back with done false.
     */
    private Answer call(String method, Object arguments) {
        Answer answer = new Answer();
        engine.invokeMethod(METHODS, new MethodCall(method, arguments), answer);
        idle();
        return answer;
    }

    /**
     * Null when the call errored, because Answer.value is then never set.
     */
    private Map<String, Object> state(String method, Object arguments) {
        return (Map<String, Object>) call(method, arguments).value;
    }

    /**
     * Scans from the newest event back and returns the inner "event" map of the latest one with
     * that name. It returns null if there is none, which
     * requestPermissionAsksTheActivityAndReportsTheStatus relies on before an activity is
     * attached.
     */
    private Map<String, Object> lastEvent(String name) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (name.equals(events.get(i).get("name"))) return (Map<String, Object>) events.get(i).get("event");
        }
        return null;
    }

    /**
     * Arguments alternate key, value. HashMap accepts null values, which lets the setConfig test
     * send "params" as null. An odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * A GPS fix with fixed coordinates and a fixed time. 1700000000000 ms is the instant the ISO
     * timestamp "...22:13:20.000Z" asserted later encodes, and the elapsed-realtime stamp is taken
     * when the fix is built.
     */
    private Location location() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.75);
        location.setLongitude(37.62);
        location.setAccuracy(5);
        location.setTime(1700000000000L);
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void listeningSendsTheProviderStateAndUnknownMethodsAreNotImplemented() {
        Map<String, Object> provider = lastEvent("providerchange");
        // No permission is granted yet, so the status is 0 and accuracyAuthorization is 1.
        // providerStateAndPermissionStatus shows the same pair for a coarse-only grant.
        assertEquals(0, provider.get("status"));
        assertEquals(1, provider.get("accuracyAuthorization"));
        assertEquals("notImplemented", call("changePace", null).error);
    }

    @Test
    public void readyAndSetConfigMergeAndPersistTheConfig() {
        Map<String, Object> ready = state("ready", map("url", "http://127.0.0.1:9/loc",
                "extras", map("child", "Anna", "age", 7), "params", map("device", "d1"), "enabled", true,
                "schedule", List.of("09:00-17:00")));
        // ready returned enabled false even though the config passed enabled true; only start and
        // stop change it. The next lines check the defaults filled in for keys that were not
        // given.
        assertEquals(false, ready.get("enabled"));
        assertEquals(0.0, ready.get("odometer"));
        assertEquals(1, ready.get("trackingMode"));
        assertEquals(new HashMap<>(), ready.get("headers"));
        assertEquals(List.of("09:00-17:00"), ready.get("schedule"));

        // extras is merged one level deep: age is replaced with 8 and child is kept. params set to
        // null stays as a key holding null instead of being removed.
        Map<String, Object> set = state("setConfig", map("extras", map("age", 8), "params", null));
        assertEquals(map("child", "Anna", "age", 8), set.get("extras"));
        assertTrue(set.containsKey("params"));
        assertNull(set.get("params"));
        // state returns the same config that setConfig returned.
        assertEquals(set, state("state", null));
        // Nothing in this test called start, so no service has been started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startAndStopRunTheServiceOnlyWithPermission() {
        // Without a location permission, start still reports enabled true, but no service is
        // started and the provider status stays 0.
        assertEquals(true, state("start", null).get("enabled"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, lastEvent("providerchange").get("status"));

        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        state("start", null);
        // getNextStartedService removes the intent it returns from the queue, so each assertion
        // below sees only services started after the previous one.
        assertEquals(TalvevioLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        state("setConfig", map("url", "http://127.0.0.1:9/loc"));
        // Changing the config while tracking is enabled starts the service again.
        assertNotNull(shadowOf(app).getNextStartedService());

        assertEquals(false, state("stop", null).get("enabled"));
        assertEquals(TalvevioLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Once stop has run, a config change no longer starts the service.
        state("setConfig", map("url", "http://127.0.0.1:9/loc2"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void currentPositionIsReturnedUploadedAndSent() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The url given to ready makes the plugin upload every fix to this server.
        try (TestServer server = new TestServer()) {
            state("ready", map("url", server.url() + "/locations", "params", map("device", "d1"),
                    "headers", map("Authorization", "Bearer t"), "extras", map("child", "Anna")));
            Answer answer = new Answer();
            // Invoked directly instead of through call(), because the answer needs a fix that is
            // only simulated after the request is registered.
            engine.invokeMethod(METHODS, new MethodCall("getCurrentPosition", null), answer);
            shadowOf(manager).simulateLocation(location());
            // Waits until the answer arrives after the simulated fix.
            TestServer.await(() -> answer.done);
            Map<String, Object> payload = (Map<String, Object>) answer.value;
            // The payload is tagged "getcurrentposition", in lower case, and carries the
            // configured extras. The same map is also emitted as a "location" event.
            assertEquals("getcurrentposition", payload.get("event"));
            assertEquals(55.75, ((Map<String, Object>) payload.get("coords")).get("latitude"));
            assertEquals("2023-11-14T22:13:20.000Z", payload.get("timestamp"));
            assertEquals(map("child", "Anna"), payload.get("extras"));
            assertEquals(payload, lastEvent("location"));

            // The upload is a POST to the url's path. The params are merged into the top level of
            // the JSON body, and the payload sits under "location".
            TestServer.Request upload = server.requests.poll(10, TimeUnit.SECONDS);
            assertEquals("POST", upload.method());
            assertEquals("/locations", upload.path());
            JSONObject body = new JSONObject(upload.body());
            assertEquals("d1", body.getString("device"));
            assertEquals(37.62, body.getJSONObject("location").getJSONObject("coords").getDouble("longitude"), 1e-9);
        }
    }

    @Test
    public void currentPositionErrorsWithoutPermissionOrLocation() {
        // No permission at all answers permission_denied before any provider is tried.
        assertEquals("permission_denied", call("getCurrentPosition", null).error);
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With coarse permission only and GPS switched off, no fix can arrive, and the call
        // answers location_unavailable.
        assertEquals("location_unavailable", call("getCurrentPosition", null).error);
    }

    @Test
    public void providerStateAndPermissionStatus() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Map<String, Object> provider = state("providerState", null);
        // enabled follows the GPS provider and network follows the network provider.
        assertEquals(true, provider.get("enabled"));
        assertEquals(false, provider.get("network"));
        assertEquals(0, provider.get("status"));

        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        // A coarse grant alone gives status 4 and accuracyAuthorization 1. Adding fine and
        // background location below gives status 3 and accuracyAuthorization 0.
        assertEquals(4, state("providerState", null).get("status"));
        assertEquals(1, state("providerState", null).get("accuracyAuthorization"));
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals(3, state("providerState", null).get("status"));
        assertEquals(0, state("providerState", null).get("accuracyAuthorization"));
    }

    @Test
    public void settingsOpenersFallBackToMoreGeneralScreens() {
        // With checkActivities on, Robolectric's startActivity throws for intents that no activity
        // resolves, so both openers answer false.
        shadowOf(app).checkActivities(true);
        assertEquals(false, call("showLocationPermissionSettings", null).value);
        assertEquals(false, call("showLocationServicesSettings", null).value);

        ComponentName settings = new ComponentName("com.android.settings", "Settings");
        IntentFilter general = new IntentFilter("android.settings.SETTINGS");
        IntentFilter details = new IntentFilter("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The details filter also needs the package scheme, because that intent carries a
        // "package:" URI.
        details.addDataScheme("package");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        for (IntentFilter filter : new IntentFilter[]{general, details}) {
            // Implicit intents only resolve to filters in the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);
        }
        assertEquals(true, call("showLocationServicesSettings", null).value);
        // No activity handles the location-services screen, so the opener falls back to the
        // general settings action.
        assertEquals("android.settings.SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(true, call("showLocationPermissionSettings", null).value);
        // The permission opener shows the app's own details page through a "package:app.talvevio"
        // URI.
        assertEquals("package:app.talvevio", shadowOf(app).getNextStartedActivity().getDataString());

        // Answers a description of the battery-optimization screen, with its action and a seen
        // flag still false, rather than opening it.
        Map<String, Object> info = state("showIgnoreBatteryOptimizations", null);
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", info.get("action"));
        assertEquals(false, info.get("seen"));
        // An action the plugin does not know answers an error whose code is the plugin's channel
        // name.
        assertEquals("talvevio_background_geolocation", call("showDeviceSettings", map("action", "x.unknown")).error);
    }

    @Test
    public void requestPermissionAsksTheActivityAndReportsTheStatus() {
        // With no activity attached, no permission dialog can be shown. The call answers status 0
        // and emits no authorization event.
        assertEquals(0, call("requestPermission", null).value);
        assertNull(lastEvent("authorization"));

        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        plugin.onAttachedToActivity(new ActivityPluginBinding(activity));
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fine grant is already in place, so the request answers status 4. It asks the
        // activity with request code 6301, emits a successful authorization event and opens the
        // app-details settings screen.
        assertEquals(4, call("requestPermission", null).value);
        assertEquals(6301, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(true, lastEvent("authorization").get("success"));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void serviceRunsInTheForegroundAndUploadsAndSendsEachLocation() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        try (TestServer server = new TestServer()) {
            state("ready", map("url", server.url() + "/track"));
            // The service is created directly, not through start. Its onCreate puts it in the
            // foreground with the tracking notification.
            TalvevioLocationService service = Robolectric.buildService(TalvevioLocationService.class).create().get();
            assertEquals("Location tracking is on", String.valueOf(shadowOf(service).getLastForegroundNotification()
                    .extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
            LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(manager).simulateLocation(location());
            // Delivers the location callback posted to the main looper, which emits the "location"
            // event and sends the upload.
            idle();
            assertEquals("location", lastEvent("location").get("event"));
            // The request should already have arrived within the 10-second poll. The fix's
            // coordinates are nested under location.coords in the body.
            JSONObject body = new JSONObject(server.requests.poll(10, TimeUnit.SECONDS).body());
            assertEquals(55.75, body.getJSONObject("location").getJSONObject("coords").getDouble("latitude"), 1e-9);
        }
    }
}

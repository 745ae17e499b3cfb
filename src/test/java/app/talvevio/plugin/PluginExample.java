/*
 * Drives the plugin by hand under Robolectric and prints what happens instead of asserting
 * anything. It grants fine location and prepares a GPS fix, attaches the plugin to an in-process
 * messenger and subscribes to the events channel. It then sends the calls one by one. A call that
 * has not answered by the time invokeMethod returns is fed the prepared fix, and the main looper
 * is drained after every call, so results and events print before the next call goes out.
 */
package app.talvevio.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example host: does the Flutter engine's part for the plugin under Robolectric. It attaches the
 * plugin, listens on its events channel and sends the method calls of the "calls" property, each
 * "method" or "method=JSON arguments", printing every result and event:
 *
 * mvn -q test -Dtest=PluginExample -Dcalls='ready={"url":"http://127.0.0.1:8080/loc"} start getCurrentPosition stop state'
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    /**
     * Maps are wrapped in a JSONObject so they print as JSON text instead of Map.toString(); any
     * other value prints as it is.
     */
    private static Object printable(Object value) {
        return value instanceof Map ? new JSONObject((Map<?, ?>) value) : value;
    }

    @Test
    public void run() throws Exception {
        // The default call list runs ready with an extras map, then start, getCurrentPosition,
        // stop and state.
        String calls = System.getProperty("calls", "ready={\"extras\":{\"child\":\"Anna\"}} start getCurrentPosition stop state");
        Application app = RuntimeEnvironment.getApplication();

        // The device's part: the location permission and a GPS fix for getCurrentPosition.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // getCurrentPosition can only be answered from an enabled provider, so GPS is switched on
        // before any call is made.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(60.17);
        fix.setLongitude(24.94);
        fix.setAccuracy(8);
        // The wall-clock time is set once here; the elapsed-realtime stamp is refreshed each time
        // the fix is delivered.
        fix.setTime(System.currentTimeMillis());

        BinaryMessenger engine = new BinaryMessenger();
        new BackgroundGeolocationPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, engine));
        // Every event the plugin emits on its events channel is printed as it arrives.
        engine.listen("talvevio_background_geolocation/events", null, event -> System.out.println("event  " + printable(event)));

        // Calls are split on whitespace, so the JSON arguments of a call must not contain spaces.
        for (String call : calls.trim().split("\\s+")) {
            // The limit of 2 splits only at the first '=', which leaves any '=' inside the JSON
            // untouched. For example, ready={"a":"x=y"} gives "ready" and {"a":"x=y"}.
            String[] parts = call.split("=", 2);
            // jsonToMap turns the JSON into the map form the plugin receives from the engine. A
            // call without '=' gets null arguments.
            Object arguments = parts.length > 1 ? BackgroundGeolocationPlugin.jsonToMap(new JSONObject(parts[1])) : null;
            // A one-element array, because the anonymous Result can only write to an effectively
            // final local.
            boolean[] answered = {false};
            engine.invokeMethod("talvevio_background_geolocation/methods", new MethodCall(parts[0], arguments), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    answered[0] = true;
                    System.out.println(parts[0] + " -> " + printable(result));
                }

                @Override
                public void error(String code, String message, Object details) {
                    answered[0] = true;
                    System.out.println(parts[0] + " -> error " + code + ": " + message);
                }

                @Override
                public void notImplemented() {
                    answered[0] = true;
                    System.out.println(parts[0] + " -> not implemented");
                }
            });
            // Still false means the plugin is waiting, as getCurrentPosition does for a fix. The
            // fix is stamped with the current elapsed time so the location manager treats it as
            // fresh, then simulated.
            if (!answered[0]) {
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(locationManager).simulateLocation(fix);
            }
            // Drains callbacks posted to the main looper, so a delayed result and any events print
            // before the next call.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

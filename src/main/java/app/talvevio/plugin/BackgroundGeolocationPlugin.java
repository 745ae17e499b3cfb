/*
 * Bridges a Flutter method channel and event channel to Android location, permission and settings
 * features. Calls arrive in onMethodCall, which dispatches to helpers that read and write one
 * SharedPreferences file holding a JSON config and a separate enabled flag. Start and stop persist
 * that flag and then start or stop the location service. Events such as providerchange,
 * authorization and location go out through the static eventSink, posted to the main looper. Every
 * instance method reads this.context, which is set in onAttachedToEngine and cleared on detach, so
 * calls rely on the engine being attached.
 */
package app.talvevio.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.talvevio.backgroundgeolocation.TalvevioLocationService;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.FusedLocationProviderClient;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundGeolocationPlugin
implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, ActivityAware {
    /**
     * Shared by the static helpers so that code without a plugin instance can emit events; set in
     * onListen, cleared in onCancel, and while it is null, events are dropped rather than queued.
     */
    public static EventChannel.EventSink eventSink;
    /**
     * Flutter channel replies must be sent on the platform main thread, so sendEvent posts every
     * delivery through this handler.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Context context;
    public Activity activity;
    public MethodChannel methodChannel;
    public EventChannel eventChannel;

    /**
     * Without fine or coarse permission, it emits the current provider state as providerchange and
     * returns false instead of starting the service; a RuntimeException from the start call is
     * logged and also yields false.
     */
    public static boolean startLocationService(Context context) {
        if (!BackgroundGeolocationPlugin.hasLocationPermission(context)) {
            BackgroundGeolocationPlugin.sendEvent("providerchange", BackgroundGeolocationPlugin.getProviderState(context));
            return false;
        }
        Intent serviceIntent = new Intent(context, TalvevioLocationService.class);
        try {
            // From API 26, background start limits apply, so the service is started as a
            // foreground service there and as a plain service below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            return true;
        }
        catch (RuntimeException exception) {
            Log.w("TalvevioBgGeo", "Unable to start location service", exception);
            return false;
        }
    }

    /**
     * Stored config keys are copied to the top level first, so the fixed values below overwrite
     * any config key of the same name; for example, a config entry "enabled": false is replaced by
     * the preference flag.
     */
    public static Map<String, Object> buildState(Context context) {
        Map<String, Object> state = BackgroundGeolocationPlugin.readConfig(context);
        state.put("enabled", BackgroundGeolocationPlugin.isEnabled(context));
        state.put("schedulerEnabled", false);
        state.put("odometer", 0.0);
        state.put("trackingMode", 1);
        state.put("didLaunchInBackground", false);
        state.put("isFirstBoot", false);
        state.put("didDeviceReboot", false);
        // params, extras and headers default to empty maps only when the config lacks them, so
        // stored values survive.
        if (!state.containsKey("params")) {
            state.put("params", new HashMap());
        }
        if (!state.containsKey("extras")) {
            state.put("extras", new HashMap());
        }
        if (!state.containsKey("headers")) {
            state.put("headers", new HashMap());
        }
        return state;
    }

    public static void stopLocationService(Context context) {
        context.stopService(new Intent(context, TalvevioLocationService.class));
    }

    /**
     * Tries three settings screens from most to least specific, moving on only when startActivity
     * throws; it returns false only if all three fail.
     */
    public final boolean openAppPermissionSettings() {
        String packageName = this.context.getPackageName();
        // The single-permission screen is given the package under two extra keys and names fine
        // location as the permission to show.
        Intent appPermissionIntent = new Intent("android.intent.action.MANAGE_APP_PERMISSION");
        appPermissionIntent.putExtra(Intent.EXTRA_PACKAGE_NAME, packageName);
        appPermissionIntent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        appPermissionIntent.putExtra("android.intent.extra.PERMISSION_NAME", Manifest.permission.ACCESS_FINE_LOCATION);
        // FLAG_ACTIVITY_NEW_TASK is required because this context is the application context, not an
        // activity.
        appPermissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (this.startSettingsActivity(appPermissionIntent)) {
            return true;
        }
        // Falls back to the screen listing all of the app's permissions.
        Intent appPermissionsIntent = new Intent("android.intent.action.MANAGE_APP_PERMISSIONS");
        appPermissionsIntent.putExtra(Intent.EXTRA_PACKAGE_NAME, packageName);
        appPermissionsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        appPermissionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (this.startSettingsActivity(appPermissionsIntent)) {
            return true;
        }
        // The last fallback is the app details screen, addressed by a package: URI rather than
        // extras.
        Intent detailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        detailsIntent.setData(Uri.fromParts("package", packageName, null));
        detailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return this.startSettingsActivity(detailsIntent);
    }

    // 0 when fine location is granted, 1 otherwise
    public static int getAccuracyAuthorization(Context context) {
        boolean granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // A coarse-only grant therefore reports 1.
        return granted == false ? 1 : 0;
    }

    // 0 without any location permission, 4 while background location is still missing, else 3
    public static int getPermissionStatus(Context context) {
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            return 0;
        }
        // The background permission exists only from API 29, so below that a foreground grant
        // alone yields 3.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return 4;
        }
        return 3;
    }

    /**
     * A missing config key falls back to "{}", giving an empty map, and corrupt JSON also yields
     * an empty map instead of throwing. Each call returns a new mutable map, which buildState and
     * saveConfig modify freely.
     */
    public static Map<String, Object> readConfig(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("talvevio_background_geolocation", Context.MODE_PRIVATE);
        String json = preferences.getString("config", "{}");
        try {
            return BackgroundGeolocationPlugin.jsonToMap(new JSONObject(json));
        }
        catch (JSONException exception) {
            return new HashMap();
        }
    }

    /**
     * Wraps the event as {name, event}. Copying the field into a local first means that an
     * onCancel running before the posted task cannot make the task see null.
     */
    public static void sendEvent(String name, Object event) {
        EventChannel.EventSink sink = eventSink;
        if (sink == null) {
            return;
        }
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("name", name);
        payload.put("event", event);
        // Delivery is always deferred through post, even when called on the main thread, so events
        // arrive after the current work finishes.
        mainHandler.post(() -> {
            sink.success(payload);
        });
    }

    public static boolean hasLocationPermission(Context context) {
        // Either fine or coarse location counts as permission.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isEnabled(Context context) {
        // Reads the flag written by setEnabled and is false until start has been called.
        return context.getSharedPreferences("talvevio_background_geolocation", Context.MODE_PRIVATE).getBoolean("enabled", false);
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager reports false.
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * JSONObject.NULL becomes a Java null, nested objects become maps and arrays become lists, so
     * the message codec can encode the result.
     */
    public static Map<String, Object> jsonToMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            // NULL is replaced before the type checks so that a null value is stored as is.
            // Example: {"a":{"b":[1,null]}} becomes map a, then map b, then list [1, null].
            if (JSONObject.NULL.equals(value)) {
                value = null;
            }
            if (value instanceof JSONObject) {
                value = BackgroundGeolocationPlugin.jsonToMap((JSONObject)value);
            }
            if (value instanceof JSONArray) {
                value = BackgroundGeolocationPlugin.jsonToList((JSONArray)value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Applies the same conversions as jsonToMap to each element, keeping the array order.
     */
    public static List<Object> jsonToList(JSONArray array) throws JSONException {
        ArrayList<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (JSONObject.NULL.equals(value)) {
                value = null;
            }
            if (value instanceof JSONObject) {
                value = BackgroundGeolocationPlugin.jsonToMap((JSONObject)value);
            }
            if (value instanceof JSONArray) {
                value = BackgroundGeolocationPlugin.jsonToList((JSONArray)value);
            }
            list.add(value);
        }
        return list;
    }

    public static void sendLocationError(MethodChannel.Result result, Exception exception) {
        // Completes a getCurrentPosition call whose location task failed, carrying only the
        // exception message.
        result.error("location_error", exception.getMessage(), null);
    }

    /**
     * Deep-merges source into target in place, including the nested maps. For example, target
     * {http:{url:a,timeout:5}} merged with source {http:{url:b}} gives {http:{url:b,timeout:5}}.
     * Lists, nulls and any non-map value on either side are replaced, not merged.
     */
    public static void mergeMaps(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map && target.get(entry.getKey()) instanceof Map) {
                BackgroundGeolocationPlugin.mergeMaps((Map)target.get(entry.getKey()), (Map)value);
                continue;
            }
            target.put(entry.getKey(), value);
        }
    }

    /**
     * Location services count as enabled when either GPS or the network provider is on. A missing
     * LocationManager leaves both false.
     */
    public static Map<String, Object> getProviderState(Context context) {
        LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = false;
        boolean network = false;
        try {
            gps = manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network = manager != null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch (Exception exception) {
            // a failing provider query counts as disabled
        }
        HashMap<String, Object> state = new HashMap<String, Object>();
        boolean enabled = gps || network;
        state.put("enabled", enabled);
        state.put("gps", gps);
        state.put("network", network);
        // Permission and accuracy are added so that one providerchange event carries the full
        // location picture.
        state.put("status", BackgroundGeolocationPlugin.getPermissionStatus(context));
        state.put("accuracyAuthorization", BackgroundGeolocationPlugin.getAccuracyAuthorization(context));
        return state;
    }

    /**
     * Opens the location source screen, falling back to the general settings screen if that screen
     * cannot be opened.
     */
    public final boolean openLocationSettings() {
        Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        locationSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (this.startSettingsActivity(locationSettingsIntent)) {
            return true;
        }
        Intent generalSettingsIntent = new Intent(Settings.ACTION_SETTINGS);
        generalSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return this.startSettingsActivity(generalSettingsIntent);
    }

    /**
     * Callers must add FLAG_ACTIVITY_NEW_TASK because this.context is the application context. A
     * RuntimeException, such as no activity handling the action, returns false so the caller can
     * try its next intent.
     */
    public final boolean startSettingsActivity(Intent intent) {
        try {
            this.context.startActivity(intent);
            return true;
        }
        catch (RuntimeException exception) {
            Log.w("TalvevioBgGeo", "Unable to open settings screen: " + intent.getAction(), exception);
            return false;
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Any earlier sink is replaced, and the new listener immediately receives the current
        // provider state.
        eventSink = events;
        BackgroundGeolocationPlugin.sendEvent("providerchange", BackgroundGeolocationPlugin.getProviderState(this.context));
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    /**
     * Anything that is not a map, including null, yields an empty map. Keys are converted with
     * String.valueOf, and nested maps are converted recursively. Lists are copied as they are, so
     * maps inside lists keep their original keys.
     */
    public final Map<String, Object> toStringMap(Object object) {
        if (!(object instanceof Map)) {
            return new HashMap<String, Object>();
        }
        Map source = (Map)object;
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry entry : (java.util.Set<Map.Entry>)source.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                value = this.toStringMap(value);
            }
            map.put(String.valueOf(entry.getKey()), value);
        }
        return map;
    }

    /**
     * Checks permission before asking the fused provider, then completes the result from exactly
     * one of the success or failure listeners.
     */
    public final void fetchCurrentPosition(MethodChannel.Result result) {
        if (!BackgroundGeolocationPlugin.hasLocationPermission(this.context)) {
            result.error("permission_denied", "Location permission is not granted", null);
            return;
        }
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this.context);
        try {
            // A null cancellation token means the request cannot be cancelled from here.
            client.getCurrentLocation(100, null).addOnSuccessListener(location -> this.onLocationReceived(result, location)).addOnFailureListener(exception -> BackgroundGeolocationPlugin.sendLocationError(result, exception));
        }
        catch (SecurityException exception) {
            result.error("permission_denied", exception.getMessage(), null);
        }
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // The activity is kept only for requestPermission, which needs it to show the system
        // dialog.
        this.activity = binding.getActivity();
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // The application context outlives activities, which is why the settings intents are
        // started with FLAG_ACTIVITY_NEW_TASK.
        this.context = binding.getApplicationContext();
        // These channel names must match the Dart side exactly, or calls and events never connect.
        this.methodChannel = new MethodChannel(binding.getBinaryMessenger(), "talvevio_background_geolocation/methods");
        this.methodChannel.setMethodCallHandler(this);
        this.eventChannel = new EventChannel(binding.getBinaryMessenger(), "talvevio_background_geolocation/events");
        this.eventChannel.setStreamHandler(this);
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // During a configuration change the activity is dropped and restored in
        // onReattachedToActivityForConfigChanges.
        this.activity = null;
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Unregistering the handlers stops this instance from receiving calls after its context
        // has been cleared.
        if (this.methodChannel != null) {
            this.methodChannel.setMethodCallHandler(null);
        }
        if (this.eventChannel != null) {
            this.eventChannel.setStreamHandler(null);
        }
        this.context = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Every exception thrown by a handler becomes an error result with the plugin's code and
        // the exception message, and unknown method names get notImplemented.
        try {
            switch (call.method) {
                case "ready": {
                    // ready only merges the arguments into the stored config and reports state; it
                    // never starts the service.
                    this.saveConfig(this.toStringMap(call.arguments));
                    result.success(BackgroundGeolocationPlugin.buildState(this.context));
                    break;
                }
                case "setConfig": {
                    this.saveConfig(this.toStringMap(call.arguments));
                    if (BackgroundGeolocationPlugin.isEnabled(this.context)) {
                        // When tracking is enabled, the service is started again so that a running
                        // service receives a new start request after a config change.
                        BackgroundGeolocationPlugin.startLocationService(this.context);
                    }
                    result.success(BackgroundGeolocationPlugin.buildState(this.context));
                    break;
                }
                case "state": {
                    result.success(BackgroundGeolocationPlugin.buildState(this.context));
                    break;
                }
                case "start": {
                    // The flag is persisted before the start attempt, and the start result is
                    // ignored, so state reports enabled even if the service did not start.
                    this.setEnabled(true);
                    BackgroundGeolocationPlugin.startLocationService(this.context);
                    result.success(BackgroundGeolocationPlugin.buildState(this.context));
                    break;
                }
                case "stop": {
                    this.setEnabled(false);
                    // Clearing the flag first means that a later setConfig will not restart the
                    // service.
                    BackgroundGeolocationPlugin.stopLocationService(this.context);
                    result.success(BackgroundGeolocationPlugin.buildState(this.context));
                    break;
                }
                case "getCurrentPosition": {
                    // fetchCurrentPosition completes the result itself, possibly later from a task
                    // listener.
                    this.fetchCurrentPosition(result);
                    break;
                }
                case "isIgnoringBatteryOptimizations": {
                    result.success(BackgroundGeolocationPlugin.isIgnoringBatteryOptimizations(this.context));
                    break;
                }
                case "providerState": {
                    result.success(BackgroundGeolocationPlugin.getProviderState(this.context));
                    break;
                }
                case "requestPermission": {
                    this.requestPermission(result);
                    break;
                }
                case "showPowerManager": {
                    // No screen is opened here; the caller receives the settings action and device
                    // details, with seen always false.
                    result.success(this.buildDeviceInfo(Settings.ACTION_SETTINGS));
                    break;
                }
                case "showLocationPermissionSettings": {
                    result.success(this.openAppPermissionSettings());
                    break;
                }
                case "showLocationServicesSettings": {
                    result.success(this.openLocationSettings());
                    break;
                }
                case "showDeviceSettings": {
                    // Launch failures from the supplied action propagate to the catch below and
                    // are returned as an error result.
                    this.launchSettingsAction(this.toStringMap(call.arguments));
                    result.success(null);
                    break;
                }
                case "showIgnoreBatteryOptimizations": {
                    result.success(this.buildDeviceInfo(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
                    break;
                }
                case "log": {
                    Map<String, Object> entry = this.toStringMap(call.arguments);
                    // A missing message is logged as the text "null".
                    Log.i("TalvevioBgGeo", String.valueOf(entry.get("message")));
                    result.success(null);
                    break;
                }
                default: {
                    result.notImplemented();
                }
            }
        }
        catch (Exception exception) {
            result.error("talvevio_background_geolocation", exception.getMessage(), null);
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    public final void onLocationReceived(MethodChannel.Result result, Location location) {
        // The fused provider can succeed with a null location, which is reported as a distinct
        // error.
        if (location == null) {
            result.error("location_unavailable", "Location provider returned null", null);
            return;
        }
        // The position is tagged "getcurrentposition", uploaded asynchronously, broadcast as a
        // location event, and then returned. The config is read twice, once for the payload and
        // once for the upload.
        Map<String, Object> payload = TalvevioLocationService.buildLocationPayload(this.context, location, "getcurrentposition", BackgroundGeolocationPlugin.readConfig(this.context));
        TalvevioLocationService.uploadLocationAsync(this.context, payload, BackgroundGeolocationPlugin.readConfig(this.context));
        BackgroundGeolocationPlugin.sendEvent("location", payload);
        result.success(payload);
    }

    /**
     * Read, merge, write: patch keys override stored ones and absent keys are kept. apply() writes
     * to disk asynchronously, but the in-memory preferences update at once, so a following
     * readConfig sees the merged config.
     */
    public final void saveConfig(Map<String, Object> patch) {
        Map<String, Object> config = BackgroundGeolocationPlugin.readConfig(this.context);
        BackgroundGeolocationPlugin.mergeMaps(config, patch);
        this.getPreferences().edit().putString("config", new JSONObject(config).toString()).apply();
    }

    public final SharedPreferences getPreferences() {
        // This is the same preferences file that readConfig and isEnabled open through their
        // static paths.
        return this.context.getSharedPreferences("talvevio_background_geolocation", Context.MODE_PRIVATE);
    }

    /**
     * The permission dialog's answer is not awaited, so the returned status and both events
     * reflect grants at the time of the call. Without an attached activity, no prompt is shown and
     * only the status is returned.
     */
    public final void requestPermission(MethodChannel.Result result) {
        Activity currentActivity = this.activity;
        if (currentActivity != null) {
            ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 6301);
            // On API 29 and above, a missing background grant sends the user to the app details
            // screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", this.context.getPackageName(), null));
                currentActivity.startActivity(intent);
            }
            HashMap<String, Object> authorizationEvent = new HashMap<String, Object>();
            // success is true when fine or coarse location is granted, even if background location
            // is missing.
            authorizationEvent.put("success", BackgroundGeolocationPlugin.getPermissionStatus(this.context) != 0);
            authorizationEvent.put("response", null);
            authorizationEvent.put("error", null);
            BackgroundGeolocationPlugin.sendEvent("authorization", authorizationEvent);
            BackgroundGeolocationPlugin.sendEvent("providerchange", BackgroundGeolocationPlugin.getProviderState(this.context));
        }
        result.success(BackgroundGeolocationPlugin.getPermissionStatus(this.context));
    }

    public final void setEnabled(boolean enabled) {
        // Only the flag is written; starting or stopping the service is left to the callers.
        this.getPreferences().edit().putBoolean("enabled", enabled).apply();
    }

    /**
     * Describes a settings action together with the device manufacturer, model and release, for
     * the Dart side to decide what to show.
     */
    public final Map<String, Object> buildDeviceInfo(String action) {
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("action", action);
        info.put("seen", Boolean.FALSE);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("version", Build.VERSION.RELEASE);
        return info;
    }

    public final void launchSettingsAction(Map<String, Object> details) {
        String action = String.valueOf(details.get("action"));
        Intent intent = new Intent(action);
        // The battery optimization request screen needs the app's package as a package: URI in
        // order to target this app.
        if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(action)) {
            intent.setData(Uri.parse("package:" + this.context.getPackageName()));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Unlike startSettingsActivity, failures here are not caught locally and reach
        // onMethodCall's handler.
        this.context.startActivity(intent);
    }
}

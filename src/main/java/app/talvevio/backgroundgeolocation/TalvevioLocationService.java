package app.talvevio.backgroundgeolocation;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.talvevio.R;
import app.talvevio.plugin.BackgroundGeolocationPlugin;
import app.talvevio.plugin.NotificationChannelFactory;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The plugin's tracking service. It runs in the foreground with its notification, and each
 * location it gets is uploaded to the config's url and sent to Dart as a "location" event.
 */
public class TalvevioLocationService extends Service implements LocationListener {
    private static final String CHANNEL_ID = "talvevio_background_geolocation";
    private static final int NOTIFICATION_ID = 8812;
    private static final long MIN_TIME_MS = 1000;

    private LocationManager mLocationManager;

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    NotificationChannelFactory.create(CHANNEL_ID, getString(R.string.tracking_channel), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_kc_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.tracking_on))
                .setOngoing(true)
                .build());
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (mLocationManager.getAllProviders().contains(provider)) {
                mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, this);
            }
        }
    }

    @Override
    public void onDestroy() {
        mLocationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        Map<String, Object> config = BackgroundGeolocationPlugin.readConfig(this);
        Map<String, Object> payload = buildLocationPayload(this, location, "location", config);
        uploadLocationAsync(this, payload, config);
        BackgroundGeolocationPlugin.sendEvent("location", payload);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * The location as the plugin reports it: coords, an ISO 8601 UTC timestamp, the event that
     * produced it and the config's extras.
     */
    public static Map<String, Object> buildLocationPayload(Context context, Location location, String event, Map<String, Object> config) {
        Map<String, Object> coords = new HashMap<>();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        coords.put("accuracy", (double) location.getAccuracy());
        coords.put("altitude", location.getAltitude());
        coords.put("speed", (double) location.getSpeed());
        coords.put("heading", (double) location.getBearing());

        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));

        Map<String, Object> payload = new HashMap<>();
        payload.put("coords", coords);
        payload.put("timestamp", iso.format(new Date(location.getTime())));
        payload.put("event", event);
        Object extras = config.get("extras");
        payload.put("extras", extras instanceof Map ? extras : new HashMap<String, Object>());
        return payload;
    }

    /**
     * Posts {"location": payload} with the config's params as JSON to the config's url, with its
     * headers, on a thread of its own. Without a url nothing is sent.
     */
    public static void uploadLocationAsync(Context context, Map<String, Object> payload, Map<String, Object> config) {
        Object url = config.get("url");
        if (!(url instanceof String) || ((String) url).isEmpty()) return;
        new Thread(() -> {
            try {
                Map<String, Object> body = new HashMap<>();
                if (config.get("params") instanceof Map) body.putAll((Map<String, Object>) config.get("params"));
                body.put("location", payload);
                HttpURLConnection connection = (HttpURLConnection) new URL((String) url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                if (config.get("headers") instanceof Map) {
                    for (Map.Entry<?, ?> header : ((Map<?, ?>) config.get("headers")).entrySet()) {
                        connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
                    }
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8));
                }
                Log.i("TalvevioBgGeo", "Location uploaded: HTTP " + connection.getResponseCode());
                connection.disconnect();
            } catch (Exception exception) {
                Log.w("TalvevioBgGeo", "Location upload failed", exception);
            }
        }).start();
    }
}

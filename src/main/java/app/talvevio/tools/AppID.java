package app.talvevio.tools;

import android.content.Context;
import android.os.Build;

import app.talvevio.BuildConfig;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;

import java.util.UUID;

/**
 * Identifies this install and the device it runs on, for requests and support messages.
 */
public class AppID {

    /**
     * Made once, on the first call, and kept under appID.
     */
    public static synchronized String getAppID(Context context) {
        ImportTrayPreferences prefs = new ImportTrayPreferences(context);
        String appId = prefs.getString(Constants.PREF_APP_ID, "");
        if (appId.isEmpty()) {
            appId = UUID.randomUUID().toString();
            prefs.put(Constants.PREF_APP_ID, appId);
        }
        return appId;
    }

    public static String getAppVersion(Context context) {
        return BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}

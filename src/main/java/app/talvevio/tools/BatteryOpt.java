/*
 * Small static helpers for the system's battery optimization (Doze) exemption. One checks whether
 * the app is still subject to optimization, and the other opens the system prompt that asks the
 * user to exempt it.
 */
package app.talvevio.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import androidx.annotation.RequiresApi;

public class BatteryOpt {
    /**
     * Returns true only on Android M and later, and only when the app is not on the ignore list.
     * Below M, or when no PowerManager is available, it returns false, so callers treat those
     * cases as "nothing to do".
     */
    public static boolean isEnabled(Context aContext) {
        boolean batt = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) aContext.getSystemService(Context.POWER_SERVICE);
            String packageName = aContext.getPackageName();
            if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                batt = true;
            }
        }
        return batt;
    }

    /**
     * Callers must check the API level first. Because no new-task flag is set, the context passed
     * in is expected to be an Activity. The "package:" data URI names this app as the target of
     * the exemption request.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void setDontOptimize(Context context) {
        Intent intent = new Intent();
        String packageName = context.getPackageName();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));
        context.startActivity(intent);
    }
}

/*
 * Stand-in for an ad network's full-screen ad (ad services are not rebuilt here). It shows a plain
 * placeholder in a dialog that the user closes; nothing is fetched or counted.
 */
package ads;

import android.app.Activity;
import android.app.AlertDialog;

public final class InterstitialAd {

    private InterstitialAd() {
    }

    public static void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Advertisement")
                .setMessage("An ad would show here.")
                .setPositiveButton("Close", null)
                .show();
    }
}

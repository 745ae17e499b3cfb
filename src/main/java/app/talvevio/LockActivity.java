/*
 * Guards an activity with the device's screen lock once the app has been away for more than 5
 * seconds. The time of the last pause is kept in the application object, not the activity. This
 * lets moving between activities that share it within 5 seconds skip the prompt. The prompt only
 * appears when the "pflag" and "isParent" preferences are both true, and never below Lollipop.
 */
package app.talvevio;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.Toast;

import app.talvevio.prefs.ImportTrayPreferences;

public class LockActivity extends AppCompatActivity {

    private ImportTrayPreferences mAppPrefs;
    /**
     * Matches the credential screen's result in onActivityResult.
     */
    private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 1;

    private KeyguardManager mKeyguardManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAppPrefs = new ImportTrayPreferences(this);
        mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This runs before onResume, so refreshing mLastPause here stops a second prompt; if the
        // user took 20 s to enter the PIN, onResume would otherwise see more than 5 s and ask
        // again.
        if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS) {
            // Credentials confirmed, remember the moment so the lock is not shown again right away
            if (resultCode == RESULT_OK) {
                ((CustomApplication) getApplication()).mLastPause = System.currentTimeMillis();
            } else {
                // The user canceled or didn’t complete the lock screen
                // operation. Go to error/cancellation flow.
                finish();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void showAuthenticationScreen() {
        // Create the Confirm Credentials screen with the system's default title and description
        Intent intent = mKeyguardManager.createConfirmDeviceCredentialIntent(null, null);
        // No animation, so the lock screen replaces this activity without a visible transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((CustomApplication) getApplication()).mLastPause = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();
        final CustomApplication application = (CustomApplication) getApplication();
        long lastPause = application.mLastPause;
        if(System.currentTimeMillis() - lastPause > 5000) {
            // A missing "isParent" counts as a parent, while a missing "pflag" turns the lock off.
            if(mAppPrefs.getBoolean("pflag", false) && mAppPrefs.getBoolean("isParent", true) ) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mKeyguardManager.isKeyguardSecure()) {  // check lock screen set
                        showAuthenticationScreen();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.system_pattern_null, Toast.LENGTH_SHORT).show();
                        // With no secure lock screen set, the feature turns itself off until
                        // "pflag" is set again.
                        mAppPrefs.put("pflag", false);
                    }
                }
            }
        }
    }
}

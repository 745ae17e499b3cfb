/*
 * Background job that fetches the Firebase token, posts it to the app's server and records whether
 * the upload worked. enqueueWork schedules onHandleWork, which opens the preferences, sends the
 * token through a blocking HTTP post and stores the outcome in the sentTokenToServer flag.
 * Whatever happens, it then sends a local "registrationComplete" broadcast, so listeners can read
 * that flag.
 */
package app.talvevio.kcgcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;
import app.talvevio.tools.security.ParamsJuggler;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;

public class FcmRegistrationService extends JobIntentService {

    /**
     * JobIntentService needs the same job ID on every enqueue for this class.
     */
    public static final int FCM_REG_JOB_ID = 8120;

    private static final String TAG = "RegIntentService";

    private ImportTrayPreferences mAppPrefs;

    public static void enqueueWork(Context context) {
        enqueueWork(context, FcmRegistrationService.class, FCM_REG_JOB_ID,
                new Intent(context, FcmRegistrationService.class));
    }

    private void sendRegistrationToServer(String token) {
        // The server base comes from the "srvr" preference, falling back to the built-in default,
        // with the registration path appended.
        String url = mAppPrefs.getString("srvr",
                Constants.SERVER4APP_DFLT) + "/gcm/register/";

        // Params are built from the app ID and the prefixed token.
        RequestParams gcmParams = ParamsJuggler.juggleGcmRegParams(AppID.getAppID(getApplicationContext()),
                token);

        AsyncHttpResponseHandler gcmConfirmHandler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.e(TAG, "New FCM token is sent: " + url);
                mAppPrefs.put("sentTokenToServer", true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                                  Throwable e) {
                Log.e(TAG, "Failure: " + url);
                mAppPrefs.put("sentTokenToServer", false);
            }
        };

        // Synchronous mode blocks this worker thread until the response handler finishes, so
        // sentTokenToServer holds the answer's outcome when the broadcast is sent.
        gcmConfirmHandler.setUseSynchronousMode(true);
        SyncHttpClient gcmConfirmClient = new SyncHttpClient();
        gcmConfirmClient.post(url, gcmParams, gcmConfirmHandler);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        mAppPrefs = new ImportTrayPreferences(getApplicationContext());

        try {
            // Locks on the shared TAG string so that overlapping runs in this process fetch and
            // send one at a time.
            synchronized (TAG) {
                // The token is prefixed with a fixed marker before sending.
                String token = "kcfcm:" + FirebaseInstanceId.getInstance().getToken();

                sendRegistrationToServer(token);

                Log.e(TAG, "FCM Registration Token obtained");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to complete token refresh", e);

            mAppPrefs.put("sentTokenToServer", false);
        }

        // Sent after the try block, so it fires on success and failure alike.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}

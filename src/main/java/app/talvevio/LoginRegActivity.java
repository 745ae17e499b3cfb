package app.talvevio;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.ui.MySnackbar;

import com.google.android.material.snackbar.Snackbar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The screen for login and registration. On opening it asks the network which server serves this
 * app and keeps the answer under "srvr", for every later request.
 */
@RuntimePermissions
public class LoginRegActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginRegActivityPermissionsDispatcher.getMyServerWithPermissionCheck(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LoginRegActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @NeedsPermission(Manifest.permission.READ_PHONE_STATE)
    void getMyServer() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(Constants.USER_AGENT_STRING);
        client.get(this, Constants.FIRST_REQUEST_ADDRESS, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                String server = responseString.trim();
                if (!server.isEmpty()) new ImportTrayPreferences(LoginRegActivity.this).put(Constants.SERVER4APP_PREF, server);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MySnackbar.getShortColorSnack(LoginRegActivity.this, getRootView(),
                        getString(R.string.connection_error), R.color.accent_red).show();
            }
        });
    }

    @OnShowRationale(Manifest.permission.READ_PHONE_STATE)
    void showRationaleForPhone(final PermissionRequest request) {
        MySnackbar.getInfoActionSnack(this, getRootView(), Snackbar.LENGTH_INDEFINITE,
                getString(R.string.rationale_phone), getString(R.string.button_allow), v -> request.proceed()).show();
    }

    @OnNeverAskAgain(Manifest.permission.READ_PHONE_STATE)
    void showNeverAskForPhone() {
        MySnackbar.getRedActionSnack(this, getRootView(), getString(R.string.rationale_phone),
                getString(R.string.button_allow), v -> startActivity(new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())))).show();
    }

    void showDeniedForPhone() {
        MySnackbar.getShortColorSnack(this, getRootView(), getString(R.string.rationale_phone), R.color.accent_red).show();
    }

    private View getRootView() {
        return findViewById(android.R.id.content);
    }
}

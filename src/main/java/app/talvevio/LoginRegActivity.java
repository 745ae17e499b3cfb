package app.talvevio;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.ui.MySnackbar;

import com.google.android.material.snackbar.Snackbar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The screen for login and registration. On opening it asks the network which server serves this
 * app and keeps the answer under "srvr", for every later request. Opened with use_invite, it
 * registers with an invite code.
 */
@RuntimePermissions
public class LoginRegActivity extends AppCompatActivity {
    private EditText mEmailEdit, mPasswordEdit, mInviteEdit;
    private boolean mUseInvite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_reg);
        mUseInvite = getIntent().getBooleanExtra("use_invite", false);
        mEmailEdit = findViewById(R.id.editEmail);
        mPasswordEdit = findViewById(R.id.editPassword);
        mInviteEdit = findViewById(R.id.editInviteCode);
        mInviteEdit.setVisibility(mUseInvite ? View.VISIBLE : View.GONE);
        findViewById(R.id.buttonLogin).setOnClickListener(v -> send(false));
        findViewById(R.id.buttonRegister).setOnClickListener(v -> send(true));
        findViewById(R.id.textForgotPassword).setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(new ImportTrayPreferences(this).getBoolean(Constants.GO_GO2_PREF, false)
                        ? BuildConfig.FORGOT_PASSWORD_URL_2 : BuildConfig.FORGOT_PASSWORD_URL))));
        LoginRegActivityPermissionsDispatcher.getMyServerWithPermissionCheck(this);
    }

    /**
     * Log in or register with the e-mail and password, registration with the invite code too when
     * use_invite is set. The server's answer carries the token.
     */
    private void send(boolean register) {
        String email = mEmailEdit.getText().toString().trim();
        String password = mPasswordEdit.getText().toString();
        String invite = mInviteEdit.getText().toString().trim();
        boolean withInvite = register && mUseInvite;
        EditText empty = email.isEmpty() ? mEmailEdit : password.isEmpty() ? mPasswordEdit
                : withInvite && invite.isEmpty() ? mInviteEdit : null;
        if (empty != null) {
            empty.setError(getString(R.string.field_required));
            return;
        }
        RequestParams params = new RequestParams();
        params.put(Constants.PREF_EMAIL, email);
        params.put("password", password);
        if (withInvite) params.put("code", invite);
        final int errorRes = register ? R.string.registration_error_message : R.string.login_error;
        KCHttpClient.post(this, register ? Constants.REGISTRATION_URL_NEW : Constants.LOGIN_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String token = response.optString(Constants.PREF_TOKEN);
                if (token.isEmpty()) showError(errorRes);
                else loggedIn(email, token);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showError(R.string.connection_error);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showError(R.string.connection_error);
            }
        });
    }

    /** Keeps the parent's login and opens the web app with the new token. */
    private void loggedIn(String email, String token) {
        ImportTrayPreferences prefs = new ImportTrayPreferences(this);
        prefs.put(Constants.PREF_TOKEN, token);
        prefs.put(Constants.PREF_EMAIL, email);
        prefs.put(Constants.PREF_IS_LOGIN, true);
        prefs.put(Constants.PREF_IS_PARENT, true);
        finish();
        startActivity(new Intent(this, MainActivity.class).putExtra(Constants.EXTRA_REFRESH, true));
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
                showError(R.string.connection_error);
            }
        });
    }

    private void showError(int messageRes) {
        MySnackbar.getShortColorSnack(this, getRootView(), getString(messageRes), R.color.accent_red).show();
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

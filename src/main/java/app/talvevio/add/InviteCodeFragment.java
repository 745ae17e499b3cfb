/*
 * Shows a dialog that asks the server for an invite code and lets the user share it. onCreateView
 * reads the isParent argument, inflates the layout and at once calls generateInviteCode, which
 * shows a blocking progress dialog and sends a GET to "/invite" through KCHttpClient. The response
 * handler stores the returned code in CURR_INVITE_CODE, shows it as "XXX-rest" and starts pulsing
 * the share button. The share click handler reads that same field, so sharing does nothing until a
 * request has succeeded. Every failure path reports through the hosting AddDeviceActivity's
 * snackbar, so only that activity can host this fragment.
 */
package app.talvevio.add;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.talvevio.R;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;
import app.talvevio.tools.security.ParamsJuggler;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteCodeFragment extends AppCompatDialogFragment {

    private TextView mInviteCodeText;
    private ProgressDialog mProgressDialog;
    private TextView mSendCodeButton;
    /**
     * Defaults to true when no arguments are supplied. It both picks the title text and is sent to
     * the server as the string "true" or "false".
     */
    private boolean isParent = true;
    /**
     * Empty until the server returns a code, and reset to empty when reading the code fails; the
     * share button treats empty as nothing to share.
     */
    private String CURR_INVITE_CODE = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (getArguments() != null) {
            // A bundle that is present but lacks the "isParent" key yields false, unlike the
            // absent-bundle default of true.
            isParent = getArguments().getBoolean("isParent");
        }

        View view = inflater.inflate(R.layout.fragment_invite_code, null);

        mInviteCodeText = view.findViewById(R.id.code_textview);
        TextView title = view.findViewById(R.id.fragment_title);
        // Only the child variant changes the title; the parent variant keeps the layout's own
        // text.
        if (!isParent) title.setText(R.string.enter_code_on_child_phone);
        mSendCodeButton = view.findViewById(R.id.sendCodeText);

        //Get unique code
        generateInviteCode();

        mSendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores clicks that arrive before the request completes or after it failed.
                if (!CURR_INVITE_CODE.isEmpty()) {
                    // Inserts a dash after the third character, e.g. "482913" becomes "482-913";
                    // the on-screen code uses the same format.
                    String inviteCodeForSharing = CURR_INVITE_CODE.substring(0, 3) + "-" + CURR_INVITE_CODE.substring(3);

                    String mssg1 = getString(R.string.invite_mssg1) + "\n";

                    String mssg2 = mssg1 + "https://go.invite.example/get";

                    // The final message is the first string, a newline, the download link, a blank
                    // line, then the second string and the dashed code.
                    mssg2 = mssg2 + "\n\n" + getString(R.string.invite_mssg2)
                            + " " + inviteCodeForSharing;

                    //Share code as plain text
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, mssg2);
                    intent.setType("text/plain");
                    String code_text = getResources().getString(R.string.send_code) + " " + inviteCodeForSharing;
                    // ACTION_SEND with text/plain lets any text-sharing app receive the message;
                    // the chooser title also carries the dashed code.
                    startActivity(Intent.createChooser(intent, code_text));
                }
            }
        });


        return view;
    }

    private void showProgressDialog(String message) {
        // A new dialog is created on each call; each request shows one, and its handler dismisses
        // it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(getString(R.string.please_wait));
        mProgressDialog.setMessage(message);
        // Not cancelable, so the user can't dismiss it until a response or failure callback calls
        // hideProgressDialog.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        // The null check covers a call made before any dialog was shown.
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    private void generateInviteCode() {

        final ImportTrayPreferences sharedPrefs = new ImportTrayPreferences(getActivity());
        // The request carries the app id, the stored email (empty string if none) and isParent as
        // text; ParamsJuggler builds the RequestParams from them.
        RequestParams params = ParamsJuggler.juggleSendInvite(AppID.getAppID(getActivity()),
                sharedPrefs.getString("email", ""), "" + isParent);
        // Shown before the request starts, so it blocks the UI until one of the callbacks hides
        // it.
        showProgressDialog(getString(R.string.gen_code_mssg));

        KCHttpClient.get(getActivity(), "/invite", params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Every callback hides the dialog first, so it never outlives the request,
                        // even when the fragment is detached.
                        hideProgressDialog();
                        // The fragment may have been detached while waiting; without this check,
                        // getString and the activity cast below would fail.
                        if (getActivity() == null) return;
                        // Stays 0 if "status" is missing or not an int, which sends control to the
                        // error branch.
                        int status = 0;
                        try {
                            status = response.getInt("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (status == 1) {
                            try {
                                CURR_INVITE_CODE = response.getString("code");
                                String inviteCodeShow = CURR_INVITE_CODE.substring(0, 3) + "-" + CURR_INVITE_CODE.substring(3);
                                mInviteCodeText.setText(inviteCodeShow);

                                // Pulses the share button down to 97% scale and back, repeating
                                // forever, after a 500 ms delay and with 400 ms per direction.
                                final ObjectAnimator animatorText = ObjectAnimator.ofPropertyValuesHolder(mSendCodeButton,
                                        PropertyValuesHolder.ofFloat("scaleX", 0.97f),
                                        PropertyValuesHolder.ofFloat("scaleY", 0.97f));
                                animatorText.setStartDelay(500);
                                animatorText.setDuration(400);
                                animatorText.setRepeatCount(ObjectAnimator.INFINITE);
                                animatorText.setRepeatMode(ObjectAnimator.REVERSE);
                                animatorText.start();

                            } catch (JSONException e) {
                                // Clearing the code keeps the share button inert after a malformed
                                // response.
                                CURR_INVITE_CODE = "";
                                mInviteCodeText.setText(R.string.error);
                                String message = "\u00af\\_(\u30c4)_/\u00af Invite sending error\n" + e.getMessage();
                                ((AddDeviceActivity) getActivity()).showSnackbar(message, R.color.accent_red);
                            }
                        } else {
                            // The snackbar shows the numeric status the server returned, or 0 when
                            // none could be read.
                            String message = "\u00af\\_(\u30c4)_/\u00af Invite sending error\n" + "status = " + String.valueOf(status);
                            ((AddDeviceActivity) getActivity()).showSnackbar(message, R.color.accent_red);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        hideProgressDialog();
                        if (getActivity() == null) return;
                        // This overload runs when the error body parsed as JSON, and the next one
                        // when it did not; both report the throwable's message the same way.
                        String message = "\u00af\\_(\u30c4)_/\u00af Invite sending error\n" + throwable.getMessage();
                        ((AddDeviceActivity) getActivity()).showSnackbar(message, R.color.accent_red);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        hideProgressDialog();
                        if (getActivity() == null) return;
                        String message = "\u00af\\_(\u30c4)_/\u00af Invite sending error\n" + throwable.getMessage();
                        ((AddDeviceActivity) getActivity()).showSnackbar(message, R.color.accent_red);
                    }
                }
        );
    }
}

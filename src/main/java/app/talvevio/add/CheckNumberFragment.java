/*
 * Runs the final step of adding a watch: it shows the watch phone, lets the user change the watch
 * password, and, once the confirm box is checked, registers the watch with the server and then
 * texts the watch its setup command. Name and phone arrive as fragment arguments. startWatchReg
 * posts them with stored account data, and a successful reply with a port leads to sendSms2Watch,
 * which sends one or two SMS and waits for each sent result through an "SMS_SENT" broadcast. Every
 * outcome ends in either the host's waiting timer screen or a red snackbar, so the host must be an
 * AddDeviceActivity.
 */
package app.talvevio.add;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatCheckBox;
import android.telephony.SmsManager;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.talvevio.R;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;
import app.talvevio.tools.security.XORencryption;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckNumberFragment extends AppCompatDialogFragment {

    /**
     * Placeholders replaced from the arguments in onCreateView; if the arguments lack a key,
     * getString returns null.
     */
    private String WATCH_NAME = "defaultWatchName812#";
    private String WATCH_PHONE = "defaultWatchPhone812#";
    /**
     * The default watch password. The dialog in onCreateView can replace it, and sendSms2Watch
     * compares against this same value to decide whether a second SMS is needed.
     */
    private String WATCH_PASSWORD = "123456";
    /**
     * The server address written into the SMS command; unlike the port, it never comes from the
     * server reply.
     */
    private String WATCH_SERVER_IP = "203.0.113.41";
    /**
     * Replaced by the port from a successful registration reply before any SMS is built.
     */
    private String WATCH_SERVER_PORT = "2033";

    /**
     * Recomputed in sendSms2Watch and cleared by the receiver once the second SMS goes out, so it
     * also marks which send result is being handled.
     */
    private boolean NEED_2_SMS = true;

    private TextView mAboutSmsText;
    private AppCompatCheckBox mConfirmCheckBox;

    /**
     * Holds only the latest dialog, because showProgressDialog overwrites it; hideProgressDialog
     * therefore dismisses just that one.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null) {
            WATCH_NAME = getArguments().getString("watchName");
            WATCH_PHONE = getArguments().getString("watchPhone");
        }

        View view = inflater.inflate(R.layout.fragment_check_watch_phone, null);

        mConfirmCheckBox = view.findViewById(R.id.checkBoxConfirm);
        mAboutSmsText = view.findViewById(R.id.fragment_title);

        // The phone number is inserted into the localized sentence.
        String aboutNumber = String.format(getString(R.string.add_watch_about_sms), WATCH_PHONE);

        // The span starts at the first "+". That lines up when the sentence's only plus is the one
        // leading WATCH_PHONE, as produced by getFullNumberWithPlus. Without a plus, the text is
        // shown plain and is not clickable.
        int startIndex = aboutNumber.indexOf("+");
        if (startIndex != -1) {
            ClickableSpan clickPhone = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Tapping the number pops the activity's fragment back stack, so the user
                    // leaves this screen.
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(ContextCompat.getColor(getActivity(), R.color.kc_green));
                    ds.setFakeBoldText(true);
                    ds.setUnderlineText(false);
                }
            };
            SpannableStringBuilder spannable = new SpannableStringBuilder();
            spannable.append(aboutNumber);
            spannable.setSpan(
                    clickPhone,
                    startIndex,
                    startIndex + WATCH_PHONE.length(),
                    0);
            // LinkMovementMethod is what lets the TextView pass taps on to the ClickableSpan.
            mAboutSmsText.setMovementMethod(LinkMovementMethod.getInstance());
            mAboutSmsText.setText(spannable, TextView.BufferType.SPANNABLE);
        } else {
            mAboutSmsText.setText(aboutNumber);
        }

        TextView passwordView = view.findViewById(R.id.change_watch_pass);
        passwordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogSttngs);
                View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);

                builder.setTitle(getString(R.string.change_watch_pass));
                final EditText editText = dialogLayout.findViewById(R.id.dialogEditText);
                editText.setHint(getString(R.string.watch_password));
                editText.setText(WATCH_PASSWORD);
                // Puts the cursor at the end of the prefilled password.
                editText.setSelection(editText.getText().length());
                builder.setView(dialogLayout);

                builder.setPositiveButton(R.string.saveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String enteredPass = editText.getText().toString();
                        // Blank or whitespace-only input is ignored and the old password is kept;
                        // any other input is stored untrimmed.
                        if (!enteredPass.trim().equals("")) {
                            WATCH_PASSWORD = enteredPass;
                        }
                    }
                });

                builder.show();
            }
        });

        return view;
    }

    public void checkConfirmAndShowNextFragment() {
        // Both scales go 1 to 0.9 to 1 over 400 ms. The pulse is symmetric, so running it reversed
        // looks the same.
        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(mConfirmCheckBox,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 0.9f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0.9f, 1f));
        scaleDown.setDuration(400);
        // Registration starts only when the box is checked; otherwise the pulse is the only
        // response.
        if (mConfirmCheckBox.isChecked()) {
            startWatchReg();
        } else {
            scaleDown.reverse();
            scaleDown.start();
        }
    }

    private void showProgressDialog(String text) {
        // The dialog cannot be dismissed by back or by an outside tap, so the user waits until a
        // callback hides it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(getString(R.string.please_wait));
        mProgressDialog.setMessage(text);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    private void startWatchReg() {

        showProgressDialog(getString(R.string.watch_registration));
        // Defaults sent when the preferences lack the keys: -1 for sid and oid, and an empty
        // email.
        int storedSid = -1, storedOid = -1;
        String storedEmail = "";

        JSONObject jsonRequest = new JSONObject();
        ImportTrayPreferences sharedPrefs = new ImportTrayPreferences(getActivity());

        SimpleDateFormat systemTimeFormat = new SimpleDateFormat("ZZZZ", Locale.getDefault());
        // Formats the current time with the pattern "ZZZZ", so only the device's time-zone text is
        // kept.
        String systemTimeZone = systemTimeFormat.format(System.currentTimeMillis());

        StringEntity jsonEntity = null;
        try {
            jsonRequest.put("email", sharedPrefs.getString("email", storedEmail));
            jsonRequest.put("sid", sharedPrefs.getInt("sid", storedSid));
            jsonRequest.put("oid", sharedPrefs.getInt("oid", storedOid));
            jsonRequest.put("imei", AppID.getAppID(getActivity()));
            jsonRequest.put("phone", WATCH_PHONE);
            jsonRequest.put("name", WATCH_NAME);
            jsonRequest.put("tz", systemTimeZone);
            // The three-letter ISO 639 language code of the default locale.
            jsonRequest.put("lang", Locale.getDefault().getISO3Language());
            // The JSON text is passed through XORencryption.encryptPurReqParam, and the result
            // becomes the request body. If building fails, jsonEntity stays null and no request is
            // made.
            jsonEntity = new StringEntity(XORencryption.encryptPurReqParam(jsonRequest.toString()));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (jsonEntity != null) {
            KCHttpClient.postAddWatchData(getActivity(), "https://api.example/user/adddevice2", jsonEntity, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    hideProgressDialog();
                    // A reply without "status" is treated as -1, and any status other than 1 is a
                    // failure.
                    int result = 0;
                    try {
                        result = response.getInt("status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = -1;
                    }
                    if (result != 1) {
                        String errorMsg = "\u00af\\_(\u30c4)_/\u00af " + getString(R.string.registration_error_message) + "\n" + getString(R.string.add_watch_failed);
                        ((AddDeviceActivity) getActivity()).showSnackbar(errorMsg, R.color.accent_red);
                    } else {
                        int watchPort;
                        String apiKey;
                        try {
                            // On status 1, the reply must also carry "port" and "apikey"; if
                            // either is missing, the JSON error is reported and the flow stops.
                            watchPort = response.getInt("port");
                            apiKey = response.getString("apikey");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            String errorMsg = getString(R.string.error) + " " + e.getMessage();
                            ((AddDeviceActivity) getActivity()).showSnackbar(errorMsg, R.color.accent_red);
                            return;
                        }
                        // A port of -1 or an empty apikey is rejected. For example,
                        // {"status":1,"port":7000,"apikey":"k"} sets WATCH_SERVER_PORT to "7000"
                        // and starts the SMS step; the apikey is used only for this check.
                        boolean correct = !(watchPort == -1 || apiKey.equals(""));
                        if (correct) {
                            WATCH_SERVER_PORT = watchPort + "";
                            sendSms2Watch();
                        } else {
                            String errorMsg = getString(R.string.error) + " incorrect PORT or APIKEY";
                            ((AddDeviceActivity) getActivity()).showSnackbar(errorMsg, R.color.accent_red);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    hideProgressDialog();
                    String errorMsg = getString(R.string.add_watch_failed) + " \u00af\\_(\u30c4)_/\u00af\n" + statusCode + ", " + e.getMessage();
                    ((AddDeviceActivity) getActivity()).showSnackbar(errorMsg, R.color.accent_red);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
                    hideProgressDialog();
                    String errorMsg = getString(R.string.add_watch_failed) + " \u00af\\_(\u30c4)_/\u00af\n" + statusCode + ", " + e.getMessage();
                    ((AddDeviceActivity) getActivity()).showSnackbar(errorMsg, R.color.accent_red);
                }
            });
        }
    }

    private void sendSms2Watch() {
        showProgressDialog(getString(R.string.sms_sending_message));
        // Builds "pw,<password>,ip,<server ip>,<port>#". For example, password "654321" and port
        // 7000 give "pw,654321,ip,<server ip>,7000#".
        String message = "pw," + WATCH_PASSWORD + ",ip," + WATCH_SERVER_IP + "," + WATCH_SERVER_PORT + "#";

        // A second SMS is planned only when the password was left at its default.
        NEED_2_SMS = WATCH_PASSWORD.equals("123456");

        // The same PendingIntent is used for both messages, so each send result reaches the
        // receiver as an "SMS_SENT" broadcast.
        PendingIntent sentPI = PendingIntent.getBroadcast(getActivity(), 0,
                new Intent("SMS_SENT"), 0);

        // On API 23 and later, the SEND_SMS runtime permission must already be granted. This code
        // does not request it; it only reports the failure and stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                hideProgressDialog();
                String errorMessage = getString(R.string.add_watch_failed) + " \u00af\\_(\u30c4)_/\u00af\nSEND_SMS permission is not granted";
                ((AddDeviceActivity) getActivity()).showSnackbar(errorMessage, R.color.accent_red);
                return;
            }
        }

        // Registered before sending so the first result is not missed.
        // Constants.BROADCAST_PERMISSION limits which senders can deliver to it.
        getActivity().registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode()){
                    case Activity.RESULT_OK: {
                        // After the first success with the default password, the flag is cleared
                        // and a second command goes out with a fixed password in its text.
                        // Returning here keeps the receiver registered for that second result.
                        if (NEED_2_SMS) {
                            NEED_2_SMS = false;
                            SmsManager smsManager = SmsManager.getDefault();
                            String message = "pw,523681,ip," + WATCH_SERVER_IP + "," + WATCH_SERVER_PORT + "#";
                            smsManager.sendTextMessage(WATCH_PHONE, null, message, sentPI, null);
                            return;
                        }
                        // Success with no further message pending moves the host to the waiting
                        // timer screen.
                        hideProgressDialog();
                        ((AddDeviceActivity) getActivity()).showWaitingTimerFragment();
                        break;
                    }
                    // Each known error code hides the progress dialog and names the failure in the
                    // snackbar.
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        hideProgressDialog();
                        ((AddDeviceActivity) getActivity()).showSnackbar(getString(R.string.add_watch_failed) +
                                " \u00af\\_(\u30c4)_/\u00af\nGeneric failure", R.color.accent_red);
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        hideProgressDialog();
                        ((AddDeviceActivity) getActivity()).showSnackbar(getString(R.string.add_watch_failed) +
                                " \u00af\\_(\u30c4)_/\u00af\nRadio off", R.color.accent_red);
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        hideProgressDialog();
                        ((AddDeviceActivity) getActivity()).showSnackbar(getString(R.string.add_watch_failed) +
                                " \u00af\\_(\u30c4)_/\u00af\nNull PDU", R.color.accent_red);
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        hideProgressDialog();
                        ((AddDeviceActivity) getActivity()).showSnackbar(getString(R.string.add_watch_failed) +
                                " \u00af\\_(\u30c4)_/\u00af\n" + getString(R.string.connection_error), R.color.accent_red);
                        break;
                    // Unknown result codes show nothing but still unregister the receiver below.
                    default:
                        break;
                }
                // Runs for every outcome except the one that sends the second SMS, so the receiver
                // handles at most two results.
                getActivity().unregisterReceiver(this);
            }
        }, new IntentFilter("SMS_SENT"), Constants.BROADCAST_PERMISSION, null);

        // Only starts the send; the outcome arrives later in the receiver.
        SmsManager.getDefault().sendTextMessage(WATCH_PHONE, null, message, sentPI, null);
    }
}

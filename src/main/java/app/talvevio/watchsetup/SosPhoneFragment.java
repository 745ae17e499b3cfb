/*
 * Collects up to three SOS phone numbers during first watch setup and sends them to the watch as
 * one command. Each row pairs a country code picker with a text field. A typing check marks rows
 * that are too long, and checkFields validates the full numbers before sending. One add/remove
 * control reveals row 1, then row 2, and then turns into a cancel control that hides and clears
 * both rows. setupSosAndGo2NextStep posts the numbers with the host's watch key and, on success,
 * asks the host FirstSetupActivity to show the contact phone step; the skip link goes there
 * without sending anything.
 */
package app.talvevio.watchsetup;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.talvevio.R;
import app.talvevio.net.KCHttpClient;

import com.hbb20.CountryCodePicker;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SosPhoneFragment extends AppCompatDialogFragment {

    private CountryCodePicker mCcp0, mCcp1, mCcp2;
    private EditText mEditText0, mEditText1, mEditText2;
    private View mPhoneLay0, mPhoneLay1, mPhoneLay2, mAddRemoveNumberView;
    private ImageView mErrorPhone0, mErrorPhone1, mErrorPhone2, mAddRemoveImage;
    private TextView mSkipText, mFragmentTitleText, mAddRemoveText;
    private ProgressDialog mProgressDialog;
    /**
     * Both limits are compared against the full number with plus, so the '+' and the country code
     * count toward the length; the typing checks compare only the upper limit against the raw
     * field text.
     */
    private int MIN_PHONE_SIZE = 6;
    private int MAX_PHONE_SIZE = 20;

    public SosPhoneFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setup_watch, null);

        mFragmentTitleText = rootView.findViewById(R.id.fragment_title);
        mFragmentTitleText.setText(getString(R.string.about_sos_phone));

        mAddRemoveNumberView = rootView.findViewById(R.id.addRemoveNumber);
        mAddRemoveText = rootView.findViewById(R.id.addRemoveText);
        mAddRemoveImage = rootView.findViewById(R.id.addRemoveImage);

        mSkipText = rootView.findViewById(R.id.skipText);

        ImageView fragmentSubIcon = rootView.findViewById(R.id.fragment_sub_icon);
        fragmentSubIcon.setImageResource(R.drawable.ic_sos_warning);

        mPhoneLay0 = rootView.findViewById(R.id.phoneLay0);

        mEditText0 = rootView.findViewById(R.id.editTextPhone0);
        mErrorPhone0 = rootView.findViewById(R.id.errorPhone0);

        mCcp0 = rootView.findViewById(R.id.ccp0);
        // Linking the picker to its field is what lets getFullNumberWithPlus, in checkFields and
        // in the send step, join the chosen country code with this field's digits.
        mCcp0.registerCarrierNumberEditText(mEditText0);

        mEditText0.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the upper limit is checked while typing, so a short, half-typed entry shows
                // no error icon; a 21-character entry shows it, and deleting back to 20 hides it
                // again.
                boolean correctText = s.length() <= MAX_PHONE_SIZE;

                mErrorPhone0.setVisibility(correctText ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mPhoneLay1 = rootView.findViewById(R.id.phoneLay1);

        mEditText1 = rootView.findViewById(R.id.editTextPhone1);
        mErrorPhone1 = rootView.findViewById(R.id.errorPhone1);

        mCcp1 = rootView.findViewById(R.id.ccp1);
        mCcp1.registerCarrierNumberEditText(mEditText1);

        mEditText1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean correctText = s.length() <= MAX_PHONE_SIZE;

                mErrorPhone1.setVisibility(correctText ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        mPhoneLay2 = rootView.findViewById(R.id.phoneLay2);

        mEditText2 = rootView.findViewById(R.id.editTextPhone2);
        mErrorPhone2 = rootView.findViewById(R.id.errorPhone2);

        mCcp2 = rootView.findViewById(R.id.ccp2);
        mCcp2.registerCarrierNumberEditText(mEditText2);

        mEditText2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean correctText = s.length() <= MAX_PHONE_SIZE;

                mErrorPhone2.setVisibility(correctText ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Starts the control in its add state; this call must come after the add/remove views are
        // looked up above.
        resetAddOrCancelButton();

        // The cast requires the host activity to be FirstSetupActivity; skipping sends nothing and
        // leaves any typed numbers unsaved.
        mSkipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FirstSetupActivity) getActivity()).showContactPhoneFragment();
            }
        });

        return rootView;
    }

    /**
     * Puts the add/remove control into its add state and installs a click listener that steps
     * through the rows. Each call replaces any earlier listener, so only one state is active at a
     * time.
     */
    private void resetAddOrCancelButton() {
        mAddRemoveText.setText(getString(R.string.add_phone_number));
        mAddRemoveText.setTextColor(ContextCompat.getColor(getActivity(), R.color.accent2));
        mAddRemoveImage.setImageResource(R.drawable.ic_add_black_24dp);
        DrawableCompat.setTint(mAddRemoveImage.getDrawable(), ContextCompat.getColor(getActivity(), R.color.accent2));

        mAddRemoveNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // First click: reveal row 1 and keep the add label, since row 2 can still be
                // added.
                if (mPhoneLay1.getVisibility() != View.VISIBLE) {

                    mPhoneLay1.setVisibility(View.VISIBLE);

                } else if (mPhoneLay2.getVisibility() != View.VISIBLE) {

                    // Second click: row 2 is the last slot, so the control switches to a red
                    // delete icon and a cancel label.
                    mAddRemoveText.setTextColor(ContextCompat.getColor(getActivity(), R.color.accent_red));
                    mAddRemoveImage.setImageResource(R.drawable.ic_delete_black_24dp);
                    DrawableCompat.setTint(mAddRemoveImage.getDrawable(), ContextCompat.getColor(getActivity(), R.color.accent_red));

                    mAddRemoveText.setText(getString(android.R.string.cancel));

                    mPhoneLay2.setVisibility(View.VISIBLE);

                    // The new listener replaces the add listener. Cancel is therefore only
                    // reachable once both extra rows are shown.
                    mAddRemoveNumberView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPhoneLay1.setVisibility(View.GONE);
                            // Clearing the text matters as much as hiding the row: the send step
                            // includes any non-empty field whether or not its row is visible, so
                            // hidden rows must be emptied.
                            mEditText1.setText("");
                            mPhoneLay2.setVisibility(View.GONE);
                            mEditText2.setText("");
                            // Clears every error icon, including row 0's, because checkFields sets
                            // icons but never hides them.
                            mErrorPhone0.setVisibility(View.INVISIBLE);
                            mErrorPhone1.setVisibility(View.INVISIBLE);
                            mErrorPhone2.setVisibility(View.INVISIBLE);

                            resetAddOrCancelButton();

                        }
                    });

                }
            }
        });
    }

    /**
     * Each call makes a new dialog and overwrites the field, so hideProgressDialog can only
     * dismiss the most recent one.
     */
    private void showProgressDialog(String message) {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(getString(R.string.please_wait));
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /**
     * The null check covers a call before any dialog has been shown.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Returns false when all three fields are blank after trimming. Otherwise it checks each
     * visible, non-empty row, shows that row's error icon on failure, and returns true only if
     * every checked row passes. All three rows are evaluated, so every bad row gets its icon
     * rather than only the first.
     */
    public boolean checkFields() {

        String phone0 = mEditText0.getText().toString().trim();
        String phone1 = mEditText1.getText().toString().trim();
        String phone2 = mEditText2.getText().toString().trim();

        if (phone0.isEmpty() && phone1.isEmpty() && phone2.isEmpty()) {
            return false;
        }

        boolean phone0Correct = true;

        if (mPhoneLay0.getVisibility() == View.VISIBLE && phone0.length() > 0) {

            String phoneNumber0 = mCcp0.getFullNumberWithPlus();

            // For example, a code of 44 and the digits "12" give "+4412", which is 5 characters:
            // below 6, so it fails. Anything over 20 characters fails too.
            if (phoneNumber0.length() < MIN_PHONE_SIZE || phoneNumber0.length() > MAX_PHONE_SIZE) {
                mErrorPhone0.setVisibility(View.VISIBLE);
                phone0Correct = false;
            }
        }

        boolean phone1Correct = true;

        if (mPhoneLay1.getVisibility() == View.VISIBLE && phone1.length() > 0) {

            String phoneNumber1 = mCcp1.getFullNumberWithPlus();

            if (phoneNumber1.length() < MIN_PHONE_SIZE || phoneNumber1.length() > MAX_PHONE_SIZE) {
                mErrorPhone1.setVisibility(View.VISIBLE);
                phone1Correct = false;
            }
        }

        boolean phone2Correct = true;

        if (mPhoneLay2.getVisibility() == View.VISIBLE && phone2.length() > 0) {

            String phoneNumber2 = mCcp2.getFullNumberWithPlus();

            if (phoneNumber2.length() < MIN_PHONE_SIZE || phoneNumber2.length() > MAX_PHONE_SIZE) {
                mErrorPhone2.setVisibility(View.VISIBLE);
                phone2Correct = false;
            }
        }

        return phone0Correct && phone1Correct && phone2Correct;

    }

    /**
     * Does nothing when checkFields fails. Otherwise it shows a blocking progress dialog, builds
     * the JSON body, and posts it asynchronously, and the handlers below finish the step.
     */
    public void setupSosAndGo2NextStep() {
        if (checkFields()) {

            showProgressDialog(getString(R.string.watch_setup));

            JSONObject requestParams = new JSONObject();
            JSONObject params = new JSONObject();
            StringEntity jsonStringEntity;

            // The watch key comes from the host activity, so this fragment can only send while
            // attached to FirstSetupActivity.
            String watchKey = ((FirstSetupActivity) getActivity()).getWatchKey();

            try {
                // All three full numbers are read up front, but each is only added below when its
                // field holds text.
                String phoneNumber0 = mCcp0.getFullNumberWithPlus();
                String phoneNumber1 = mCcp1.getFullNumberWithPlus();
                String phoneNumber2 = mCcp2.getFullNumberWithPlus();

                // Keys are slot indexes, and empty slots are left out. If only slots 0 and 2 are
                // filled, the result is {"0":…, "2":…}. The text is trimmed, as in checkFields.
                if (!mEditText0.getText().toString().trim().isEmpty()) params.put("0", phoneNumber0);
                if (!mEditText1.getText().toString().trim().isEmpty()) params.put("1", phoneNumber1);
                if (!mEditText2.getText().toString().trim().isEmpty()) params.put("2", phoneNumber2);

                // Request shape: the watch key, the command type "sos_numbers", a timeout of 900,
                // and the slot-to-number map under "params".
                requestParams.put("key", watchKey);
                requestParams.put("type", "sos_numbers");
                requestParams.put("timeout", 900);
                requestParams.put("params", params);

                // The body is the JSON text; building the StringEntity can throw
                // UnsupportedEncodingException, which the catch below handles together with
                // JSONException.
                jsonStringEntity = new StringEntity(requestParams.toString());

            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }

            // The request runs asynchronously, and its result arrives in one of the two callbacks
            // below.
            KCHttpClient.postWatchCmd(getActivity(), jsonStringEntity, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    // Clears the fields so the sent numbers are not shown again if the user
                    // returns to this step.
                    mEditText0.setText("");
                    mEditText1.setText("");
                    mEditText2.setText("");

                    // A Handler made with no arguments uses the current thread's looper. The
                    // progress dialog stays up for 1000 ms before it closes and the host moves on.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();

                            ((FirstSetupActivity) getActivity()).showContactPhoneFragment();
                        }
                    }, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // On failure the dialog is closed at once, and the entered numbers are kept so
                    // the user can try again.
                    hideProgressDialog();

                    // The message is the error string, a shrug emoticon, a line break, then the
                    // HTTP status code and the throwable's message, separated by a comma. The host
                    // shows it in a red snackbar.
                    String errorMessage = getString(R.string.error) + " \u00af\\_(\u30c4)_/\u00af\n" + statusCode + ", " + error.getMessage();
                    ((FirstSetupActivity) getActivity()).showSnackbar(errorMessage, R.color.accent_red);
                }
            });
        }
    }

}

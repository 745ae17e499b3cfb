/*
 * Collects a watch name and a phone number with country code, flags over-long input as the user
 * types, and validates both on demand before handing them to the host activity. onCreateView binds
 * the views and listeners. checkAndShowNextFragment is called from outside; it reads the same
 * views and calls showSnackbar or showCheckNumberFragment on the host, which must be an
 * AddDeviceActivity. The two error icons are shared: typing can hide them again, and the final
 * check can show them.
 */
package app.talvevio.add;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.talvevio.R;

import com.hbb20.CountryCodePicker;

public class AddWatchFragment extends AppCompatDialogFragment {

    /**
     * Error icons are switched between VISIBLE and INVISIBLE, so the layout keeps their space
     * either way.
     */
    private ImageView mErrorPhoneImg, mErrorNameImg;
    private EditText mEditTextName, mEditTextPhone;
    private CountryCodePicker mCountryCodePicker;

    /**
     * These limits are character counts. MIN_PHONE_SIZE applies only to the full number with plus
     * and country code, while MAX_PHONE_SIZE applies both to that and to the raw phone field while
     * typing.
     */
    private int MIN_PHONE_SIZE = 6;
    private int MAX_PHONE_SIZE = 20;
    private int MAX_NAME_SIZE = 30;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_watch, null);

        mEditTextName = view.findViewById(R.id.txtWatchName);
        mEditTextPhone = view.findViewById(R.id.txtWatchPhone);
        mCountryCodePicker = view.findViewById(R.id.ccp);
        // Binding the field lets the picker combine the selected country code with the typed
        // digits, which getFullNumberWithPlus later returns.
        mCountryCodePicker.registerCarrierNumberEditText(mEditTextPhone);
        mErrorPhoneImg = view.findViewById(R.id.errorPhone);
        mErrorNameImg = view.findViewById(R.id.errorName);

        mEditTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or Done on the name field moves focus to the phone field, and returning
                // false leaves the event unconsumed.
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE)
                    mEditTextPhone.requestFocus();
                return false;
            }
        });

        mEditTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the upper bound is checked while typing, so an empty name shows no icon
                // until checkAndShowNextFragment runs. For example, 31 characters shows the icon
                // and deleting one hides it.
                boolean invalid = s.length() > MAX_NAME_SIZE;
                mErrorNameImg.setVisibility(invalid ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        mEditTextPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Measures the field's own text without the country code, whereas the final check
                // measures the full number.
                boolean invalid = s.length() > MAX_PHONE_SIZE;
                mErrorPhoneImg.setVisibility(invalid ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        return view;
    }

    public void checkAndShowNextFragment() {
        String phoneWithPlus = mCountryCodePicker.getFullNumberWithPlus();
        // Valid lengths are 6 to 20 inclusive, counting the plus and country code, so "+12345"
        // passes and "+1234" fails.
        boolean isIncorrectPhone = !(phoneWithPlus.length() >= MIN_PHONE_SIZE && phoneWithPlus.length() <= MAX_PHONE_SIZE);

        // The name is trimmed, so a name of only spaces counts as empty.
        String watchName = mEditTextName.getText().toString().trim();
        boolean emptyName = watchName.isEmpty();
        if (isIncorrectPhone) {
            mErrorPhoneImg.setVisibility(View.VISIBLE);
        }
        if (emptyName) {
            mErrorNameImg.setVisibility(View.VISIBLE);
        }

        // A bad phone takes priority and shows a snackbar. Otherwise the host moves on only for a
        // non-empty name of at most 30 characters. An empty or too-long name just leaves its icon
        // visible with no message.
        if (isIncorrectPhone) {
            String message = getString(R.string.incorrect_phone_format);
            ((AddDeviceActivity) getActivity()).showSnackbar(message, R.color.accent_red);
        } else if (!emptyName && watchName.length() <= MAX_NAME_SIZE) {
            ((AddDeviceActivity) getActivity()).showCheckNumberFragment(watchName, phoneWithPlus);
        }
    }
}

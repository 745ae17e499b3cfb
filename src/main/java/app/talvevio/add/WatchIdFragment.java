/*
 * Collects a watch identifier, typed or scanned, validates it and hands it to the hosting
 * AddDeviceActivity for the next step. onCreateView reads the optional watch name and phone from
 * the arguments, wires the scan icon, the text field and the can't-find-code link, and may
 * schedule a one-time tap-target hint on the scan icon. The scanner screen stores its decoded text
 * in the activity, and onResume copies that stored value back into the field, so a scan shows up
 * here when this fragment returns to the front. checkAndShowNextFragment checks the field and
 * either shows an error or moves on.
 */
package app.talvevio.add;

import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.appcompat.app.AppCompatDialogFragment;

import app.talvevio.R;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.ColorUtils;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

public class WatchIdFragment extends AppCompatDialogFragment {

    private ImportTrayPreferences mAppPrefs;

    private EditText mEditTextImei;

    private ImageView mErrorImeiImg;
    private ImageView mScanImeiImg;

    private TextView mCantFindCode;

    /**
     * The required IMEI length; checkAndShowNextFragment also accepts a 10-character ID, while the
     * live text watcher compares only against this value.
     */
    private int IMEI_CORRECT_LENGTH = 15;

    /**
     * Preference key recording that the scan-icon hint has already been shown.
     */
    private String QR_HELP_SHOWED_PREF = "qrHelpShowed";

    /**
     * Filled from the "watchPhone" and "watchName" arguments when present; otherwise empty strings
     * are forwarded unchanged.
     */
    private String WATCH_PHONE = "";
    private String WATCH_NAME = "";

    /**
     * Holds the delayed hint runnable so onDestroyView can cancel it.
     */
    private final Handler mHandler = new Handler();

    public WatchIdFragment() {

    }

    /**
     * Reads the trimmed field text and accepts it only if it is 15 or 10 characters long and all
     * digits. It then either flags the error or passes the ID, with the stored watch name and
     * phone, to the activity. For example "123456789012345" and " 1234567890 " pass (the latter as
     * "1234567890"), "12345678901" fails on length and "12345abcde" fails the digit check.
     */
    public void checkAndShowNextFragment() {
        String trimmedImei = mEditTextImei.getText().toString().trim();

        boolean errorState = false;

        // Accept either a full 15-digit IMEI or a 10-digit ID
        if (trimmedImei.length() != IMEI_CORRECT_LENGTH) {
            if (trimmedImei.length() != 10) {
                errorState = true;
            }
        }

        // The pattern needs at least one digit, so an empty field fails here as well as on length.
        if (!trimmedImei.matches("[0-9]+")) {
            errorState = true;
        }

        if (errorState) {
            // Swaps the scan icon for the error icon; the text watcher swaps them back on the next
            // edit of 15 characters or fewer.
            mErrorImeiImg.setVisibility(View.VISIBLE);
            mScanImeiImg.setVisibility(View.GONE);
        }

        if (errorState) {
            ((AddDeviceActivity)getActivity()).showSnackbar(
                    getString(R.string.incorrect_imei_format),
                    R.color.accent_red);
        } else {
            ((AddDeviceActivity)getActivity()).showCheckNumberFragment(trimmedImei, "",
                    WATCH_NAME, WATCH_PHONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_watch_with_id, null);

        // Arguments are optional; without them the name and phone stay empty.
        if (getArguments() != null) {
            WATCH_PHONE = getArguments().getString("watchPhone", "");
            WATCH_NAME = getArguments().getString("watchName", "");
        }

        mAppPrefs = new ImportTrayPreferences(getContext());

        mEditTextImei = v.findViewById(R.id.txtWatchImei);
        mErrorImeiImg = v.findViewById(R.id.errorImei);
        mScanImeiImg = v.findViewById(R.id.scanQrImage);

        mCantFindCode = v.findViewById(R.id.text_cant_find_code);

        //Check if camera is present
        if(!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            mScanImeiImg.setVisibility(View.GONE);
        } else {
            mScanImeiImg.setOnClickListener((View pView) -> {
                onQrScanClicked();
            });

            // The flag is written inside the runnable, not here, so if the view is destroyed
            // within the 700 ms delay the hint is cancelled and will be tried again next time.
            if (!mAppPrefs.getBoolean(QR_HELP_SHOWED_PREF, false)) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAppPrefs.put(QR_HELP_SHOWED_PREF, true);

                        // Tapping the highlighted target starts the same permission-checked scan
                        // as tapping the icon itself.
                        TapTargetView.showFor(getActivity(), TapTarget.forView(mScanImeiImg,
                                getString(R.string.scan_qr_code),
                                getString(R.string.qr_scan_button))
                                .outerCircleColor(ColorUtils.getOuterCircleColor())
                                .targetCircleColor(ColorUtils.getTargetCircleColor())
                                .titleTextSize(20).titleTextColor(android.R.color.white)
                                .descriptionTextSize(16).descriptionTextColor(android.R.color.white)
                                .textTypeface(Typeface.SANS_SERIF)
                                .drawShadow(true)
                                .cancelable(true).tintTarget(false).transparentTarget(true)
                                .targetRadius(27),
                            new TapTargetView.Listener() {
                                @Override
                                public void onTargetClick(TapTargetView view) {
                                    super.onTargetClick(view);
                                    onQrScanClicked();
                                }
                            });
                    }
                }, 700);
            }
        }

        mEditTextImei.setOnEditorActionListener((TextView v1, int actionId, KeyEvent event) -> {
            // IME_NULL covers the Enter key and IME_ACTION_DONE the keyboard's done button;
            // returning false lets the default action handling run as well.
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                mEditTextImei.requestFocus();
            }
            return false;
        });

        mEditTextImei.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean toShowError = false;

                // Flags only over-long input as it is typed, e.g. a 16th character; any shorter
                // text hides the error icon and shows the scan icon. Exact length and the digit
                // check are left to checkAndShowNextFragment.
                if (s.length() > IMEI_CORRECT_LENGTH) {
                    toShowError = true;
                }

                mErrorImeiImg.setVisibility(toShowError ? View.VISIBLE : View.INVISIBLE);
                mScanImeiImg.setVisibility(toShowError ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Skips validation and passes an empty ID with the stored name and phone.
        mCantFindCode.setOnClickListener(view -> {
            ((AddDeviceActivity)getActivity()).showCheckNumberFragment("", "", WATCH_NAME, WATCH_PHONE);
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the pending hint runnable so it cannot run after the view and its scan icon are
        // gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Opens the scanner through the activity's permission-check wrapper rather than directly.
     */
    public void onQrScanClicked() {
        AddDeviceActivityPermissionsDispatcher.showWatchIdScanFragmentWithPermissionCheck
                ((AddDeviceActivity)getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Overwrites the field on every resume with the activity's stored scan result. The scanner
        // clears that value when it opens, so a scan that ends without a valid code leaves the
        // field empty. The cursor is then placed after the last character.
        String scanResult = ((AddDeviceActivity) getActivity()).getCodeScanResult();
        mEditTextImei.setText(scanResult);
        mEditTextImei.setSelection(scanResult.length());
    }
}

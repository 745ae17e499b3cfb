/*
 * Runs a camera barcode scanner that checks each decoded value and, when it is a 10- or 15-digit
 * number, stores it in the hosting AddDeviceActivity and leaves the screen. The stored value is
 * cleared when the view is created and set only on success, and WatchIdFragment reads it back when
 * it resumes. The camera runs between onResume and onPause, and a bad read shows a reusable bottom
 * dialog whose dismissal restarts the preview.
 */
package app.talvevio.add;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.talvevio.R;
import app.talvevio.ui.MyBottomDialogs;
import app.talvevio.ui.MySnackbar;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class WatchIdScannerFragment extends AppCompatDialogFragment implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mScannerView;

    private BottomSheetDialog mWatchIdErrorDialog;

    public WatchIdScannerFragment() {

    }

    @Override
    public void handleResult(Result rawResult) {
        // Same rule as typed entry: 15 or 10 characters, digits only, so "123456789012345" is
        // accepted and "ABC-123" is rejected. A rejection returns without resuming the preview;
        // that happens when the error dialog is dismissed.
        int correctImeiLength = 15;

        String rawImei = rawResult.toString();

        // Accept either a full 15-digit IMEI or a 10-digit ID
        if (rawImei.length() != correctImeiLength) {
            if (rawImei.length() != 10) {
                showWatchIdErrorSnackbar();
                return;
            }
        }

        if (!rawImei.matches("[0-9]+")) {
            showWatchIdErrorSnackbar();
            return;
        }

        ((AddDeviceActivity)getActivity()).setCodeScanResult(rawResult.toString());
        ((AddDeviceActivity)getActivity()).showSnackbar(getString(R.string.correct_imei_format),
                R.color.accent_green);

        // Leaves the scanner through the activity's back handling once the result is stored.
        getActivity().onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_watch_scan_qr, null);

        mScannerView = v.findViewById(R.id.scanner_view);

        ((AddDeviceActivity)getActivity()).setCodeScanResult("");

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Releases the camera whenever the fragment is paused; onResume reopens it.
        mScannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();

        mScannerView.setResultHandler(this);
        mScannerView.setFormats(ZXingScannerView.ALL_FORMATS);
        mScannerView.startCamera();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Indefinite hint with an OK action whose handler is empty, so it stays on screen until
        // the user taps OK or it is otherwise dismissed.
        Snackbar snackbar = MySnackbar.getInfoActionSnack(
                getContext(),
                mScannerView,
                Snackbar.LENGTH_INDEFINITE,
                getString(R.string.code_not_readable_message),
                getString(R.string.okButton), (View pView) -> {
                });

        snackbar.show();
    }

    public void showWatchIdErrorSnackbar() {
        // Built once and reused for later bad reads.
        if (mWatchIdErrorDialog == null) {
            mWatchIdErrorDialog = MyBottomDialogs
                    .getWatchIdErrorDialog(getActivity(),
                            (View view) -> {
                                mWatchIdErrorDialog.dismiss();
                            },
                            (View view) -> {
                                mWatchIdErrorDialog.dismiss();
                                getActivity().onBackPressed();
                            });

            // Both buttons dismiss the dialog, so either one resumes scanning; the second button
            // also backs out of the screen.
            mWatchIdErrorDialog.setOnDismissListener((DialogInterface dialog) -> {
                mScannerView.resumeCameraPreview(WatchIdScannerFragment.this);
            });
        }

        mWatchIdErrorDialog.show();
    }
}

/*
 * Builds bottom sheet dialogs for consent, a watch id error, unsubscribe help and the privacy
 * policy. Each inflates a layout, wraps it in a BottomSheetDialog with the same style and wires
 * its buttons. Every method returns the dialog unshown, so the caller decides when to show it.
 * Only the privacy dialog touches stored state: its OK button records policy consent through
 * SharedPrefsHelper.
 */
package app.talvevio.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.talvevio.R;
import app.talvevio.prefs.SharedPrefsHelper;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class MyBottomDialogs {

    /**
     * isParent switches the title, message and OK label between the parent and child texts. The
     * listener runs only on OK, after the sheet is dismissed, while cancel just dismisses.
     */
    public static BottomSheetDialog getNewUserConsentDialog(final Activity activity, boolean isParent,
                                                      View.OnClickListener listener) {
        final View view = activity.getLayoutInflater().inflate(R.layout.bottom_child_consent, null);
        final BottomSheetDialog bsd = new BottomSheetDialog(activity, R.style.BottomSheetDialog);
        bsd.setContentView(view);
        TextView titleTV = view.findViewById(R.id.policy_title_textview);
        TextView messageTV = view.findViewById(R.id.text_message);
        titleTV.setText(isParent ? R.string.parent_invitation : R.string.child_invitation);
        messageTV.setText(isParent ? R.string.consent_for_a_parent : R.string.consent_for_a_child);
        Button ok = view.findViewById(R.id.button_ok);
        ok.setText(isParent ? android.R.string.ok : R.string.i_agree);
        ok.setOnClickListener(v -> {
            bsd.dismiss();
            listener.onClick(v);
        });
        view.findViewById(R.id.button_cancel).setOnClickListener(v -> bsd.dismiss());
        return bsd;
    }

    /**
     * Unlike the other dialogs, neither button dismisses the sheet here; both listeners belong to
     * the caller, so they must dismiss it if needed.
     */
    public static BottomSheetDialog getWatchIdErrorDialog(final Activity activity, View.OnClickListener tryAgain,
                                                   View.OnClickListener logOut) {
        final View view = activity.getLayoutInflater().inflate(R.layout.bottom_incorrect_watch_id, null);
        final BottomSheetDialog bsd = new BottomSheetDialog(activity, R.style.BottomSheetDialog);
        bsd.setContentView(view);
        view.findViewById(R.id.button_ok).setOnClickListener(tryAgain);
        view.findViewById(R.id.button_cancel).setOnClickListener(logOut);
        return bsd;
    }

    public static BottomSheetDialog getHowToUnsubscribeDialog(final Activity activity) {
        final View view = activity.getLayoutInflater().inflate(R.layout.bottom_how_to_unsubscribe, null);
        final BottomSheetDialog bsd = new BottomSheetDialog(activity, R.style.BottomSheetDialog);
        bsd.setContentView(view);
        view.findViewById(R.id.button_ok).setOnClickListener(v -> bsd.dismiss());
        return bsd;
    }

    public static BottomSheetDialog getPrivacyPolicyDialog(final Activity activity) {
        final View view = activity.getLayoutInflater().inflate(R.layout.bottom_sheet_privacy, null);
        final BottomSheetDialog bsd = new BottomSheetDialog(activity, R.style.BottomSheetDialog);
        bsd.setContentView(view);
        Button ok = view.findViewById(R.id.button_ok);
        TextView titleTV = view.findViewById(R.id.policy_title_textview);
        String fullTitle = activity.getString(R.string.read_and_agree);
        // '#' marks where the clickable link text begins
        int symPos = fullTitle.indexOf("#");
        if (symPos != -1) {
            // Swapping '#' for a space keeps the string length, so symPos still points at the same
            // spot and the link starts one past it. For "Read and agree with #Privacy Policy" the
            // '#' sits at 20, and the span covers 21 to the end, "Privacy Policy".
            fullTitle = fullTitle.replace('#', ' ');
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(fullTitle);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacy-policy"));
                    activity.startActivity(browserIntent);
                }

                // Styles the link text bold, underlined and in the app green whenever it is drawn.
                @Override
                public void updateDrawState(final TextPaint textPaint) {
                    textPaint.setFakeBoldText(true);
                    textPaint.setUnderlineText(true);
                    textPaint.setColor(ContextCompat.getColor(activity, R.color.kc_green));
                }
            };
            ssb.setSpan(clickableSpan, symPos + 1, fullTitle.length(), 0);
            // Without this movement method, taps on the TextView would not reach the
            // ClickableSpan.
            titleTV.setMovementMethod(LinkMovementMethod.getInstance());
            titleTV.setText(ssb, TextView.BufferType.SPANNABLE);
        } else
            titleTV.setText(fullTitle);
        // Consent is stored only on OK; closing the sheet any other way leaves the preference as
        // it was.
        ok.setOnClickListener(v -> {
            SharedPrefsHelper.setPolicyConsentPref(activity, true);
            bsd.dismiss();
        });
        return bsd;
    }

}

/*
 * Shows a star-rating prompt and routes the chosen rating either to a feedback path or to the
 * store page. Callers configure it through the chaining setters and then call showAfter. showAfter
 * counts calls in ImportTrayPreferences and builds and shows the dialog while the count is within
 * the limit and a disabled flag in the package-named SharedPreferences is unset. onClick compares
 * the rating on OK with upperBound: a rating at or below it goes to the negative listener or a
 * built-in email form, and a rating above it opens the market and notifies the review listener.
 */
package app.talvevio.ui.ratedialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRatingBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import app.talvevio.R;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;

public class FiveStarsDialog implements DialogInterface.OnClickListener {
    private static final String DEFAULT_TEXT = "How much do you love our app?";
    private static final String DEFAULT_TITLE = "Rate this app";
    /**
     * This key lives in the package-named SharedPreferences. Once it is true, showAfter stops
     * showing the prompt unless it is called with -1.
     */
    private static final String SP_DISABLED = "disabled";
    /**
     * The call counter is kept in ImportTrayPreferences, not SharedPreferences. The not-now button
     * resets it to 0.
     */
    private static final String SP_NUM_OF_ACCESS = "numOfAccess";
    private final Context context;
    private boolean isForceMode = false;
    private boolean showNever = false;
    private String title = null;
    private String rateText = null;
    private AlertDialog alertDialog;
    private ImportTrayPreferences mAppPrefs;
    private ReviewListener reviewListener;
    private NegativeReviewListener negativeReviewListener;
    private View dialogView;
    private AppCompatRatingBar ratingBar;
    /**
     * Ratings at or below this value count as negative. With the default 4, only five stars reach
     * the market path.
     */
    private int upperBound = 4;
    private TextView contentTextView;
    private String supportEmail;


    public FiveStarsDialog(Context context, String supportEmail) {
        this.context = context;
        mAppPrefs = new ImportTrayPreferences(context);
        this.supportEmail = supportEmail;
    }

    /**
     * build runs on every show, so all setters that shape the dialog, such as the title, text and
     * never button, must run before showAfter.
     */
    private void build() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        dialogView = LayoutInflater.from(context).inflate(R.layout.stars, null);

        String dialogTitle = title == null ? DEFAULT_TITLE : title;
        String contentText = rateText == null ? DEFAULT_TEXT : rateText;

        contentTextView = dialogView.findViewById(R.id.text_content);
        contentTextView.setText(contentText);
        ratingBar = dialogView.findViewById(R.id.ratingBar);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                // In force mode, a rating at or above upperBound (4 or 5 with the default) is
                // reported at once and the dialog closes without waiting for OK. onClick, by
                // contrast, sends a rating equal to upperBound down the negative path.
                if (isForceMode && rating >= upperBound) {

                    if (reviewListener != null)
                        reviewListener.onReview((int) ratingBar.getRating());

                    if (alertDialog != null)
                        alertDialog.dismiss();
                }
            }
        });

        if (showNever) {
            alertDialog = builder.setTitle(dialogTitle).setView(dialogView).setNegativeButton(R.string.not_now, this).
                    setPositiveButton(R.string.okButton, this).setNeutralButton(R.string.never,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The neutral button has its own listener, so this class's onClick
                            // does not run for it; it disables the prompt and writes the flag.
                            disable();
                            mAppPrefs.put("dnt_show_star", true);
                        }
                    }).create();
        } else {
            alertDialog = builder.setTitle(dialogTitle).setView(dialogView).setNegativeButton(R.string.not_now, this).
                    setPositiveButton(R.string.okButton, this).create();
        }


    }

    public FiveStarsDialog showNeverButton(boolean show) {
        showNever = show;
        return this;
    }

    /**
     * Writes the flag that showAfter reads. apply() updates the in-memory preferences at once, so
     * the next read in the same process sees true.
     */
    private void disable() {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(SP_DISABLED, true);
        editor.apply();
    }

    /**
     * Tries the Play Store app through a market: URI. If no activity handles that URI, it opens
     * the store's web page for the same package.
     */
    private void openMarket() {
        final String appName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse
                    ("market://details?id=" + appName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com"
                    + "/store/apps/details?id=" + appName)));
        }
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps. The subject packs the
     * package name, app version, the account email stored in ImportTrayPreferences (empty if
     * unset), device, Android version and the rating.
     */
    private void sendEmail(String content, int curr_rate) {

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                "App (" + context.getPackageName() + ")" + ", App ver (" + AppID.getAppVersion(context) + ")" +
                        ", Acc (" + mAppPrefs.getString("email","") + ")" +
                        ", Device (" + AppID.getDeviceName() + ")" +
                        ", Android ver (" + AppID.getAndroidVersion() + ")" +
                        ", Rating (" + curr_rate + ")");
        emailIntent.putExtra(Intent.EXTRA_TEXT, content);

        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send)));
    }

    /**
     * A new dialog is built on each show and replaces alertDialog, so onClick and the rating
     * listener always act on the latest instance.
     */
    private void show() {
        build();
        alertDialog.show();

    }

    /**
     * Every call increments and stores the counter. The prompt shows on the first times calls:
     * with times 3, calls 1 to 3 show it and call 4 does not, nor does any call once the user has
     * rated or chosen never. A value of -1 shows it on every call.
     */
    public void showAfter(int times) {


        int num_access = mAppPrefs.getInt(SP_NUM_OF_ACCESS, 0);

        num_access++;

        // The counter is saved before the check, so it keeps growing on calls that do not show the
        // prompt.
        mAppPrefs.put(SP_NUM_OF_ACCESS, num_access);


        // A value of -1 skips both the counter limit and the disabled flag.
        if (times == -1)
            show();
        else if (num_access <= times && !context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE).getBoolean(SP_DISABLED, false))
            show();

    }


    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (which == DialogInterface.BUTTON_POSITIVE) {
            final int curr_rate = (int) ratingBar.getRating();

            // With no stars chosen, onClick returns here, before disable() and before the hide at
            // the end. The prompt can therefore appear again on a later call that is still within
            // the limit.
            if (curr_rate == 0)
                return;

            // With the default upperBound of 4, ratings 1 to 4 land here. Without a negative
            // listener, a second dialog collects text and mails it with the rating, and sending
            // also sets the dnt_show_star preference.
            if (curr_rate <= upperBound) {
                if(negativeReviewListener == null){

                    final View dialogview = LayoutInflater.from(context).inflate(R.layout.dialog_send_mail, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.what_you_didnt_like);
                    builder.setView(dialogview);
                    builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface di, int i) {

                            EditText mssg_text_dialog = dialogview.findViewById(R.id.mssg_text_dialog);
                            sendEmail(mssg_text_dialog.getText().toString(), curr_rate);
                            mAppPrefs.put("dnt_show_star", true);

                        }
                    });
                    builder.create();
                    builder.show();
                }
                else
                {
                    negativeReviewListener.onNegativeReview((int)ratingBar.getRating());
                }



            } else {
                // Ratings above upperBound open the store only outside force mode. In force mode
                // the rating-bar listener reports such ratings and closes the dialog as soon as
                // they are chosen.
                if (!isForceMode)
                    openMarket();
            }

            // Any nonzero rating confirmed with OK disables later prompts, whichever path it took.
            disable();

            if (curr_rate > upperBound) {
                if (reviewListener != null) {
                    reviewListener.onReview(curr_rate);
                }
            }
        }

        if (which == DialogInterface.BUTTON_NEUTRAL) {
            disable();
            mAppPrefs.put("dnt_show_star", true);
        }

        if (which == DialogInterface.BUTTON_NEGATIVE) {
            // Not now restarts the count. With showAfter(3), for example, the prompt can appear
            // again on each of the next three calls.
            mAppPrefs.put(SP_NUM_OF_ACCESS, 0);
        }


        // This line runs for every button click except an OK with no stars. The next show builds a
        // new dialog anyway.
        alertDialog.hide();

    }

    public FiveStarsDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public FiveStarsDialog setSupportEmail(String email){
        this.supportEmail = email;
        return this;
    }

    public FiveStarsDialog setRateText(String rateText) {
        this.rateText = rateText;
        return this;
    }

    public FiveStarsDialog setForceMode(boolean value) {
        this.isForceMode = value;
        return this;
    }

    /**
     * Both the rating-bar listener and onClick read this value when their events fire, so a new
     * value also affects a dialog that is already open.
     */
    public FiveStarsDialog setUpperBound(int value) {
        this.upperBound = value;
        return this;
    }

    public FiveStarsDialog setNegativeReviewListener(NegativeReviewListener listener) {
        this.negativeReviewListener = listener;
        return this;
    }

    public FiveStarsDialog setReviewListener(ReviewListener reviewListener) {
        this.reviewListener = reviewListener;
        return this;
    }

}

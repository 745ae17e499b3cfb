/*
 * Builds preconfigured Material Snackbars for a given anchor view. Each factory creates the
 * snackbar, colors its root view and the built-in message TextView, optionally attaches an action,
 * and returns it without showing it, so the caller must call show(). Colors are passed as color
 * resource ids and resolved through ContextCompat against the given context. getSnackBackColor
 * maps a small numeric type to such an id, which suits the color parameters of the plain
 * factories.
 */
package app.talvevio.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.talvevio.R;

public class MySnackbar {

    /**
     * This snackbar is indefinite, so it stays until it is dismissed. It has a red background and
     * shows at most two text lines. buttonText and the listener are passed to setAction unchanged,
     * even when the listener is null.
     */
    @NonNull
    public static Snackbar getRedActionSnack(Context context, View view, String text, String buttonText, @Nullable View.OnClickListener onClickListener) {
        Snackbar snackBarView = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE);
        snackBarView.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.accent_red));
        TextView tv = snackBarView.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        tv.setMaxLines(2);
        snackBarView.setActionTextColor(ContextCompat.getColor(context, android.R.color.white));
        snackBarView.setAction(buttonText, onClickListener);
        return snackBarView;
    }

    /**
     * Uses the caller's duration, such as Snackbar.LENGTH_LONG, and shows up to five text lines on
     * the prpl color resource.
     */
    @NonNull
    public static Snackbar getInfoActionSnack(Context context, View view, int duration, String text,
                                              String buttonText,
                                              @Nullable View.OnClickListener onClickListener) {
        final Snackbar snackBarView = Snackbar.make(view, text, duration);
        snackBarView.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.prpl));

        TextView tv = snackBarView.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        tv.setMaxLines(5);
        snackBarView.setActionTextColor(ContextCompat.getColor(context, android.R.color.white));
        // With no listener, buttonText is ignored and an OK action that only dismisses the
        // snackbar is attached instead. snackBarView is final so that the anonymous listener can
        // capture it.
        if (onClickListener != null) {
            snackBarView.setAction(buttonText, onClickListener);
        } else {
            snackBarView.setAction(R.string.okButton, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackBarView.dismiss();
                }
            });
        }

        return snackBarView;
    }

    @NonNull
    public static Snackbar getTransparentActionSnack(Context context, View view, String text, String buttonText,
                                                     @ColorRes int textColor, @Nullable View.OnClickListener onClickListener) {
        final Snackbar snackBarView = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE);
        // Only the background is made transparent, so the color of the message and of the action
        // comes entirely from the textColor resource.
        snackBarView.getView().setBackgroundColor(Color.TRANSPARENT);

        TextView tv = snackBarView.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(ContextCompat.getColor(context, textColor));
        tv.setMaxLines(5);
        snackBarView.setActionTextColor(ContextCompat.getColor(context, textColor));
        // As in getInfoActionSnack, a null listener produces an OK action that dismisses the
        // snackbar and ignores buttonText.
        if (onClickListener != null) {
            snackBarView.setAction(buttonText, onClickListener);
        } else {
            snackBarView.setAction(R.string.okButton, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackBarView.dismiss();
                }
            });
        }
        return snackBarView;
    }

    @NonNull
    public static Snackbar getShortColorSnack(Context context, View view, String text, int color) {
        Snackbar snackBarView = Snackbar.make(view, text, Snackbar.LENGTH_SHORT);
        // color is a color resource id, not an ARGB value, because it goes through
        // ContextCompat.getColor. getSnackBackColor returns a fitting id.
        snackBarView.getView().setBackgroundColor(ContextCompat.getColor(context, color));
        TextView tv = snackBarView.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        return snackBarView;
    }

    @NonNull
    public static Snackbar getIndefiniteSnack(Context context, View view, String text, @ColorRes int backColor) {
        Snackbar snackBarView = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE);
        snackBarView.getView().setBackgroundColor(ContextCompat.getColor(context, backColor));
        TextView tv = snackBarView.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        // On API 23 and above the message is centered with text alignment. Below that, horizontal
        // gravity centers it instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        return snackBarView;
    }

    /**
     * Maps types 1, 2 and 3 to the red, amber and green accent resources. Any other value, for
     * example 0 or 7, keeps the accent2 default. The result is a resource id, ready for
     * getIndefiniteSnack or getShortColorSnack.
     */
    public static int getSnackBackColor(int type) {
        int colorRes = R.color.accent2;
        switch (type) {
            case 1:
                colorRes = R.color.accent_red;
                break;
            case 2:
                colorRes = R.color.accent_amber;
                break;
            case 3:
                colorRes = R.color.accent_green;
                break;
        }
        return colorRes;
    }
}

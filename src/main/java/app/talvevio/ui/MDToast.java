/*
 * Shows a custom toast: a layout is inflated and its icon, background and text are filled
 * according to one of four message types, then it is handed to a platform Toast as its view. The
 * three-argument overload uses the info type. Each call builds fresh views and shows the toast at
 * once. Nothing is kept between calls, and nothing is returned that would let a caller cancel the
 * toast.
 */
package app.talvevio.ui;

import android.content.Context;
import android.os.Build;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.talvevio.R;

public class MDToast {
    /**
     * These are the type codes for the four-argument makeText. Any other value is drawn as info by
     * the switch's default branch.
     */
    public static final int TYPE_INFO = 0;
    public static final int TYPE_SUCCESS = 1;
    public static final int TYPE_WARNING = 2;
    public static final int TYPE_ERROR = 3;
    /**
     * These values match the platform's Toast.LENGTH_LONG and Toast.LENGTH_SHORT, which is what
     * setDuration below expects.
     */
    public static int LENGTH_LONG = 1;
    public static int LENGTH_SHORT = 0;

    public static void makeText(Context context, String text, int duration) {
        makeText(context, text, duration, TYPE_INFO);
    }

    public static void makeText(Context context, String text, int duration, int type) {
        LinearLayout layout = new LinearLayout(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated view is wrapped in a new LinearLayout so the lookups below can search its
        // whole tree. Inflating with a null parent means the layout_ attributes on the inflated
        // root are not applied.
        layout.addView(inflater.inflate(R.layout.custom_toast_container, null));

        LinearLayout container = layout.findViewById(R.id.custom_toast_container);
        ImageView icon = layout.findViewById(R.id.icon);
        TextView tv = layout.findViewById(R.id.text);

        switch (type) {
            case TYPE_SUCCESS:
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_circle_white_18dp));
                // On API 16 and above the container gets the drawable background. Older versions
                // fall back to a flat color because View.setBackground arrived in API 16. The
                // other three branches repeat this split.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    container.setBackground(ContextCompat.getDrawable(context, R.drawable.custom_toast_success_background));
                } else {
                    container.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSuccess));
                }
                break;
            case TYPE_WARNING:
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_warning_white_18dp));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    container.setBackground(ContextCompat.getDrawable(context, R.drawable.custom_toast_warn_background));
                } else {
                    container.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWarning));
                }
                break;
            case TYPE_ERROR:
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_error_white_18dp));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    container.setBackground(ContextCompat.getDrawable(context, R.drawable.custom_toast_error_background));
                } else {
                    container.setBackgroundColor(ContextCompat.getColor(context, R.color.colorError));
                }
                break;
            case TYPE_INFO:
            default:
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_info_white_18dp));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    container.setBackground(ContextCompat.getDrawable(context, R.drawable.custom_toast_info_background));
                } else {
                    container.setBackgroundColor(ContextCompat.getColor(context, R.color.colorInfo));
                }
                break;
        }
        tv.setText(text);
        // The Toast is created with its constructor rather than Toast.makeText so that the custom
        // layout can be set as its whole view.
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }
}

/*
 * Resolves theme colors for a Context and supplies two fixed color resource ids. Each theme getter
 * picks an attribute id (the framework one on Lollipop and later, or else an app attribute looked
 * up by name), resolves it against the context's current theme and returns the raw TypedValue data
 * as the color.
 */
package app.talvevio.tools;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;

import app.talvevio.R;

public class ColorUtils {
    /**
     * Returns a resource id, not an ARGB value, so callers must resolve it to a color themselves.
     */
    public static int getOuterCircleColor() {
        return R.color.kc_darkgreen;
    }
    public static int getTargetCircleColor() {
        return R.color.kc_green;
    }
    public static int getThemeAccentColor(final Context context) {
        int colorAttr;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            colorAttr = android.R.attr.colorAccent;
        } else {
            // getIdentifier yields 0 when no such attribute exists in the app package. The resolve
            // result is ignored, so the method then returns the fresh TypedValue's data, which is
            // 0.
            colorAttr = context.getResources().getIdentifier(
                    "colorAccent", "attr", context.getPackageName());
        }
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(colorAttr, outValue, true);
        return outValue.data;
    }

    public static int getThemePrimaryColor(final Context context) {
        int colorAttr;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            colorAttr = android.R.attr.colorPrimary;
        } else {
            colorAttr = context.getResources().getIdentifier(
                    "colorPrimary", "attr", context.getPackageName());
        }
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(colorAttr, outValue, true);
        return outValue.data;
    }

    public static int getThemePrimaryDarkColor(final Context context) {
        int colorAttr;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            colorAttr = android.R.attr.colorPrimaryDark;
        } else {
            colorAttr = context.getResources().getIdentifier(
                    "colorPrimaryDark", "attr", context.getPackageName());
        }
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(colorAttr, outValue, true);
        return outValue.data;
    }
}

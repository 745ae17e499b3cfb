/*
 * Stand-in for net.grandcentrix.tray's SharedPreferencesImport (the Tray library is not served):
 * names one key of an old SharedPreferences file and the key it takes in a Tray module.
 */
package net.grandcentrix.tray.core;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesImport {
    private final String mSharedPrefsName;
    private final String mPreviousKey;
    private final String mTrayKey;

    /**
     * The context is ignored, unlike Tray, which opens the file with it here.
     */
    public SharedPreferencesImport(Context context, String sharedPrefsName, String previousKey, String trayKey) {
        mSharedPrefsName = sharedPrefsName;
        mPreviousKey = previousKey;
        mTrayKey = trayKey;
    }

    public SharedPreferences getSource(Context context) {
        return context.getSharedPreferences(mSharedPrefsName, Context.MODE_PRIVATE);
    }

    public String getPreviousKey() {
        return mPreviousKey;
    }

    public String getTrayKey() {
        return mTrayKey;
    }
}

/*
 * Stand-in for net.grandcentrix.tray's TrayPreferences (the Tray library is not served). A module
 * of preferences kept in the app's own storage, one SharedPreferences file per module, every value
 * stored as text as Tray does. onCreate runs on the module's first creation on a device.
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

import net.grandcentrix.tray.core.SharedPreferencesImport;
import net.grandcentrix.tray.core.TrayItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public abstract class TrayPreferences {
    private static final String MODULES_FILE = "net.grandcentrix.tray.modules";

    /**
     * Values live in this app's SharedPreferences, one file per module, where Tray keeps them in a
     * database behind a ContentProvider, shared across processes.
     */
    private final Context mContext;
    private final SharedPreferences mStore;

    public TrayPreferences(Context context, String module, int version) {
        mContext = context.getApplicationContext();
        mStore = mContext.getSharedPreferences("net.grandcentrix.tray." + module, Context.MODE_PRIVATE);
        SharedPreferences modules = mContext.getSharedPreferences(MODULES_FILE, Context.MODE_PRIVATE);
        // Only the first creation is handled: unlike Tray, a changed version never leads to
        // onUpgrade or onDowngrade, and the stored version is not updated.
        if (!modules.contains(module)) {
            modules.edit().putInt(module, version).commit();
            onCreate(version);
        }
    }

    protected void onCreate(int initialVersion) {
    }

    public Context getContext() {
        return mContext;
    }

    /** Moves one entry of the import's SharedPreferences file here, and removes it there. */
    public void migrate(SharedPreferencesImport migration) {
        SharedPreferences source = migration.getSource(mContext);
        Object value = source.getAll().get(migration.getPreviousKey());
        if (value == null) return;
        putValue(migration.getTrayKey(), String.valueOf(value));
        source.edit().remove(migration.getPreviousKey()).commit();
    }

    public Collection<TrayItem> getAll() {
        ArrayList<TrayItem> items = new ArrayList<>();
        for (Map.Entry<String, ?> entry : mStore.getAll().entrySet()) {
            items.add(new TrayItem(entry.getKey(), String.valueOf(entry.getValue())));
        }
        return items;
    }

    public String getString(String key, String defaultValue) {
        return mStore.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = mStore.getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public int getInt(String key, int defaultValue) {
        String value = mStore.getString(key, null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public long getLong(String key, long defaultValue) {
        String value = mStore.getString(key, null);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    public boolean put(String key, String value) {
        return putValue(key, value);
    }

    public boolean put(String key, boolean value) {
        return putValue(key, String.valueOf(value));
    }

    public boolean put(String key, int value) {
        return putValue(key, String.valueOf(value));
    }

    public boolean put(String key, long value) {
        return putValue(key, String.valueOf(value));
    }

    private boolean putValue(String key, String value) {
        return mStore.edit().putString(key, value).commit();
    }
}

/*
 * Copies the app's stored settings from an older SharedPreferences file into a Tray preference
 * module named "imported", once, when Tray creates that module. Tray's creation callback runs a
 * wrapper that logs how many entries the old file holds, runs the per-key import, then logs how
 * many items the module holds and how many entries remain in the old file. The per-key import
 * builds one SharedPreferencesImport for each listed key and passes it to migrate, one key at a
 * time in a fixed sequence. Most keys keep their text, and the new names match those in Constants,
 * so code using those constants reads the migrated values.
 */
package app.talvevio.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.grandcentrix.tray.TrayPreferences;
import net.grandcentrix.tray.core.SharedPreferencesImport;
import net.grandcentrix.tray.core.TrayItem;

/**
 * Tray storage module that fills itself from the older SharedPreferences file; all migration work
 * happens inside Tray's creation callback, so constructing it on a device that already has the
 * module does not repeat the import.
 */
public class ImportTrayPreferences extends TrayPreferences {
    private static final String TAG = "ImportTrayPreferences";
    private Context mContext;

    /**
     * The module name "imported" and version 1 identify the stored data; Tray calls onCreate only
     * while no version is stored, so later constructions on the same device skip the import, and
     * raising the version would lead to onUpgrade instead.
     */
    public ImportTrayPreferences(Context context) {
        super(context, "imported", 1);
        mContext = context;
    }

    @Override
    protected void onCreate(int initialVersion) {
        super.onCreate(initialVersion);
        // import shared preferences on the first ever access to Tray
        importSharedPreferencesWithLogging();
    }

    /**
     * Copies a fixed list of keys, one SharedPreferencesImport per key: each names the old file,
     * the key there and the key to write in this module, and migrate performs that single copy.
     * Keys not listed are not copied. The old and new key are equal in every block except the one
     * that maps premCnfrmSuccess to kcPremConfirmed.
     */
    private void importSharedPreferences() {
        // Marks the start in the log; if "end migration" never follows, a migrate call stopped the
        // run partway.
        Log.e(TAG, "start migration");

        // One variable is reused: each block replaces it with a new import for a single key, so
        // each configuration is passed to migrate exactly once.
        SharedPreferencesImport spi;
// create import configuration
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "currGpsStatus",
                "currGpsStatus");
// trigger import
        migrate(spi);
        // The first three blocks carry status values whose key text equals the
        // CURR_GPS_STATUS_PREF, CURR_CHRGNG_ST_PREF and CURR_NETWORK_PREF constants, which lets
        // code using those constants find the migrated values.
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "currChrgStatus",
                "currChrgStatus");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "currNtwrkIs",
                "currNtwrkIs");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "lstUpdtCheck",
                "lstUpdtCheck");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "updateLater",
                "updateLater");
// trigger import
        migrate(spi);
        // Shown-once flags and counters follow; their key text matches IS_ADD_USER_SHOWED,
        // IS_ADD_GEOF_SHOWED, WHATS_NEW_SHOWED_PREF and the geofence constants.
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "addUsrShowed",
                "addUsrShowed");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "addGfncShowed", "addGfncShowed");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "whatsNewShow", "whatsNewShow");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "kcGfNtfShwd1", "kcGfNtfShwd1");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "kcGfNtfShwd2", "kcGfNtfShwd2");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "kcGfncsAmnt", "kcGfncsAmnt");
// trigger import
        migrate(spi);
        // Copied as stored, so a value in the three-field colon form keeps that form in the new
        // module.
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "accStatInfo", "accStatInfo");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "kcBboxIsOn", "kcBboxIsOn");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "bboxLastTs", "bboxLastTs");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "useBboxShowed", "useBboxShowed");
// trigger import
        migrate(spi);
        // The only renamed key: the value under premCnfrmSuccess is written under kcPremConfirmed,
        // the text of PREF_PREM_CONFIRMED, so code reading that constant sees it, while nothing
        // here writes premCnfrmSuccess into the module.
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "premCnfrmSuccess", "kcPremConfirmed");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "kcRmAdsPref", "kcRmAdsPref");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "sosTmstmp", "sosTmstmp");
// trigger import
        migrate(spi);
        // Saved server address, under the key text of SERVER4APP_PREF.
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "srvr", "srvr");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "pflag", "pflag");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "intervalInMinutes", "intervalInMinutes");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "dnt_show_star", "dnt_show_star");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "map4child", "map4child");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "ntf_vibro", "ntf_vibro");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "ntf_sound", "ntf_sound");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "receiveNotification", "receiveNotification");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "useLbs", "useLbs");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "readyforsend", "readyforsend");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "forcereloadwv", "forcereloadwv");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "rcgntn_actvty", "rcgntn_actvty");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "rcgntn_tmstmp", "rcgntn_tmstmp");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "askLctnSttngs", "askLctnSttngs");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "sentTokenToServer", "sentTokenToServer");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "gogo2", "gogo2");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "firstTimeLoadingFlag", "firstTimeLoadingFlag");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "appID", "appID");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "appVersion", "appVersion");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "offMode", "offMode");
// trigger import
        migrate(spi);
        // Login state and account identity values (isLogin, email, name, token, oid, sid) follow
        // in consecutive blocks; each is still a separate migrate, so an exception in one stops
        // the later ones after earlier ones have already been copied.
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "isLogin", "isLogin");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "email", "email");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "name", "name");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "token", "token");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "oid", "oid");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "sid", "sid");
// trigger import
        migrate(spi);
        // Update time, location time, position, accuracy, altitude, direction, speed and method
        // follow; each coordinate is its own key, so latitude and longitude are copied by separate
        // migrate calls.
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "updatetime", "updatetime");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "locationTime", "locationTime");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "latitude", "latitude");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "longitude", "longitude");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "accuracy", "accuracy");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "altitude", "altitude");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "direction", "direction");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "speed", "speed");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "locationmethod", "locationmethod");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "batteryLevel", "batteryLevel");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "batteryTime", "batteryTime");
// trigger import
        migrate(spi);
        // Cell tower fields and their timestamp under tsgsm, matching PREF_CELL_TIME.
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "lac", "lac");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "cid", "cid");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "mcc", "mcc");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "mnc", "mnc");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "tsgsm", "tsgsm");
// trigger import
        migrate(spi);
        // Advanced location and logging settings; their key text matches the PREF_WRITE_LOG and
        // PREF_LCTN_REQ_* constants.
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "adv_wr_log", "adv_wr_log");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "adv_wait", "adv_wait");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "adv_lctn_int", "adv_lctn_int");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "adv_lctn_fast", "adv_lctn_fast");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "adv_once_update", "adv_once_update");
// trigger import
        migrate(spi);
        // Final blocks: the parent role, the sid/oid flag and the foreground tracking flag.
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "isParent", "isParent");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "isSidOidAdded", "isSidOidAdded");
// trigger import
        migrate(spi);
        spi = new SharedPreferencesImport(getContext(),
                "ru.kidcontrol.gpstracker.prefs",
                "fgTrackingFlag", "fgTrackingFlag");
// trigger import
        migrate(spi);

        // Reached only when every migrate above returned normally.
        Log.e(TAG, "end migration");
    }

    /**
     * Wraps the import with counts: the old file's entry count, the import itself, the number of
     * items the Tray module then holds, and a second count of the old file. For example, if the
     * old file held 70 entries and 62 of them were listed keys, the Tray count would read 62 when
     * the module started empty, and the second old count shows how many of the 70 are still there.
     */
    private void importSharedPreferencesWithLogging() {
        // Must name the same file that every import block reads; a different name would make the
        // logged counts describe another file.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("ru.kidcontrol.gpstracker.prefs", Context.MODE_PRIVATE);



        // Copied into a new map so the logged count is fixed at this moment; the map returned by
        // getAll itself must not be modified.
        HashMap<String, ?> oldPreferences = new HashMap<>(
                sharedPreferences.getAll());

        Log.v(TAG, oldPreferences.size() + " items in sharedPreferences");

        importSharedPreferences();

        // This getAll is Tray's, returning every item in this module, not the old file's entries.
        ArrayList<TrayItem> newPreferences = new ArrayList<>(
                getAll());

        Log.v(TAG, "imported " + newPreferences.size() + " items");

        // Read afresh after the import; reusing the first snapshot would only repeat the count
        // from before.
        oldPreferences = new HashMap<>(
                sharedPreferences.getAll());
        Log.v(TAG, oldPreferences.size() + " items in sharedPreferences");
    }
}

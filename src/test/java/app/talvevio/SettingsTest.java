/*
 * Drives SttngsActivity through Robolectric as a user would, then reads back what it did from
 * ImportTrayPreferences, from the resource ids Robolectric records for image drawables, from the
 * dialog shown last and from the intents the activity started. Each test builds a fresh activity
 * with open(). latestDialog() and press() act on whichever dialog appeared last, and press()
 * drains the main looper so work posted by the click finishes. next() pops the next started
 * intent. Preferences a test seeds must be written before open(), because the assertions right
 * after creation expect the switches and rows to reflect them already.
 */
package app.talvevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import app.talvevio.add.AddDeviceActivity;
import app.talvevio.blackbox.BlackBoxRecords;
import app.talvevio.premium.PremiumActivity;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.ui.SmoothCheckBox2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen as a user runs it, parent and child mode.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Built on the same application context as the activity, so a test can seed values here and
     * read back what the activity wrote.
     */
    private ImportTrayPreferences prefs;

    @Before
    public void setUp() {
        prefs = new ImportTrayPreferences(RuntimeEnvironment.getApplication());
        // Every test starts with this flag already set, so all of them open the activity from the
        // same state for it.
        prefs.put("useBboxShowed", true);
    }

    private SttngsActivity open() {
        // setup() runs create, start and resume, so views are bound before the activity is
        // returned. The "tok1" extra matters in the child-to-parent test, which never seeds a
        // token in the preferences yet expects "tok1" back.
        return Robolectric.buildActivity(SttngsActivity.class, new Intent().putExtra("token", "tok1")).setup().get();
    }

    private static int iconOf(Activity activity, int id) {
        // Robolectric records which resource id a drawable was inflated from. Comparing that id is
        // how these tests tell which icon a row shows, without comparing drawable objects.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static AlertDialog latestDialog() {
        // The cast only holds when the last shown dialog is an androidx AlertDialog; any other
        // dialog type fails here with ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the click posted, such as dismissing the dialog or starting the
        // next activity, before the caller asserts on it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Intent next(Activity activity) {
        // Each call removes the intent it returns from Robolectric's queue, so successive calls
        // give successive started activities and null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void locationSwitchWritesOffModeAndForcesLbsAndBlackBoxOff() {
        // LBS starts on so the test can watch the location switch force it off.
        prefs.put("useLbs", true);
        SttngsActivity activity = open();
        SwitchCompat location = activity.findViewById(R.id.swtch_dntsend);
        // With offMode unset the location switch shows checked, so checked means location is sent
        // and unchecking it stores offMode true.
        assertTrue(location.isChecked());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.swtch_uselbs)).isChecked());
        location.performClick();
        assertTrue(prefs.getBoolean("offMode", false));
        // The default passed is the opposite of the expected value, so a key that was never
        // written fails the assertion; the tests use this pattern throughout.
        assertFalse(prefs.getBoolean("useLbs", true));
        assertFalse(((SwitchCompat) activity.findViewById(R.id.swtch_uselbs)).isChecked());
        assertEquals(R.mipmap.ic_lctn_off, iconOf(activity, R.id.icon_lctn));
        // Back on: the LBS switch writes its preference again.
        location.performClick();
        ((SwitchCompat) activity.findViewById(R.id.swtch_uselbs)).performClick();
        assertTrue(prefs.getBoolean("useLbs", false));
        // The second location click has re-enabled location, so the row icon is back to the "on"
        // mipmap.
        assertEquals(R.mipmap.ic_lctn_on, iconOf(activity, R.id.icon_lctn));
    }

    @Test
    public void notificationsSwitchWritesItsPreferenceAndHidesSoundAndVibration() {
        SttngsActivity activity = open();
        // The handler is called directly with a null view. It opens the notification section, and
        // the sound row must be visible first for the GONE checks below to show a change.
        activity.onNtfSttngsClick(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sttng_sound).getVisibility());
        ((SwitchCompat) activity.findViewById(R.id.swtch_ntfctns)).performClick();
        assertFalse(prefs.getBoolean("receiveNotification", true));
        assertEquals(R.mipmap.ic_ntfctn_off, iconOf(activity, R.id.icon_ntfctn));
        // Turning notifications off hides both the sound row and the section title, not only the
        // switch's own icon.
        assertEquals(View.GONE, activity.findViewById(R.id.sttng_sound).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ntf_sttngs_title).getVisibility());
    }

    @Test
    public void blackBoxOnAFreeAccountBouncesBackAndOffersPremium() {
        SttngsActivity activity = open();
        SwitchCompat bbox = activity.findViewById(R.id.swtch_bbox);
        bbox.performClick();
        // With no accStatInfo seeded the account is free: the switch springs back unchecked and
        // nothing is written to kcBboxIsOn.
        assertFalse(bbox.isChecked());
        assertFalse(prefs.getBoolean("kcBboxIsOn", false));
        AlertDialog offer = latestDialog();
        press(offer, DialogInterface.BUTTON_POSITIVE);
        // The premium screen is started for a result, which is how the premium-row test later
        // refreshes the status when it returns.
        ShadowActivity.IntentForResult premium = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PremiumActivity.class.getName(), premium.intent.getComponent().getClassName());
        // Reading 5 rather than the default 0 shows the activity set this extra for the black-box
        // path.
        assertEquals(5, premium.intent.getIntExtra("iAmFrom", 0));
        // The black-box tooltip is gray afterwards, so this path also marks that tooltip as seen.
        assertEquals(R.drawable.ic_gray_question, iconOf(activity, R.id.ttip_img_bbox));
    }

    @Test
    public void blackBoxOnAPaidAccountSavesAndClearsRecords() {
        // With 1 as the first colon-separated field the account counts as paid, which hides the
        // premium row; log-out later resets this value to "0:null:null".
        prefs.put("accStatInfo", "1:null:null");
        SttngsActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.sttng_premium).getVisibility());
        SwitchCompat bbox = activity.findViewById(R.id.swtch_bbox);
        bbox.performClick();
        assertTrue(prefs.getBoolean("kcBboxIsOn", false));

        BlackBoxRecords records = new BlackBoxRecords(activity);
        // Opening and closing once creates blackbox.db and its records table, so the raw insert
        // below has somewhere to go.
        records.open();
        records.close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("blackbox.db").getPath(), null, 0);
        // One row is written straight into the database so that turning the switch off has
        // something to clear.
        db.execSQL("INSERT INTO records(time, data) VALUES (?, ?)", new Object[]{1L, "55.7,37.6"});
        db.close();
        bbox.performClick();
        assertFalse(prefs.getBoolean("kcBboxIsOn", true));
        // open() returning 0 after the switch is turned off is how the test tells that the
        // inserted row was removed.
        assertEquals(0, new BlackBoxRecords(activity).open());
    }

    @Test
    public void intervalAndVibrationDialogsSaveTheChosenItem() {
        SttngsActivity activity = open();
        // The interval shows "5 min" before anything is chosen, so this value is the activity's
        // default.
        assertEquals("5 min", ((TextView) activity.findViewById(R.id.intrvl_value_tview)).getText().toString());
        activity.setTimeoutClick(null);
        // Position 2 of the interval list stores 15, so the stored value is not the position
        // itself. In the vibration list below, position 3 stores 3 and shows "Long".
        latestDialog().getListView().performItemClick(null, 2, 2);
        assertEquals(15, prefs.getInt("intervalInMinutes", 0));
        assertEquals("15 min", ((TextView) activity.findViewById(R.id.intrvl_value_tview)).getText().toString());

        activity.onVibroSttngClick(null);
        latestDialog().getListView().performItemClick(null, 3, 3);
        assertEquals(3, prefs.getInt("ntf_vibro", 0));
        assertEquals("Long", ((TextView) activity.findViewById(R.id.vibro_dscrptn)).getText().toString());
    }

    @Test
    public void soundPickerResultSavesTheSoundAndSilentSavesNone() {
        SttngsActivity activity = open();
        activity.onSoundSttngClick(null);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.media.RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // A null picked URI stands for the picker's silent choice. It is stored as an empty string
        // and shown as "None", and the default "x" makes sure the key really was written.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (android.net.Uri) null));
        assertEquals("", prefs.getString("ntf_sound", "x"));
        assertEquals("None", ((TextView) activity.findViewById(R.id.ntfctn_sound_dscrptn)).getText().toString());
    }

    @Test
    public void parentToChildClearsLoginAndRestartsMain() {
        prefs.put("isLogin", true);
        prefs.put("token", "tok1");
        // Login, token and pflag are all seeded so the switch to child mode can be seen clearing
        // each one.
        prefs.put("pflag", true);
        SttngsActivity activity = open();
        activity.onChangeClick(null);
        AlertDialog dialog = latestDialog();
        SmoothCheckBox2 showMap = dialog.findViewById(R.id.tick_show_map);
        // The show-map tick starts checked; unticking it before confirming is what makes map4child
        // false below.
        assertTrue(showMap.isChecked());
        showMap.performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("isParent", true));
        assertFalse(prefs.getBoolean("isLogin", true));
        assertEquals("", prefs.getString("token", "x"));
        assertFalse(prefs.getBoolean("pflag", true));
        assertFalse(prefs.getBoolean("map4child", true));
        Intent main = next(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("rfrsh", false));
        // The activity finishes itself after starting MainActivity with rfrsh, so the new mode is
        // shown from a fresh main screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void childModeHidesParentRowsAndChildToParentRestoresTheToken() {
        prefs.put("isParent", false);
        SttngsActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.logout_lay).getVisibility());
        // In child mode the log-out and black-box rows are hidden and the show-map row appears
        // instead.
        assertEquals(View.GONE, activity.findViewById(R.id.sttng_bbox).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sttng_show_map).getVisibility());
        ((SwitchCompat) activity.findViewById(R.id.swtch_showmap)).performClick();
        assertTrue(prefs.getBoolean("map4child", false));

        activity.onChangeClick(null);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("isParent", false));
        assertTrue(prefs.getBoolean("isLogin", false));
        // "tok1" was never written to the preferences in this test. Its only source is the token
        // extra given by open(), so switching back to parent takes the token from the intent.
        assertEquals("tok1", prefs.getString("token", ""));
        assertTrue(next(activity).getBooleanExtra("rfrsh", false));
    }

    @Test
    public void logOutAndInviteClearTheAccountAndOpenLogin() {
        prefs.put("isLogin", true);
        // A paid status with a date in its second field, so the reset on log-out below has
        // something to undo.
        prefs.put("accStatInfo", "2:2027-01-01:null");
        prefs.put("email", "parent@mail.example");
        SttngsActivity activity = open();
        assertEquals("parent@mail.example", ((TextView) activity.findViewById(R.id.logout_dscrptn)).getText().toString());
        activity.onLogOutClick(null);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("isLogin", true));
        // Log-out writes the free-account value instead of deleting the key, and turns isLogin
        // off.
        assertEquals("0:null:null", prefs.getString("accStatInfo", ""));
        assertEquals(LoginRegActivity.class.getName(), next(activity).getComponent().getClassName());

        // A second activity is opened because the first one has already started the login screen.
        SttngsActivity again = open();
        again.onUseCodeClick(null);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent login = next(again);
        assertEquals(LoginRegActivity.class.getName(), login.getComponent().getClassName());
        // The invite path reaches the same login screen as log-out; use_invite is what tells the
        // two apart.
        assertTrue(login.getBooleanExtra("use_invite", false));
    }

    @Test
    public void tooltipsTurnGrayOnceSeen() {
        SttngsActivity activity = open();
        // A tooltip that has not been seen shows the red icon.
        assertEquals(R.drawable.ic_red_question, iconOf(activity, R.id.ttip_img_tmout));
        activity.findViewById(R.id.ttip_img_tmout).performClick();
        assertEquals(R.drawable.ic_gray_question, iconOf(activity, R.id.ttip_img_tmout));
        // Tapping the tooltip stores ttipTmOut, which is why a freshly opened activity below still
        // shows it gray.
        assertTrue(prefs.getBoolean("ttipTmOut", false));
        assertEquals(R.drawable.ic_gray_question, iconOf(open(), R.id.ttip_img_tmout));
    }

    @Test
    public void premiumResultRefreshesTheStatusAndBackAsksMainToRefresh() {
        SttngsActivity activity = open();
        activity.findViewById(R.id.sttng_premium).performClick();
        ShadowActivity.IntentForResult premium = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PremiumActivity.class.getName(), premium.intent.getComponent().getClassName());
        // The status changes before the result arrives, so the result handler has to re-read
        // accStatInfo to hide the premium row.
        prefs.put("accStatInfo", "3:null:null");
        shadowOf(activity).receiveResult(premium.intent, Activity.RESULT_OK, new Intent());
        assertEquals(View.GONE, activity.findViewById(R.id.sttng_premium).getVisibility());
        activity.onBackPressed();
        Intent main = next(activity);
        assertTrue(main.getBooleanExtra("back", false));
        assertTrue(main.getBooleanExtra("rfrsh", false));
        // Back after a status change asks Main to refresh and carries no show_ad. The last case of
        // the next test is the opposite: no change, show_ad set and no rfrsh.
        assertFalse(main.hasExtra("show_ad"));
    }

    @Test
    public void helpAboutBackAndTheOtherRowsOpenTheirScreens() {
        SttngsActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_help);
        Intent help = next(activity);
        // Help opens MainActivity with openFAQ rather than a screen of its own.
        assertEquals(MainActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getBooleanExtra("openFAQ", false));

        activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), next(activity).getComponent().getClassName());

        activity = open();
        activity.onDiagnosisClick(null);
        assertEquals(DiagnosisActivity.class.getName(), next(activity).getComponent().getClassName());
        activity.onSendSosClick(null);
        Intent sos = next(activity);
        assertEquals(SosActivity.class.getName(), sos.getComponent().getClassName());
        // isParent is unset here and the activity runs in parent mode, so it passes true as
        // isParentXtra.
        assertTrue(sos.getBooleanExtra("isParentXtra", false));
        activity.onAddWatchClick(null);
        assertEquals(AddDeviceActivity.class.getName(), next(activity).getComponent().getClassName());

        activity = open();
        activity.onBackPressed();
        Intent back = next(activity);
        assertTrue(back.getBooleanExtra("back", false));
        assertTrue(back.getBooleanExtra("show_ad", false));
        assertFalse(back.hasExtra("rfrsh"));
    }

    @Test
    public void rateOpensTheStarsDialogAndFiveStarsOpenTheStore() {
        SttngsActivity activity = open();
        activity.onRateClick(null);
        AlertDialog stars = latestDialog();
        ((android.widget.RatingBar) stars.findViewById(R.id.ratingBar)).setRating(5);
        // Setting five stars alone, with no button pressed, stores dnt_show_star and starts the
        // store link for the app's own package.
        assertTrue(prefs.getBoolean("dnt_show_star", false));
        Intent store = next(activity);
        assertEquals("market://details?id=app.talvevio", store.getDataString());
    }

    @Test
    public void entryProtectionNeedsTheScreenLockAndTogglesOnConfirmation() {
        SttngsActivity activity = open();
        activity.onOffSecureEntry(null);
        // Without a secure screen lock the activity starts no confirmation screen and leaves entry
        // protection unchanged.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // Both the keyguard and the device flags are set before the second attempt, and then the
        // confirmation screen starts.
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        activity.onOffSecureEntry(null);
        ShadowActivity.IntentForResult confirm = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(confirm);
        // RESULT_OK with null data is enough to switch pflag on; the icon and description follow.
        shadowOf(activity).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("pflag", false));
        assertEquals(R.mipmap.ic_lock, iconOf(activity, R.id.icon_scrty));
        assertEquals("Entry protection is on", ((TextView) activity.findViewById(R.id.scrty_dscrptn)).getText().toString());
    }
}

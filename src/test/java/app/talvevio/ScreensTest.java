/*
 * Runs single screens as a user would and checks what they show, store and start. The entry-check
 * tests turn on "pflag" and make the shadow keyguard secure. They then steer CustomApplication's
 * mLastPause to decide whether a screen asks for the lock through an activity started for a
 * result. snackText and snackAction read and dismiss snackbars by running the main looper for
 * fixed times, and LoginRegTest and MainScreenTest use them too. The other tests fill
 * AdvancedActivity's fields in a set order, play WakeUpActivity's alarm, follow LoginRegActivity's
 * server lookup and permission paths, and buy in PremiumActivity.
 */
package app.talvevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.talvevio.location.bysms.SmsLocationActivity;
import app.talvevio.premium.PremiumActivity;
import app.talvevio.prefs.ImportTrayPreferences;

import billing.BillingStore;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * LockActivity's entry check, AdvancedActivity, WakeUpActivity, LoginRegActivity and
 * PremiumActivity as a user runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private ImportTrayPreferences prefs;

    @Before
    public void setUp() {
        prefs = new ImportTrayPreferences(RuntimeEnvironment.getApplication());
        // Written before any activity is set up, so each screen reads it on start.
        prefs.put("useBboxShowed", true);
    }

    /**
     * The snackbar's text; a timed one found is then let go, because the manager holds a snackbar
     * that waits behind another only weakly, and a collection would drop it.
     */
    static String snackText(Activity activity) {
        // The first idle lets a snackbar posted by the last action appear before the lookup; if
        // none is in the window, the method returns null.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        if (text == null) return null;
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        return text.getText().toString();
    }

    /** Taps the snackbar's action and lets it leave. */
    static void snackAction(Activity activity) {
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Lets the dismissal run so that a later snackText does not find this snackbar again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    @Test
    public void entryCheckAsksForTheLockAfterFiveSecondsAway() {
        prefs.put("pflag", true);
        secureLock();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With the flag on and a secure lock, a fresh MainActivity starts the lock check for a
        // result.
        assertNotNull(shadowOf(controller.get()).getNextStartedActivityForResult());

        controller.pause().resume();
        // A pause straight followed by a resume is well under five seconds, so no check is
        // started.
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());

        ((CustomApplication) controller.get().getApplication()).mLastPause = System.currentTimeMillis() - 5001;
        controller.resume();
        assertNotNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    private static CustomApplication secureLock() {
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        // Both keyguard and device are marked secure, which is the state in which the entry check
        // can run at all.
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        return (CustomApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void cancellingTheEntryCheckOverSettingsClosesSettings() {
        prefs.put("pflag", true);
        secureLock();
        SttngsActivity settings = Robolectric.buildActivity(SttngsActivity.class).setup().get();
        ShadowActivity.IntentForResult check = shadowOf(settings).getNextStartedActivityForResult();
        // A cancelled check finishes the screen it was guarding.
        shadowOf(settings).receiveResult(check.intent, Activity.RESULT_CANCELED, null);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void theScreensThatSettingsAndTheWebAppOpenCountAsStayingInTheApp() {
        prefs.put("pflag", true);
        CustomApplication app = secureLock();
        app.mLastPause = System.currentTimeMillis();
        ActivityController<SttngsActivity> settings = Robolectric.buildActivity(SttngsActivity.class).setup();
        settings.pause();
        for (Class<? extends Activity> screen : List.of(AboutActivity.class, DiagnosisActivity.class, SosActivity.class,
                SmsLocationActivity.class, PremiumActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
            // Pushes the last pause six seconds back, past the limit, before each screen pauses;
            // none of these screens and not the settings screen they return to may start a check.
            app.mLastPause = System.currentTimeMillis() - 6000;
            controller.pause();
        }
        settings.resume();
        assertNull(shadowOf(settings.get()).getNextStartedActivityForResult());
    }

    @Test
    public void entryCheckClearsTheFlagWithoutALockAndSkipsChildMode() {
        prefs.put("pflag", true);
        prefs.put("isParent", false);
        Robolectric.buildActivity(MainActivity.class).setup();
        // In child mode the check is skipped and the flag is kept.
        assertTrue(prefs.getBoolean("pflag", false));

        prefs.put("isParent", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // As a parent with no lock set, no check starts; the flag is cleared and a toast tells the
        // user to set a lock.
        assertFalse(prefs.getBoolean("pflag", true));
        assertEquals("Set a screen lock on the phone first", ShadowToast.getTextOfLatestToast());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void advancedLoadsDefaultsAndValidatesInOrder() {
        AdvancedActivity activity = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        // The screen opens with a warning snackbar; its action dismisses it before the fields are
        // used.
        assertTrue(snackText(activity).endsWith("Be careful!"));
        snackAction(activity);
        assertEquals("300", ((EditText) activity.findViewById(R.id.editTextSpeedLim)).getText().toString());
        assertEquals("50000", ((EditText) activity.findViewById(R.id.editTextWait)).getText().toString());

        type(activity, R.id.editTextSpeedLim, "0");
        activity.onSaveNewClick(null);
        // A speed limit of 0 is refused, with this message.
        assertEquals("ERROR: Incorrect waiting time", snackText(activity));

        type(activity, R.id.editTextSpeedLim, "120");
        type(activity, R.id.editTextWait, "300000");
        activity.onSaveNewClick(null);
        assertEquals("ERROR: Waiting time ≥ App timeout. Incorrect waiting time", snackText(activity));
        // Fields are saved one at a time in order: the speed limit is stored, and the wait is
        // refused at the first field that fails, so it keeps 50000.
        assertEquals(120, prefs.getInt("adv_speed_filter", 0));
        assertEquals(50000, prefs.getInt("adv_wait", 50000));

        type(activity, R.id.editTextWait, "40000");
        type(activity, R.id.editTextInterval, "20000");
        type(activity, R.id.editTextFastest, "20000");
        activity.onSaveNewClick(null);
        // Equal interval and fastest interval are refused, and both go back to the defaults of
        // 10000 and 1000.
        assertEquals("ERROR: Fastest interval ≥ Interval. Default intervals restored", snackText(activity));
        assertEquals(10000, prefs.getInt("adv_lctn_int", 0));
        assertEquals("1000", ((EditText) activity.findViewById(R.id.editTextFastest)).getText().toString());

        type(activity, R.id.editTextInterval, "300000");
        activity.onSaveNewClick(null);
        assertEquals("ERROR: Interval ≥ App timeout. Default intervals restored", snackText(activity));
        // An interval as large as the app timeout is refused in the same way and reset to 10000.
        assertEquals("10000", ((EditText) activity.findViewById(R.id.editTextInterval)).getText().toString());

        type(activity, R.id.editTextInterval, "");
        activity.onSaveNewClick(null);
        assertEquals("ERROR: Incorrect interval", snackText(activity));

        type(activity, R.id.editTextInterval, "8000");
        type(activity, R.id.editTextFastest, "2000");
        activity.onSaveNewClick(null);
        // 40000, 8000 and 2000 pass every check, so wait, interval and fastest interval are all
        // stored.
        assertEquals("SUCCESS. New params is saved", snackText(activity));
        assertEquals(40000, prefs.getInt("adv_wait", 0));
        assertEquals(8000, prefs.getInt("adv_lctn_int", 0));
        assertEquals(2000, prefs.getInt("adv_lctn_fast", 0));

        // The defaults button writes the defaults to the preferences and to the fields, so saving
        // straight after keeps 300.
        activity.onUseDefClick(null);
        assertEquals(300, prefs.getInt("adv_speed_filter", 0));
        assertEquals(50000, prefs.getInt("adv_wait", 0));
        assertEquals(10000, prefs.getInt("adv_lctn_int", 0));
        assertEquals("1000", ((EditText) activity.findViewById(R.id.editTextFastest)).getText().toString());
        activity.onSaveNewClick(null);
        assertEquals("300", ((EditText) activity.findViewById(R.id.editTextSpeedLim)).getText().toString());
        assertEquals(300, prefs.getInt("adv_speed_filter", 0));
    }

    @Test
    public void advancedMenuTogglesTheLogAndSetsTheTimeout() {
        AdvancedActivity activity = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        assertTrue(snackText(activity).endsWith("Be careful!"));
        snackAction(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Writing the log is on by default, and one selection turns it off.
        assertTrue(menu.findItem(R.id.action_wr_log).isChecked());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_wr_log));
        assertFalse(prefs.getBoolean("adv_wr_log", true));

        activity.onOptionsItemSelected(menu.findItem(R.id.action_timeout));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is checked at first. Picking position 0 stores 1 in "intervalInMinutes".
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        dialog.getListView().performItemClick(null, 0, 0);
        assertEquals(1, prefs.getInt("intervalInMinutes", 0));

        activity.onOptionsItemSelected(menu.findItem(R.id.action_bat_opt));
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:app.talvevio", battery.getDataString());

        activity.onOptionsItemSelected(menu.findItem(R.id.action_log));
        Intent log = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://ru.kidcontrol.gpstracker.fileProvider/log/kc_log.txt", log.getDataString());
        // The log is shared through a content URI from a file provider, with read permission as
        // the only flag.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, log.getFlags());

        activity.onOptionsItemSelected(menu.findItem(R.id.action_billing));
        Intent billing = shadowOf(activity).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
        assertTrue(billing.getBooleanExtra(AdvancedActivity.FROM_ADVANCED_ACTIVITY, false));
    }

    @Test
    public void wakeUpHighlightsTheNameAndDisableReturnsToMain() {
        // The shadow MediaPlayer needs media info to prepare a source; this provider gives every
        // source a 1000 ms length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        WakeUpActivity activity = Robolectric.buildActivity(WakeUpActivity.class,
                new Intent().putExtra("extraName", "Anna")).setup().get();
        MediaPlayer tone = ReflectionHelpers.getField(activity, "mMediaPlayer");
        // The tone plays with alarm usage, read from the player's private fields.
        assertEquals(AudioAttributes.USAGE_ALARM, ((AudioAttributes) ReflectionHelpers.getField(tone, "mAttributes")).getUsage());
        TextView text = activity.findViewById(R.id.fragment_main_text);
        assertEquals("Anna is calling you", text.getText().toString());
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan span = spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0];
        assertEquals(0, spanned.getSpanStart(span));
        // The clickable span covers exactly the four characters of the name passed in the intent.
        assertEquals(4, spanned.getSpanEnd(span));

        activity.findViewById(R.id.buttonDisable).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Disabling starts MainActivity as a new, cleared task and finishes this screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginGetsItsServerFromTheFirstRequestAddress() throws Exception {
        // With the permission granted, the server lookup starts as soon as the screen is set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        try (TestServer server = new TestServer(80)) {
            server.body = "http://s7.tracker-service.example\n";
            Robolectric.buildActivity(LoginRegActivity.class).setup();
            // The reply's trailing newline is dropped before the address is stored in "srvr".
            TestServer.await(() -> prefs.getString("srvr", "").equals("http://s7.tracker-service.example"));
            TestServer.Request request = server.requests.take();
            assertEquals("/getserver", request.path());
            assertEquals("kc_android", request.userAgent());
        }
    }

    @Test
    public void loginTakesTheRationaleAndDeniedPaths() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        LoginRegActivity activity = Robolectric.buildActivity(LoginRegActivity.class).setup().get();
        assertEquals("The app needs the phone state to find its server", snackText(activity));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        snackAction(activity);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("The app needs the phone state to find its server", snackText(activity));
        assertEquals("", prefs.getString("srvr", ""));
    }

    @Test
    public void premiumShowsBlankPricesAndTheStoreRefusesThePurchase() {
        ActivityController<PremiumActivity> controller = Robolectric.buildActivity(PremiumActivity.class).setup();
        PremiumActivity activity = controller.get();
        assertEquals("", ((TextView) activity.findViewById(R.id.monthlySubPrice)).getText().toString());
        activity.findViewById(R.id.monthlySubscription).performClick();
        // Prices stay blank and the store refuses the purchase, so "accStatInfo" keeps its default
        // and the result is RESULT_CANCELED.
        assertEquals("The purchase was not completed", snackText(activity));
        assertEquals("0:null:null", prefs.getString("accStatInfo", "0:null:null"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void recordedPurchaseShowsTheCongratulationAndReturnsOk() {
        // A purchase recorded in BillingStore before the screen starts is what lets the annual
        // click succeed.
        BillingStore.recordPurchase("product.annual.kc");
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        activity.findViewById(R.id.annualSubscription).performClick();
        assertEquals("2:null:null", prefs.getString("accStatInfo", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        TextView back = activity.findViewById(R.id.textBack2Map);
        assertEquals("Back to the app", back.getText().toString());
        // After the purchase the layout changes: the subscription button is gone, and the back
        // link returns to MainActivity.
        assertNull(activity.findViewById(R.id.annualSubscription));
        back.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

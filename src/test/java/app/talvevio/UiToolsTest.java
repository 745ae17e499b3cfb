/*
 * Calls the UI helpers and tool classes as screens and services would, with an AboutActivity built
 * in setUp as the host for dialogs, snackbars and started intents. Results are read through
 * Robolectric shadows: the latest toast and dialog, recorded drawable ids, started intents, and
 * shadowed telephony and power services. The FiveStarsDialog tests rely on the "numOfAccess" and
 * "dnt_show_star" preferences plus a separate "app.talvevio" shared-preferences file. Robolectric
 * gives each test a fresh application, so those values do not carry over between tests. Dialog
 * button clicks are followed by idle() so the work they post runs.
 */
package app.talvevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.talvevio.add.DbWatchUsers;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.BatteryOpt;
import app.talvevio.tools.ColorUtils;
import app.talvevio.tools.DynamicLinksTools;
import app.talvevio.tools.GsmState;
import app.talvevio.tools.MyTestUtils;
import app.talvevio.tools.NotificationID;
import app.talvevio.tools.TextInputValidator;
import app.talvevio.tools.TimestampTools;
import app.talvevio.tools.security.CryptUtils;
import app.talvevio.ui.MDToast;
import app.talvevio.ui.MyBottomDialogs;
import app.talvevio.ui.MySnackbar;
import app.talvevio.ui.ratedialog.FiveStarsDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The UI helpers and the tools, as the screens and services call them.
 */
@RunWith(RobolectricTestRunner.class)
public class UiToolsTest {
    private Application app;
    private Activity activity;
    private ImportTrayPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new ImportTrayPreferences(app);
        // Only a host activity: the tests attach views to it and read the intents it starts.
        activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private static void idle() {
        // Runs what is queued on the main looper, such as a dismiss or a follow-up dialog posted
        // by a button.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void toastTypesPickTheirIconAndBackground() {
        // Each row holds a type, its icon and its background. The unknown type 42 falls back to
        // the info icon and background.
        int[][] expected = {
                {MDToast.TYPE_INFO, R.drawable.ic_info_white_18dp, R.drawable.custom_toast_info_background},
                {MDToast.TYPE_SUCCESS, R.drawable.ic_check_circle_white_18dp, R.drawable.custom_toast_success_background},
                {MDToast.TYPE_WARNING, R.drawable.ic_warning_white_18dp, R.drawable.custom_toast_warn_background},
                {MDToast.TYPE_ERROR, R.drawable.ic_error_white_18dp, R.drawable.custom_toast_error_background},
                {42, R.drawable.ic_info_white_18dp, R.drawable.custom_toast_info_background},
        };
        for (int[] type : expected) {
            // The test never calls show(); getLatestToast only returns shown toasts, so makeText
            // shows the toast itself.
            MDToast.makeText(app, "text " + type[0], MDToast.LENGTH_LONG, type[0]);
            Toast toast = ShadowToast.getLatestToast();
            assertEquals(Toast.LENGTH_LONG, toast.getDuration());
            View view = toast.getView();
            assertEquals("text " + type[0], ((TextView) view.findViewById(R.id.text)).getText().toString());
            assertEquals(type[1], shadowOf(((ImageView) view.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
            assertEquals(type[2], shadowOf(view.findViewById(R.id.custom_toast_container).getBackground()).getCreatedFromResId());
        }
    }

    private int background(Snackbar snackbar) {
        // Assumes the snackbar background is a ColorDrawable, which holds even for the transparent
        // factory.
        return ((ColorDrawable) snackbar.getView().getBackground()).getColor();
    }

    private int color(int res) {
        // Resolves a colour resource to its ARGB value so it compares with what the views report.
        return ContextCompat.getColor(app, res);
    }

    private TextView textOf(Snackbar snackbar) {
        return snackbar.getView().findViewById(R.id.snackbar_text);
    }

    @Test
    public void snackbarFactoriesColourAndTimeTheirSnackbars() {
        View root = activity.findViewById(android.R.id.content);
        AtomicInteger clicks = new AtomicInteger();
        Snackbar red = MySnackbar.getRedActionSnack(app, root, "Red", "Fix", v -> clicks.incrementAndGet());
        assertEquals(color(R.color.accent_red), background(red));
        assertEquals(Snackbar.LENGTH_INDEFINITE, red.getDuration());
        assertEquals(2, textOf(red).getMaxLines());
        red.getView().findViewById(R.id.snackbar_action).performClick();
        // The action listener runs once per click; the red snackbar also stays until dismissed and
        // wraps its text to two lines.
        assertEquals(1, clicks.get());

        Snackbar info = MySnackbar.getInfoActionSnack(app, root, Snackbar.LENGTH_LONG, "Info", "Go", null);
        assertEquals(color(R.color.prpl), background(info));
        // The action shows "OK" although "Go" was passed, so this factory sets its own label.
        assertEquals("OK", ((Button) info.getView().findViewById(R.id.snackbar_action)).getText().toString());

        Snackbar clear = MySnackbar.getTransparentActionSnack(app, root, "Clear", "Go", R.color.kc_green, null);
        assertEquals(Color.TRANSPARENT, background(clear));
        // For the transparent factory the colour argument is applied to the text, not the
        // background.
        assertEquals(color(R.color.kc_green), textOf(clear).getCurrentTextColor());

        Snackbar shortOne = MySnackbar.getShortColorSnack(app, root, "Short", R.color.accent_amber);
        assertEquals(color(R.color.accent_amber), background(shortOne));

        Snackbar waiting = MySnackbar.getIndefiniteSnack(app, root, "Wait", R.color.kc_green3);
        assertEquals(color(R.color.kc_green3), background(waiting));
        assertEquals(Snackbar.LENGTH_INDEFINITE, waiting.getDuration());

        assertEquals(R.color.accent_red, MySnackbar.getSnackBackColor(1));
        assertEquals(R.color.accent_amber, MySnackbar.getSnackBackColor(2));
        assertEquals(R.color.accent_green, MySnackbar.getSnackBackColor(3));
        // Codes 1, 2 and 3 map to red, amber and green, and 0 falls through to accent2.
        assertEquals(R.color.accent2, MySnackbar.getSnackBackColor(0));
    }

    @Test
    public void bottomSheetsButtonsDoTheirWork() {
        AtomicInteger agreed = new AtomicInteger();
        BottomSheetDialog consent = MyBottomDialogs.getNewUserConsentDialog(activity, false, v -> agreed.incrementAndGet());
        consent.show();
        assertEquals("I agree", ((Button) consent.findViewById(R.id.button_ok)).getText().toString());
        assertEquals("Invite a child", ((TextView) consent.findViewById(R.id.policy_title_textview)).getText().toString());
        consent.findViewById(R.id.button_cancel).performClick();
        // Cancel does not call the agree listener; only the OK button does, and it also dismisses
        // the sheet.
        assertEquals(0, agreed.get());
        consent.show();
        consent.findViewById(R.id.button_ok).performClick();
        assertEquals(1, agreed.get());
        assertFalse(consent.isShowing());

        AtomicInteger tries = new AtomicInteger();
        AtomicInteger leaves = new AtomicInteger();
        BottomSheetDialog watchId = MyBottomDialogs.getWatchIdErrorDialog(activity, v -> tries.incrementAndGet(), v -> leaves.incrementAndGet());
        watchId.show();
        watchId.findViewById(R.id.button_ok).performClick();
        watchId.findViewById(R.id.button_cancel).performClick();
        assertEquals(1, tries.get());
        assertEquals(1, leaves.get());
        // Both buttons call their listeners, but neither dismisses the watch-id sheet.
        assertTrue(watchId.isShowing());

        BottomSheetDialog unsubscribe = MyBottomDialogs.getHowToUnsubscribeDialog(activity);
        unsubscribe.show();
        unsubscribe.findViewById(R.id.button_ok).performClick();
        assertFalse(unsubscribe.isShowing());

        BottomSheetDialog privacy = MyBottomDialogs.getPrivacyPolicyDialog(activity);
        privacy.show();
        Spanned title = (Spanned) ((TextView) privacy.findViewById(R.id.policy_title_textview)).getText();
        assertEquals("I have read and agree to the  Privacy Policy", title.toString());
        ClickableSpan link = title.getSpans(0, title.length(), ClickableSpan.class)[0];
        // The title text before the link is 30 characters long, ending in two spaces, so the
        // clickable span starts at index 30, where "Privacy Policy" begins.
        assertEquals(30, title.getSpanStart(link));
        link.onClick(null);
        assertEquals("https://vendor.example/privacy-policy", shadowOf(activity).getNextStartedActivity().getDataString());
        // Following the link records no consent; only the OK button writes policyConsent.
        assertFalse(prefs.getBoolean("policyConsent", false));
        privacy.findViewById(R.id.button_ok).performClick();
        assertTrue(prefs.getBoolean("policyConsent", false));
        assertFalse(privacy.isShowing());
    }

    private AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void starsDialogShowsForTheFirstTimesOnlyAndNotNowResets() {
        FiveStarsDialog dialog = new FiveStarsDialog(activity, "support@mail.example");
        // Each showAfter call adds one to numOfAccess. With a bound of 2 the first call shows
        // nothing, and the second shows the dialog.
        dialog.showAfter(2);
        dialog.showAfter(2);
        AlertDialog second = latest();
        dialog.showAfter(2);
        // The third call, count 3, shows no new dialog, so the latest is still the one from the
        // second call.
        assertSame(second, latest());
        assertEquals(3, prefs.getInt("numOfAccess", 0));
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button resets the count to 0, after which the next call shows a new dialog.
        assertEquals(0, prefs.getInt("numOfAccess", -1));
        dialog.showAfter(2);
        assertNotSame(second, latest());
    }

    @Test
    public void lowStarsSendAnEmailAndNeverStopsThePrompt() {
        // A bound of -1 shows the dialog on the first call.
        new FiveStarsDialog(activity, "support@mail.example").showAfter(-1);
        AlertDialog stars = latest();
        ((RatingBar) stars.findViewById(R.id.ratingBar)).setRating(3);
        stars.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog feedback = latest();
        ((EditText) feedback.findViewById(R.id.mssg_text_dialog)).setText("Too many ads");
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The started intent wraps the email intent in EXTRA_INTENT, as a chooser does, so the
        // email is read from that extra.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertArrayEquals(new String[]{"support@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(", Rating (3)"));
        assertEquals("Too many ads", email.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(prefs.getBoolean("dnt_show_star", false));
        // Sending feedback sets both dnt_show_star and "disabled" in the separate file; afterwards
        // no new dialog appears even with a fresh FiveStarsDialog.
        assertTrue(app.getSharedPreferences("app.talvevio", Context.MODE_PRIVATE).getBoolean("disabled", false));
        new FiveStarsDialog(activity, "support@mail.example").showAfter(10);
        assertSame(feedback, latest());

        prefs.put("dnt_show_star", false);
        // Both stores are cleared so the never-button case below starts with the prompt allowed.
        app.getSharedPreferences("app.talvevio", Context.MODE_PRIVATE).edit().clear().commit();
        new FiveStarsDialog(activity, "support@mail.example").showNeverButton(true).showAfter(-1);
        AlertDialog never = latest();
        // The neutral button only exists because showNeverButton(true) was set; it stores
        // dnt_show_star just as feedback does.
        never.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(prefs.getBoolean("dnt_show_star", false));
        new FiveStarsDialog(activity, "support@mail.example").showAfter(10);
        assertSame(never, latest());
    }

    @Test
    public void forceModeReviewsAtTheBoundAndFiveStarsOpenTheStore() {
        AtomicInteger reviewed = new AtomicInteger();
        new FiveStarsDialog(activity, "s@mail.example").setForceMode(true).setUpperBound(4)
                .setReviewListener(reviewed::set).showAfter(-1);
        ((RatingBar) latest().findViewById(R.id.ratingBar)).setRating(3);
        // In force mode, a rating below the upper bound of 4 does not reach the review listener.
        assertEquals(0, reviewed.get());
        ((RatingBar) latest().findViewById(R.id.ratingBar)).setRating(4);
        // Reaching the bound calls the listener with the rating as soon as it is set, with no
        // button pressed.
        assertEquals(4, reviewed.get());

        new FiveStarsDialog(activity, "s@mail.example").showAfter(-1);
        ((RatingBar) latest().findViewById(R.id.ratingBar)).setRating(5);
        // Outside force mode five stars open the store only after the positive button is pressed.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=app.talvevio", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void gsmStateParsesTheServingCellAndOperator() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4660, 255);
        shadowOf(telephony).setCellLocation(cell);
        shadowOf(telephony).setNetworkOperator("123045");
        GsmState state = new GsmState(app);
        state.loadData();
        // The LAC and CID are reported in hex: 4660 becomes "1234" and 255 becomes "ff".
        assertEquals("1234", state.getLac());
        assertEquals("ff", state.getCid());
        assertEquals("123", state.getMcc());
        // The operator string is split after three characters: "123" is the MCC, and "045" becomes
        // "45", so the MNC is parsed as a number.
        assertEquals("45", state.getMnc());
        assertTrue(state.getTime() > 0);

        shadowOf(telephony).setNetworkOperator("12a45");
        // A non-digit in the operator makes the number parsing throw, and loadData passes the
        // exception on.
        assertThrows(NumberFormatException.class, state::loadData);
        shadowOf(telephony).setNetworkOperator("");
        // The time is zeroed first so the check below can show that an empty operator leaves it
        // unchanged.
        state.setTime(0);
        state.loadData();
        assertEquals(0, state.getTime());
    }

    @Test
    public void validatorsAndHiddenStringToolsWorkAsGiven() {
        assertTrue(TextInputValidator.isEmpty(""));
        assertTrue(TextInputValidator.hasSpaces("a b"));
        assertFalse(TextInputValidator.hasSpaces("ab"));
        assertTrue(TextInputValidator.isValidEmail("anna@mail.example"));
        assertFalse(TextInputValidator.isValidEmail("anna@"));
        assertFalse(TextInputValidator.isValidEmail(""));
        // The list of bad domains holds the code's hidden empty strings, which every address ends with.
        assertFalse(TextInputValidator.isCorrectEmail("anna@mail.example"));

        // The date pattern is one of those hidden strings: an empty pattern formats to "".
        assertEquals("", TimestampTools.toString(1535944535576L));
        assertThrows(NoSuchAlgorithmException.class, () -> CryptUtils.SHA256("data"));
        assertEquals("", CryptUtils.getRandomString(0));
        assertThrows(IllegalArgumentException.class, () -> CryptUtils.getRandomString(4));
        assertNull(CryptUtils.genDevPayload(app));

        int first = NotificationID.getID();
        // Each call returns the previous id plus one.
        assertEquals(first + 1, NotificationID.getID());
    }

    @Test
    public void logFilesAppendTheirLines() throws Exception {
        // false writes the text after a single space; true adds a timestamp prefix first. Both
        // calls append to the same kc_log.txt.
        MyTestUtils.saveLogDataInFile(false, "first");
        MyTestUtils.saveLogDataInFile(true, "second");
        MyTestUtils.saveSmsLogInFile(false, "#getl");
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/ru.kidcontrol.gpstracker");
        List<String> log = Files.readAllLines(new File(dir, "kc_log.txt").toPath());
        assertEquals(" first", log.get(0));
        // The prefix is a capital letter and two lowercase letters, two digits, a comma, six
        // digits and a colon.
        assertTrue(log.get(1).matches("[A-Z][a-z]{2}\\d{2},\\d{6}: second"));
        // The SMS log goes to its own file in the same directory, in the same format.
        assertEquals(List.of(" #getl"), Files.readAllLines(new File(dir, "sms_log.txt").toPath()));
    }

    @Test
    public void batteryColoursInviteAndWatchUsersTools() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // isEnabled is true while the app is not exempt from battery optimisation and turns false
        // once the power service reports it exempt.
        assertTrue(BatteryOpt.isEnabled(app));
        shadowOf(power).setIgnoringBatteryOptimizations("app.talvevio", true);
        assertFalse(BatteryOpt.isEnabled(app));
        BatteryOpt.setDontOptimize(activity);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The request names the app's own package as a package: URI.
        assertEquals("package:app.talvevio", request.getDataString());

        assertEquals(R.color.kc_darkgreen, ColorUtils.getOuterCircleColor());
        assertEquals(R.color.kc_green, ColorUtils.getTargetCircleColor());
        // The theme colours are read from the activity's theme and match the colour resources.
        assertEquals(color(R.color.colorAccent), ColorUtils.getThemeAccentColor(activity));
        assertEquals(color(R.color.colorPrimary), ColorUtils.getThemePrimaryColor(activity));
        assertEquals(color(R.color.colorPrimaryDark), ColorUtils.getThemePrimaryDarkColor(activity));

        Intent invite = DynamicLinksTools.getInviteIntent(app);
        // The invite intent carries its message and title as app-invite extras under these keys.
        assertEquals("Join my family on the map", invite.getStringExtra("com.google.android.gms.appinvite.MESSAGE"));
        assertEquals("Talvevio", invite.getStringExtra("com.google.android.gms.appinvite.TITLE"));

        SQLiteDatabase db = new DbWatchUsers(app).getWritableDatabase();
        // Opening the helper's writable database creates the watch_users table with name, watch
        // and phone columns, so the insert and query work on first use.
        db.execSQL("INSERT INTO watch_users(name, watch, phone) VALUES (?, ?, ?)", new Object[]{"Tom", "wk1", "+1"});
        try (Cursor cursor = db.rawQuery("SELECT name FROM watch_users WHERE watch = ?", new String[]{"wk1"})) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Tom", cursor.getString(0));
        }
    }
}

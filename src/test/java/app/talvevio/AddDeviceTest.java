/*
 * Runs the add-device screens and the first watch setup under Robolectric as a user would: clicks
 * on views and the floating button, each followed by idling the paused main looper so fragment
 * transactions, broadcasts and posted work take effect. Every test starts from an
 * AddDeviceActivity built in setUp with a stored email and the telephony feature on. Server
 * answers come from a TestServer, SMS sends are read from the shadow SmsManager, and SMS results
 * are fed back as ordered broadcasts, so each step of the flow can be checked in order.
 */
package app.talvevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.talvevio.add.AddDeviceActivity;
import app.talvevio.add.AlreadyHaveOrBuyWatchFragment;
import app.talvevio.add.CheckNumberFragment;
import app.talvevio.add.InviteCodeFragment;
import app.talvevio.add.PrepareWatchFragment;
import app.talvevio.add.WaitingTimerFragment;
import app.talvevio.add.WatchIdFragment;
import app.talvevio.add.WatchIdScannerFragment;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.watchsetup.FirstSetupActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.Result;
import com.hbb20.CountryCodePicker;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Adding a parent, a child or a watch, and the watch's first setup, as a user runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    private ImportTrayPreferences prefs;
    private AddDeviceActivity activity;

    @Before
    public void setUp() {
        // The email goes in before the activity is built; the invite query and the registration
        // body both carry it later.
        prefs = new ImportTrayPreferences(RuntimeEnvironment.getApplication());
        prefs.put("email", "parent@mail.example");
        // Set before the activity is built so the screens see a device with telephony.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        activity = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        // Starts with no recorded SMS, so tests that wait for a non-null last message see only
        // their own send.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    @After
    public void tearDown() {
        // Locale.setDefault is process wide and one test switches to Russian, so every test ends
        // back on US.
        Locale.setDefault(Locale.US);
    }

    private static void idle() {
        // Runs every task already posted to the main looper; fragment commits, broadcast
        // deliveries and posted UI work only happen here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment visible() {
        // Idles first so a pending replace has finished before the visible fragment is read.
        idle();
        return activity.getVisibleFragment();
    }

    private void fab() {
        activity.findViewById(R.id.actionFab).performClick();
        // Idles after the click so whatever the button started has settled before the next
        // assertion.
        idle();
    }

    private String snack() {
        // May be null when no snackbar shows, which is why the waits wrap it in String.valueOf.
        return ScreensTest.snackText(activity);
    }

    private static String decrypt(String body) {
        // Undoes the registration body's encoding: Base64 without line wraps, then XOR with the
        // UTF-8 bytes of a fixed eight-byte key repeated by index, so byte 9 uses key byte 1. XOR
        // is its own inverse, so this loop turns the encoded bytes back into the JSON text.
        byte[] bytes = Base64.decode(body, Base64.NO_WRAP);
        byte[] key = "talvevio".getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) bytes[i] ^= key[i % key.length];
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void inviteGetsTheCodeFromTheServerAndSharesIt() throws Exception {
        try (TestServer server = new TestServer()) {
            // The server URL is stored after the activity exists, so the invite request picks it
            // up when it is made.
            prefs.put("srvr", server.url());
            server.body = "{\"status\":1,\"code\":\"123456\"}";
            visible().getView().findViewById(R.id.addChild).performClick();
            // Idles a full second rather than once so delayed work from the click has run before
            // the button's visibility is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.actionFab).getVisibility());
            fab();
            assertTrue(visible() instanceof InviteCodeFragment);
            TextView code = activity.findViewById(R.id.code_textview);
            // The answer arrives asynchronously, so the test polls until the code 123456 shows
            // grouped as 123-456.
            TestServer.await(() -> "123-456".contentEquals(code.getText()));
            // take blocks until the server has recorded the call.
            TestServer.Request request = server.requests.take();
            assertEquals("/invite", request.path());
            // The @ in the email is percent-encoded in the query; parent=false follows from having
            // chosen addChild.
            assertTrue(request.query().contains("email=parent%40mail.example"));
            assertTrue(request.query().contains("parent=false"));

            activity.findViewById(R.id.sendCodeText).performClick();
            // The share goes through a chooser, so the real share intent is read from its
            // EXTRA_INTENT.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("and enter the invite code 123-456"));
        }
    }

    @Test
    public void inviteErrorAnswersShowTheRedSnackbar() throws Exception {
        try (TestServer server = new TestServer()) {
            prefs.put("srvr", server.url());
            server.body = "{\"status\":0}";
            // Opens the invite step directly. A status of 0 gives an error snackbar ending with
            // the status line, and no code is shown.
            activity.showInviteCodeFragment(true);
            TestServer.await(() -> String.valueOf(snack()).endsWith("Invite sending error\nstatus = 0"));
            assertEquals("", ((TextView) activity.findViewById(R.id.code_textview)).getText().toString());
        }
    }

    private void openAddWatch() {
        // Goes from the first screen through the prepare step to the step holding the name and
        // phone fields.
        visible().getView().findViewById(R.id.addWatch).performClick();
        assertTrue(visible() instanceof PrepareWatchFragment);
        fab();
    }

    @Test
    public void watchNameAndPhoneAreCheckedBeforeTheNumberCheck() {
        openAddWatch();
        ((EditText) activity.findViewById(R.id.txtWatchPhone)).setText("12");
        // An empty name with a two-digit phone marks both fields, and the snackbar names the
        // phone.
        fab();
        assertEquals("Incorrect phone number", snack());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorPhone).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorName).getVisibility());

        ((EditText) activity.findViewById(R.id.txtWatchPhone)).setText("2025550123");
        // A valid phone is not enough while the name is still empty.
        fab();
        assertFalse(visible() instanceof CheckNumberFragment);

        ((EditText) activity.findViewById(R.id.txtWatchName)).setText(" Tom ");
        // The expected number comes from the picker itself, so the test does not depend on its
        // default country. The padded name must arrive trimmed.
        String full = ((CountryCodePicker) activity.findViewById(R.id.ccp)).getFullNumberWithPlus();
        fab();
        Fragment check = visible();
        assertTrue(check instanceof CheckNumberFragment);
        assertEquals("Tom", check.getArguments().getString("watchName"));
        assertEquals(full, check.getArguments().getString("watchPhone"));
        assertTrue(full.startsWith("+") && full.endsWith("2025550123"));
    }

    private void showCheckNumber() {
        // Opens the number check step directly and ticks its confirmation box before any button
        // press.
        activity.showCheckNumberFragment("Tom", "+12025550123");
        idle();
        ((AppCompatCheckBox) activity.findViewById(R.id.checkBoxConfirm)).setChecked(true);
    }

    private static long receivers(String action) {
        // Counts receivers whose filter has the action; the tests use it to prove a receiver is
        // neither left behind nor registered twice.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getIntentFilter().hasAction(action)).count();
    }

    private static void smsSent(int resultCode) {
        // Plays the system's SMS_SENT result: an ordered broadcast whose initial result code the
        // activity's receiver reads as the outcome of the send.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, resultCode, null, null);
        idle();
    }

    @Test
    public void watchIsRegisteredAndTheSetupSmsIsSent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        try (TestServer server = TestServer.https()) {
            server.body = "{\"status\":1,\"port\":5001,\"apikey\":\"k1\"}";
            showCheckNumber();
            fab();
            // The SMS goes out only after the server answers, so waiting for it also waits for the
            // request.
            TestServer.await(() -> sms.getLastSentTextMessageParams() != null);
            TestServer.Request request = server.requests.take();
            assertEquals("/user/adddevice2", request.path());
            // decrypt turns the body into JSON carrying the name, the full phone, the stored email
            // and the stored appID as imei.
            JSONObject body = new JSONObject(decrypt(request.body()));
            assertEquals("Tom", body.getString("name"));
            assertEquals("+12025550123", body.getString("phone"));
            assertEquals("parent@mail.example", body.getString("email"));
            assertEquals(prefs.getString("appID", ""), body.getString("imei"));

            assertEquals("+12025550123", sms.getLastSentTextMessageParams().getDestinationAddress());
            // The first SMS uses the port from the answer. A second one, with a different
            // password, follows only once the first is reported sent.
            assertEquals("pw,123456,ip,203.0.113.41,5001#", sms.getLastSentTextMessageParams().getText());
            smsSent(Activity.RESULT_OK);
            assertEquals("pw,523681,ip,203.0.113.41,5001#", sms.getLastSentTextMessageParams().getText());
            smsSent(Activity.RESULT_OK);
            // Only after the second send is reported does the waiting timer show. The back stack
            // is emptied then, so back cannot return to the number check.
            assertTrue(visible() instanceof WaitingTimerFragment);
            assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        }
    }

    @Test
    public void aChangedPasswordSendsOneSmsAndAFailedSendIsReported() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        try (TestServer server = TestServer.https()) {
            server.body = "{\"status\":1,\"port\":5001,\"apikey\":\"k1\"}";
            showCheckNumber();
            // Sets a new password through the dialog before pressing the button.
            activity.findViewById(R.id.change_watch_pass).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.dialogEditText)).setText("777000");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            fab();
            TestServer.await(() -> sms.getLastSentTextMessageParams() != null);
            // With a changed password, a single SMS carries it instead of two.
            assertEquals("pw,777000,ip,203.0.113.41,5001#", sms.getLastSentTextMessageParams().getText());
            // Clearing before the failure report proves the failure sends nothing more; the
            // snackbar ends with the reason.
            sms.clearLastSentTextMessageParams();
            smsSent(SmsManager.RESULT_ERROR_RADIO_OFF);
            assertNull(sms.getLastSentTextMessageParams());
            assertTrue(snack().endsWith("Radio off"));
        }
    }

    @Test
    public void sendSmsTakenAwayDuringTheRequestLeavesNoReceiver() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        try (TestServer server = TestServer.https()) {
            server.body = "{\"status\":1,\"port\":5001,\"apikey\":\"k1\"}";
            showCheckNumber();
            // Clicks without idling and revokes the permission while the request is in flight. The
            // activity checks again before sending, reports the missing permission, and must leave
            // no SMS_SENT receiver behind.
            activity.findViewById(R.id.actionFab).performClick();
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
            TestServer.await(() -> String.valueOf(snack()).endsWith("SEND_SMS permission is not granted"));
            assertEquals(0, receivers("SMS_SENT"));
        }
    }

    @Test
    public void registrationErrorAnswersShowTheRedSnackbar() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        try (TestServer server = TestServer.https()) {
            showCheckNumber();
            // Each row holds the HTTP status, the body and a piece of the expected snackbar. The
            // rows cover a status of 0, a port of -1, a missing port, a body that is not JSON, and
            // a server error whose text starts on a new line with the code.
            String[][] answers = {
                    {"200", "{\"status\":0}", "Registration error\nThe watch could not be added"},
                    {"200", "{\"status\":1,\"port\":-1,\"apikey\":\"k\"}", "Error incorrect PORT or APIKEY"},
                    {"200", "{\"status\":1}", "Error No value for port"},
                    {"200", "not json", "The watch could not be added"},
                    {"500", "{}", "\n500, "},
            };
            for (String[] answer : answers) {
                server.status = Integer.parseInt(answer[0]);
                server.body = answer[1];
                fab();
                TestServer.await(() -> !server.requests.isEmpty());
                // Clearing leaves the queue empty so the next round's wait sees only its own
                // request.
                server.requests.clear();
                // A short idle lets the main-thread handling of the answer run before the snackbar
                // is polled.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                TestServer.await(() -> String.valueOf(snack()).contains(answer[2]));
                // No failed answer may send an SMS.
                assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
            }
        }
    }

    @Test
    public void withoutSendSmsTheRationaleAndNeverAskPathsAreShown() {
        // With the rationale flag set, the first press shows an explanation snackbar and requests
        // nothing yet. Its action then requests the permission with code 0.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true);
        showCheckNumber();
        fab();
        assertEquals("The app sends an SMS to set up the watch", snack());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ScreensTest.snackAction(activity);
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A denial while the rationale flag is off is taken as never ask again. The snackbar
        // action then opens this app's details page in settings, started for a result.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, false);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.SEND_SMS},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:app.talvevio", settings.getDataString());
    }

    @Test
    public void watchAddedBroadcastShowsTheSuccessAndTheSetupLink() {
        activity.showWaitingTimerFragment();
        idle();
        // The waiting step reacts to the update broadcast with watchadded set: it shows the added
        // message, hides the countdown, and offers a setup link that passes the key and sid on to
        // FirstSetupActivity.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("kidcontrol.updatebroadcast")
                .putExtra("watchadded", true).putExtra("sid", "7").putExtra("oid", "9")
                .putExtra("watchKey", "wk1").putExtra("watchName", "Tom"));
        idle();
        assertEquals("The watch Tom is added", ((TextView) activity.findViewById(R.id.fragment_main_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.countDownText).getVisibility());
        activity.findViewById(R.id.textSetupWatch).performClick();
        Intent setup = shadowOf(activity).getNextStartedActivity();
        assertEquals(FirstSetupActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals("wk1", setup.getStringExtra("watchKey"));
        assertEquals("7", setup.getStringExtra("sid"));
    }

    @Test
    public void theWaitingTimerKeepsOneReceiverWhenTheScreenComesBack() {
        // Built separately so its lifecycle can be driven through the controller.
        ActivityController<AddDeviceActivity> controller = Robolectric.buildActivity(AddDeviceActivity.class).setup();
        controller.get().showWaitingTimerFragment();
        idle();
        // Going to the background and back must unregister and register again, leaving one
        // receiver for the update action.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(1, receivers("kidcontrol.updatebroadcast"));
    }

    @Test
    public void leavingTheWatchIdStepCancelsItsScanHint() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        WatchIdFragment typed = new WatchIdFragment();
        // Adding and at once removing the ID step, then idling a second, must leave qrHelpShowed
        // false: no hint is counted as shown after the step is gone.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContentLay, typed, "ID").commitNow();
        activity.getSupportFragmentManager().beginTransaction().remove(typed).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(prefs.getBoolean("qrHelpShowed", false));
    }

    @Test
    public void backRulesFollowTheBackStack() {
        FloatingActionButton fab = activity.findViewById(R.id.actionFab);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.showPrepareWatchFragment();
        idle();
        fab();
        // Both the prepare step and the step after it sit on the back stack.
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        idle();
        assertTrue(visible() instanceof PrepareWatchFragment);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // The second back leaves the first screen in view, with the button hidden and an empty
        // title.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, fab.getVisibility());
        assertEquals("", toolbar.getTitle().toString());
        // Back from the first screen starts MainActivity with back set to true.
        activity.onBackPressed();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("back", false));
    }

    @Test
    public void russianLocaleAsksWhetherAWatchIsAtHand() {
        // The Russian default locale inserts a step asking whether a watch is at hand. The button
        // stays hidden, the purchase link opens the shop page, and iHaveWatch continues to the
        // prepare step.
        Locale.setDefault(new Locale("ru"));
        visible().getView().findViewById(R.id.addWatch).performClick();
        assertTrue(visible() instanceof AlreadyHaveOrBuyWatchFragment);
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.actionFab).getVisibility());
        activity.findViewById(R.id.purchaseWatch).performClick();
        assertEquals("https://shop.example/watches/", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.iHaveWatch).performClick();
        assertTrue(visible() instanceof PrepareWatchFragment);
    }

    @Test
    public void watchIdMustHaveFifteenOrTenDigitsInBothFragments() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        WatchIdFragment typed = new WatchIdFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContentLay, typed, "ID").commitNow();
        ((EditText) activity.findViewById(R.id.txtWatchImei)).setText("12345678901");
        // Eleven digits fail the 15-or-10 rule and mark the field.
        typed.checkAndShowNextFragment();
        assertEquals("The watch ID has 15 or 10 digits", snack());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorImei).getVisibility());
        ((EditText) activity.findViewById(R.id.txtWatchImei)).setText("12345abcde");
        // Ten characters with letters also fail, so only digits count.
        typed.checkAndShowNextFragment();
        assertFalse(visible() instanceof CheckNumberFragment);
        ((EditText) activity.findViewById(R.id.txtWatchImei)).setText(" 0123456789 ");
        // Surrounding spaces are trimmed, so ten digits pass and the number check opens.
        typed.checkAndShowNextFragment();
        assertTrue(visible() instanceof CheckNumberFragment);

        // Back returns to the ID step, whose scan button opens the scanner with an empty stored
        // result.
        activity.onBackPressed();
        idle();
        typed.onQrScanClicked();
        WatchIdScannerFragment scanner = (WatchIdScannerFragment) visible();
        assertEquals("", activity.getCodeScanResult());
        // A 14-digit scan shows a dialog and keeps the scanner open. A 15-digit one is stored,
        // closes the scanner and fills the ID field.
        scanner.handleResult(new Result("12345678901234", null, null, null));
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(visible() instanceof WatchIdScannerFragment);
        scanner.handleResult(new Result("123456789012345", null, null, null));
        assertEquals("123456789012345", activity.getCodeScanResult());
        assertTrue(visible() instanceof WatchIdFragment);
        assertEquals("123456789012345", ((EditText) activity.findViewById(R.id.txtWatchImei)).getText().toString());
    }

    @Test
    public void firstSetupChecksTheSosNumbersAndPostsTheCommand() throws Exception {
        try (TestServer server = new TestServer()) {
            prefs.put("srvr", server.url());
            // Built with the key and name extras that the watch-added screen passes.
            FirstSetupActivity setup = Robolectric.buildActivity(FirstSetupActivity.class,
                    new Intent().putExtra("watchKey", "wk1").putExtra("watchName", "Tom")).setup().get();
            idle();
            // Pressing with no numbers, then with a two-digit first number, sends nothing; the
            // short number is marked.
            setup.findViewById(R.id.actionFab).performClick();
            ((EditText) setup.findViewById(R.id.editTextPhone0)).setText("12");
            setup.findViewById(R.id.actionFab).performClick();
            assertEquals(View.VISIBLE, setup.findViewById(R.id.errorPhone0).getVisibility());

            // Two presses make the third row visible. With the first row cleared, only the third
            // holds a number.
            setup.findViewById(R.id.addRemoveNumber).performClick();
            setup.findViewById(R.id.addRemoveNumber).performClick();
            assertEquals(View.VISIBLE, setup.findViewById(R.id.phoneLay2).getVisibility());
            ((EditText) setup.findViewById(R.id.editTextPhone0)).setText("");
            ((EditText) setup.findViewById(R.id.editTextPhone2)).setText("2025550123");
            String full = ((CountryCodePicker) setup.findViewById(R.id.ccp2)).getFullNumberWithPlus();
            setup.findViewById(R.id.actionFab).performClick();
            // Waits up to ten seconds for the one request; the queue then being empty proves the
            // earlier presses posted nothing.
            TestServer.Request request = server.requests.poll(10, java.util.concurrent.TimeUnit.SECONDS);
            assertNotNull(request);
            assertTrue(server.requests.isEmpty());
            assertEquals("/api/cmd", request.path());
            JSONObject command = new JSONObject(request.body());
            assertEquals("wk1", command.getString("key"));
            assertEquals("sos_numbers", command.getString("type"));
            assertEquals(900, command.getInt("timeout"));
            // params keys each filled row by its index, so the cleared first row is left out.
            assertEquals("{\"2\":\"" + full + "\"}", command.getJSONObject("params").toString());

            // After the post the field is cleared, and a second later the activity opens
            // MainActivity and finishes.
            TestServer.await(() -> ((EditText) setup.findViewById(R.id.editTextPhone2)).getText().length() == 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
            assertTrue(setup.isFinishing());
        }
    }
}

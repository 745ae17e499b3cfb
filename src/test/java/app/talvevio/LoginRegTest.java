/*
 * Drives LoginRegActivity against a local TestServer whose address is written to the "srvr"
 * preference, so every request the screen sends can be read back from the server's queue. Each
 * test fills the e-mail and password fields, clicks a button, then checks the request and the
 * stored preferences. The login test goes on to start MainActivity from the intent that login
 * leaves behind. The last test checks that an empty field is caught locally before any request
 * goes out.
 */
package app.talvevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import app.talvevio.prefs.ImportTrayPreferences;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Log in, register with an invite code, and the refused empty field, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRegTest {
    private ImportTrayPreferences prefs;

    @Before
    public void setUp() {
        // Made before any activity is built, so the "srvr" value each test writes is already there
        // when the screen reads it.
        prefs = new ImportTrayPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds and sets up the screen first, then fills both fields, so the typed values are in
     * place before any click.
     */
    private static LoginRegActivity open(Intent intent, String email, String password) {
        LoginRegActivity activity = Robolectric.buildActivity(LoginRegActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.editEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        return activity;
    }

    @Test
    public void loginStoresTheTokenAndOpensTheParentsWebApp() throws Exception {
        try (TestServer server = new TestServer()) {
            prefs.put("srvr", server.url());
            // Set to false here so that the true value checked after login can only have been
            // written by the login itself.
            prefs.put("isParent", false);
            LoginRegActivity activity = open(new Intent(), "parent@mail.example", "secret");
            // A reply with status 0 and no token is handled as a refused login: the screen shows a
            // snackbar and stays open.
            server.body = "{\"status\":0}";
            activity.findViewById(R.id.buttonLogin).performClick();
            TestServer.await(() -> "Wrong e-mail or password".equals(ScreensTest.snackText(activity)));
            // Clears the refused attempt so that take() below returns the second login request and
            // not the first.
            server.requests.clear();

            server.body = "{\"token\":\"tok9\"}";
            activity.findViewById(R.id.buttonLogin).performClick();
            TestServer.Request request = server.requests.take();
            assertEquals("POST", request.method());
            assertEquals("/login/", request.path());
            // Compared as sets because only the parameters are fixed, not their order; the '@' in
            // the address arrives URL-encoded as %40.
            assertEquals(Set.of("email=parent%40mail.example", "password=secret"), Set.of(request.body().split("&")));
            TestServer.await(activity::isFinishing);
            assertEquals("tok9", prefs.getString("token", ""));
            assertEquals("parent@mail.example", prefs.getString("email", ""));
            assertTrue(prefs.getBoolean("isLogin", false));
            assertTrue(prefs.getBoolean("isParent", false));
            // Login starts MainActivity before finishing. Building that intent shows the token
            // carried into the web app's login path as the last URL segment.
            Intent main = shadowOf(activity).getNextStartedActivity();
            MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
            assertEquals("https://go.tracker-service.example/user/loginandroid/tok9/",
                    shadowOf((WebView) mainActivity.findViewById(R.id.webView)).getLastLoadedUrl());
        }
    }

    @Test
    public void registrationWithAnInviteSendsTheCode() throws Exception {
        try (TestServer server = new TestServer()) {
            prefs.put("srvr", server.url());
            server.body = "{\"token\":\"tok5\"}";
            // The "use_invite" extra is what makes the invite-code field visible; without it, as
            // in the last test, the field is GONE.
            LoginRegActivity activity = open(new Intent().putExtra("use_invite", true), "child@mail.example", "pw");
            EditText invite = activity.findViewById(R.id.editInviteCode);
            assertEquals(View.VISIBLE, invite.getVisibility());
            invite.setText("123456");
            activity.findViewById(R.id.buttonRegister).performClick();
            TestServer.Request request = server.requests.take();
            assertEquals("/register2", request.path());
            // Registration with an invite goes to /register2 and adds the code as a third
            // parameter next to the e-mail and password.
            assertEquals(Set.of("email=child%40mail.example", "password=pw", "code=123456"), Set.of(request.body().split("&")));
            TestServer.await(() -> "tok5".equals(prefs.getString("token", "")));
        }
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnyRequestAndTheLinkOpensPasswordHelp() throws Exception {
        try (TestServer server = new TestServer()) {
            prefs.put("srvr", server.url());
            LoginRegActivity activity = open(new Intent(), "parent@mail.example", "");
            assertEquals(View.GONE, activity.findViewById(R.id.editInviteCode).getVisibility());
            activity.findViewById(R.id.buttonRegister).performClick();
            assertEquals("Fill in this field", ((EditText) activity.findViewById(R.id.editPassword)).getError().toString());
            // Gives any background request time to reach the server, so that the empty queue
            // really means nothing was sent.
            Thread.sleep(200);
            assertTrue(server.requests.isEmpty());

            activity.findViewById(R.id.textForgotPassword).performClick();
            // The forgot-password link opens an outside view intent to the web app's
            // forgotpassword page, not a screen inside the app.
            assertEquals("https://go.tracker-service.example/#/forgotpassword",
                    shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }
}

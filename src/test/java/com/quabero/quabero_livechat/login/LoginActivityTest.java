/*
 * Runs the login screen through its outcomes: empty fields, a successful sign-in, and each refusal
 * the stub server gives. After each press, the test starts the service the press requested and
 * then waits for the resulting dialog or sign-in. A successful sign-in must store the
 * stay-connected flag and the credentials in the QuabeRoFile preferences. When someone else is
 * already connected as the same account, confirming the dialog must tell the other device to
 * disconnect and then complete the sign-in. A separate test inflates every layout file in the
 * app's resources.
 */
package com.quabero.quabero_livechat.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.quabero.quabero_livechat.AppTestCase;
import com.quabero.quabero_livechat.MainActivity;
import com.quabero.quabero_livechat.QuabeRoService;
import com.quabero.quabero_livechat.R;
import com.quabero.quabero_livechat.StubChatServer;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTestCase {

    @Test
    public void loginWithEmptyFieldsAsksForEmailAndPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        pressLogin(login, "", "");
        // The press only asks for the service; starting it lets the check of the fields finish and
        // show its dialog.
        startRequestedService();
        waitUntil("the dialog", () -> latestDialog() != null);

        assertEquals(login.getString(R.string.login_activity_dialog_enter_email_password_message), dialogText(latestDialog()));
    }

    @Test
    public void everyLayoutOfTheAppInflates() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The FrameLayout only provides layout parameters, since attachToRoot is false and nothing
        // is added to it.
        FrameLayout parent = new FrameLayout(activity);
        // The relative path resolves against the working directory, so the test must run from the
        // module folder.
        File[] layouts = new File("src/main/res/layout").listFiles();
        // Requiring more than 20 files makes a wrong or nearly empty folder fail, instead of
        // passing after only a few checks.
        assertTrue(layouts.length > 20);
        for (File layout : layouts) {
            // A file named x.xml is looked up as the layout resource x.
            String name = layout.getName().replace(".xml", "");
            // The layout name is the assertion message, so a failure says which file did not
            // inflate.
            assertNotNull(name, activity.getLayoutInflater().inflate(
                    activity.getResources().getIdentifier(name, "layout", activity.getPackageName()), parent, false));
        }
    }

    @Test
    public void signInReachesTheMainScreenAndKeepsTheCredentials() {
        MainActivity main = signIn(ANNA, ANNA_PASSWORD).get();

        SharedPreferences prefs = main.getSharedPreferences("QuabeRoFile", Context.MODE_PRIVATE);
        // A successful sign-in stores the stay-connected flag together with the user name and
        // password it used.
        assertTrue(prefs.getBoolean("stayConnected", false));
        assertEquals(ANNA, prefs.getString("userName", ""));
        assertEquals(ANNA_PASSWORD, prefs.getString("userPass", ""));
        assertEquals(7, QuabeRoService.getInstance().getSiteId());
    }

    @Test
    public void refusalsShowTheirDialogsAndTakingOverDisconnectsTheOtherDevice() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // A wrong password should produce the login-failed dialog, with a positive button whose
        // text is not white.
        pressLogin(login, ANNA, "wrong");
        startRequestedService();
        waitUntil("wrong password dialog", () -> dialogTitled(login.getString(R.string.login_activity_dialog_login_fail_title)));
        assertNotEquals(Color.WHITE, latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());

        // This account gets the account-disabled dialog.
        pressLogin(login, "carl@shop.example", "carl-secret");
        startRequestedService();
        waitUntil("account disabled dialog", () -> dialogTitled(login.getString(R.string.login_activity_dialog_account_disabled_title)));

        // Another device is connected as ANNA first, so this sign-in finds someone already
        // connected.
        StubChatServer.WebClient otherDevice = otherDevice(ANNA, ANNA_PASSWORD);
        pressLogin(login, ANNA, ANNA_PASSWORD);
        startRequestedService();
        waitUntil("someone else is connected dialog", () -> dialogTitled(login.getString(R.string.login_activity_dialog_someone_else_is_connected_title)));
        // No screen may start while the dialog is still waiting for the user's choice.
        assertTrue(shadowOf(login).getNextStartedActivity() == null);

        // Confirming the take-over sends mustdisconnect to the other device and then signs this
        // app in.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the other device told to disconnect", () -> otherDevice.events.contains("mustdisconnect"));
        waitUntil("sign-in", () -> QuabeRoService.getInstance().getIsUserLoggedIn());
        // The sign-in is expected to have started MainActivity, which is then launched from the
        // queue of started activities.
        launchStarted(MainActivity.class);
    }
}

/*
 * Launches the app's login screen under Robolectric, signs in, and prints the visible text of each
 * screen it passes through. Credentials come from the system properties user and password, and
 * fall back to the ANNA test account. print runs the main looper's pending work first, then hands
 * the window's view tree to collect, which walks it depth first and appends one line per visible
 * text. The login, service start and main-screen launch must happen in that order, since each step
 * depends on the one before it.
 */
package com.quabero.quabero_livechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quabero.quabero_livechat.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app in its host, Robolectric, against the stub chat server, and prints what each
 * screen shows: README's start command runs it (it is not part of the test suite).
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() {
        // ACTION_MAIN plus the launcher category starts the login screen the same way a tap on the
        // home screen icon would.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), LoginActivity.class.getName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        print(login);
        // Running with -Duser=... and -Dpassword=... signs in to another account; without them the
        // ANNA defaults are used.
        pressLogin(login, System.getProperty("user", ANNA), System.getProperty("password", ANNA_PASSWORD));
        print(login);
        // The login press only asks for the service, so it is started here before the main screen
        // is looked for.
        startRequestedService();
        MainActivity main = launchStarted(MainActivity.class).get();
        // Printing waits for the visitors list because the main screen's content may not hold it
        // yet right after launch.
        waitUntil("the visitors list", () -> main.findViewById(R.id.visitors_list) != null);
        settle();
        print(main);
    }

    private static void print(Activity activity) {
        // Idling the main looper runs any posted UI updates first, so the printout matches what
        // the screen would show.
        shadowOf(activity.getMainLooper()).idle();
        StringBuilder screen = new StringBuilder();
        collect(activity.getWindow().getDecorView(), screen);
        System.out.println("[" + activity.getClass().getSimpleName() + "]" + screen);
    }

    private static void collect(View view, StringBuilder screen) {
        // Returning here also skips every child, since a hidden or gone parent hides its whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Going through the transformation method prints what is actually shown, so a password
            // field prints its masking characters rather than the typed password.
            CharSequence shown = text.getTransformationMethod() == null ? text.getText()
                    : text.getTransformationMethod().getTransformation(text.getText(), text);
            // An empty EditText prints its hint in parentheses instead: an empty field whose hint
            // is Email prints (Email).
            if (shown.length() == 0 && view instanceof EditText) {
                shown = "(" + text.getHint() + ")";
            }
            if (shown.length() > 0) {
                screen.append("\n  ").append(shown);
            }
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, so the lines appear in the same order as the
            // layout.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}

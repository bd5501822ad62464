package com.quabero.quabero_livechat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.quabero.quabero_livechat.login.LoginActivity;
import com.quabero.quabero_livechat.visitors_and_chats.TabFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app in Robolectric against a fresh stub chat server, doing the host's part as Android
 * does it: recorded service starts are created and started, recorded activity starts launched.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    public static final String ANNA = "anna@shop.example";
    public static final String ANNA_PASSWORD = "anna-secret";

    protected StubChatServer server;
    protected ServiceController<QuabeRoService> serviceController;

    /** Another data file for the stub, or null for its own. */
    protected File dataFile() throws Exception {
        return null;
    }

    @Before
    public void startServer() throws Exception {
        resetStatics();
        server = StubChatServer.start(dataFile());
    }

    @After
    public void stopServer() throws Exception {
        if (QuabeRoService.getInstance() != null) {
            QuabeRoService.getInstance().closeSocket();
        }
        server.stop();
        resetStatics();
    }

    /** Statics of the app outlive a Robolectric test; a new process would start without them. */
    private static void resetStatics() throws Exception {
        setStatic(QuabeRoService.class, "instance", null);
        for (String counter : new String[] {"paused", "resumed", "started", "stopped"}) {
            setStatic(AppLifecycleHandler.class, counter, 0);
        }
        setStatic(TabFragment.class, "tabLayout", null);
        setStatic(TabFragment.class, "viewPager", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while socket events come in. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets socket events that are already under way arrive. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 400;
        waitUntil("time to pass", () -> System.currentTimeMillis() > end);
    }

    /**
     * Creates and starts the service whose start the app asked for, as Android would: onCreate and
     * onStartCommand run back to back, before the main looper handles what onCreate posted.
     */
    protected QuabeRoService startRequestedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(QuabeRoService.class.getName(), intent.getComponent().getClassName());
        serviceController = Robolectric.buildService(QuabeRoService.class, intent);
        QuabeRoService service = serviceController.get();
        service.onCreate();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /** Launches the activity that the app started last, which must be of the given type. */
    protected <T extends Activity> ActivityController<T> launchStarted(Class<T> type) {
        waitUntil(type.getSimpleName() + " to be started", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Types the credentials on the login screen and presses Login. */
    protected static void pressLogin(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.input_email)).setText(user);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Signs in from the launcher screen and returns the main screen that follows. */
    protected ActivityController<MainActivity> signIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        pressLogin(login, user, password);
        startRequestedService();
        waitUntil("sign-in", () -> QuabeRoService.getInstance().getIsUserLoggedIn());
        return launchStarted(MainActivity.class);
    }

    protected static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Whether the dialog shown last has this title. */
    protected static boolean dialogTitled(String title) {
        return latestDialog() != null && title.equals(String.valueOf(shadowOf(latestDialog()).getTitle()));
    }

    protected static String dialogText(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}

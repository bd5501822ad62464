package com.quabero.quabero_livechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import com.quabero.quabero_livechat.chat_activity.ChatActivity;
import com.quabero.quabero_livechat.visitors_and_chats.VisitorsFragment;

import com.quabero.quabero_livechat.login.LoginActivity;
import com.quabero.quabero_livechat.visitors_and_chats.TabFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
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
    private final List<QuabeRoService> services = new ArrayList<>();
    protected ServiceController<QuabeRoService> serviceController;

    @Before
    public void startServer() throws Exception {
        resetStatics();
        server = StubChatServer.start(null);
    }

    @After
    public void stopServer() throws Exception {
        // No socket of this test may reconnect into the next one.
        services.forEach(QuabeRoService::closeSocket);
        server.stop();
        resetStatics();
    }

    /**
     * Statics outlive a Robolectric test; a new process would start without them. The local
     * broadcast manager is one too: the last test's screens would still get its broadcasts.
     */
    private static void resetStatics() throws Exception {
        setStatic(QuabeRoService.class, "instance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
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

    protected interface DataEdit {
        void apply(JSONObject data) throws Exception;
    }

    /** Restarts the stub on a copy of its data file, changed by the given edit. */
    protected void useData(DataEdit edit) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/chat-server/data.json")), "UTF-8"));
        edit.apply(data);
        File file = File.createTempFile("chat-data", ".json");
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        server.stop();
        server = StubChatServer.start(file);
    }

    /** Another device of an operator, signed in on the stub. */
    protected StubChatServer.WebClient otherDevice(String user, String password) {
        StubChatServer.WebClient device = server.operator();
        device.socket.emit("agentconnect", "web", user, password, 0, "", 0, "", "");
        waitUntil(user + " signed in on another device", () -> device.events.contains("sendagentid"));
        return device;
    }

    /** The server's blocked list, as another operator asks for it. */
    protected static JSONArray blockedOnServer(StubChatServer.WebClient operator) {
        operator.last.remove("sendblockedvisitors");
        operator.socket.emit("askblockedvisitors");
        waitUntil("the blocked list", () -> operator.last.containsKey("sendblockedvisitors"));
        return (JSONArray) operator.last.get("sendblockedvisitors")[0];
    }

    /** Runs the main looper, its clock going with the real one, until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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
        return run(serviceController.get(), intent);
    }

    /** Android restarts the sticky service in a new process: a new instance, and no intent. */
    protected QuabeRoService restartService() {
        QuabeRoService.getInstance().closeSocket();
        return run(Robolectric.buildService(QuabeRoService.class).get(), null);
    }

    private QuabeRoService run(QuabeRoService service, Intent intent) {
        services.add(service);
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
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        pressLogin(login.get(), user, password);
        startRequestedService();
        // The chats left come last after a sign-in.
        waitUntil("sign-in", () -> QuabeRoService.getInstance().getIsUserLoggedIn()
                && QuabeRoService.getInstance().getAgentsLeftCreditsMessage() != null);
        login.pause();
        ActivityController<MainActivity> main = launchStarted(MainActivity.class);
        login.stop();
        return main;
    }

    /** Taps an item of the main screen's drawer. */
    protected static void tapDrawerItem(MainActivity main, int itemId) {
        NavigationView drawer = main.findViewById(R.id.main_activity_drawer_nav_view);
        drawer.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of a fragment of the visitors and chats tabs, laid out. */
    protected static RecyclerView tabList(MainActivity main, Class<? extends Fragment> page) {
        Fragment tabs = main.getSupportFragmentManager().findFragmentByTag("TAB_FRAGMENT");
        for (Fragment fragment : tabs.getChildFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.visitors_list);
            }
        }
        throw new AssertionError("no " + page.getSimpleName());
    }

    /** The text of a view in each row that the list shows. */
    protected static List<String> rowTexts(RecyclerView list, int viewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    /** A visitor arrives and the operator starts a chat from the visitors tab. */
    protected ActivityController<ChatActivity> startChat(MainActivity main, StubChatServer.WebClient visitor) {
        waitUntil("the visitor's session", () -> visitor.sessionId != null);
        RecyclerView visitors = tabList(main, VisitorsFragment.class);
        waitUntil("the visitor listed", () -> rowTexts(visitors, R.id.visitorName).size() > 0);
        visitors.getChildAt(0).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ActivityController<ChatActivity> chat = launchStarted(ChatActivity.class);
        waitUntil("the chat served", () -> visitor.events.contains("agentjoined"));
        return chat;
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

    /** The service's ACTION_MAIN broadcasts reach only this app's own receivers. */
    protected static void assertMainReceiversNotExported() {
        for (ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(Intent.ACTION_MAIN)) {
                assertTrue(receiver.broadcastReceiver.toString(), (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
            }
        }
    }

    /** The toast shown last, once the main looper has shown what was posted. */
    protected static String latestToast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }
}

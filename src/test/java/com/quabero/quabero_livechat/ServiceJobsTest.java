/*
 * Exercises the background service on the stub chat server by driving it the way Android would.
 * The tests use a second login screen and a sticky restart, notification settings, a repeated
 * start command and destroy, Firebase push messages, connectivity broadcasts and activity
 * lifecycle changes. Each checks what the service keeps, notifies and closes.
 */
package com.quabero.quabero_livechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;

import com.google.firebase.messaging.RemoteMessage;
import com.quabero.quabero_livechat.StubChatServer.WebClient;
import com.quabero.quabero_livechat.login.LoginActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ServiceJobsTest extends AppTestCase {

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aSignedInOperatorStaysSignedIn() {
        signIn(ANNA, ANNA_PASSWORD);
        // With a live sign-in, a new login screen forwards straight to the main screen instead of
        // asking again.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        login.pause().stop();

        // The restarted instance gets no intent, yet it must sign itself back in as agent 21.
        QuabeRoService restarted = restartService();
        waitUntil("the sign-in", restarted::getIsUserLoggedIn);
        assertEquals("21", restarted.getAgentId());
    }

    @Test
    public void aNewVisitorNoticeOpensTheMainScreen() {
        MainActivity main = signIn(ANNA, ANNA_PASSWORD).get();
        // Turns on new-visitor notices in settings, and settle then lets pending socket events
        // arrive before Mia connects.
        tapDrawerItem(main, R.id.nav_settings);
        ((CheckBox) main.findViewById(R.id.settings_new_visitor_notification)).performClick();
        settle();
        server.visitor("name=Mia");
        // The notice is posted with tag new-visitor and id 0, and its content intent must open the
        // main screen.
        waitUntil("the notice", () -> shadowOf(notifications()).getNotification("new-visitor", 0) != null);
        Notification notice = shadowOf(notifications()).getNotification("new-visitor", 0);
        assertEquals(main.getString(R.string.new_visitor_notification_header), notice.extras.getString(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void aRunningServiceHearsEachEventOnceAndLetsGoOfTheServerWhenDestroyed() {
        signIn(ANNA, ANNA_PASSWORD);
        QuabeRoService service = QuabeRoService.getInstance();
        // A second start command reaches the running instance, as Android sends for a repeated
        // start; a single stored message afterwards shows its listeners were not added twice.
        serviceController.startCommand(0, 2);
        settle();
        WebClient leo = server.visitor("name=Leo");
        waitUntil("Leo's session", () -> leo.sessionId != null);
        leo.socket.emit("message", "Hello?");
        waitUntil("the message stored", () -> service.returnAllMessages().size() > 0);
        settle();
        assertEquals(1, service.returnAllMessages().size());

        // Destroying the service must close its socket and remove its event listeners, which is
        // checked here for newvisitor.
        serviceController.destroy();
        waitUntil("the socket closed", () -> !service.isSocketConnectedWithServer());
        assertFalse(service.getSocket().hasListeners("newvisitor"));
    }

    /**
     * Builds the push data from alternating keys and values, so the arguments must come in pairs.
     * Each push goes to a freshly created messaging service, and the looper is idled so posted
     * work runs before the asserts.
     */
    private static void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        shadowOf(app().getMainLooper()).idle();
    }

    @Test
    public void pushMessagesReachTheService() {
        signIn(ANNA, ANNA_PASSWORD);
        QuabeRoService service = QuabeRoService.getInstance();

        // A newvisitor push posts the same new-visitor notice as the socket event does.
        push("emitid", "newvisitor");
        assertTrue(shadowOf(notifications()).getNotification("new-visitor", 0) != null);

        // Two updatechat pushes arrive for session s9. Afterwards the chat is active, its dialog
        // id is 44 from the second push, and the first stored message is Hello, with a notice
        // tagged s9.
        push("emitid", "updatechat", "socketSession", "s9", "clientName", "Mia", "data", "Hello", "clientId", "c9", "dialogid", String.valueOf(0));
        push("emitid", "updatechat", "socketSession", "s9", "clientName", "Mia", "data", "Hello", "clientId", "c9", "dialogid", "44");
        assertTrue(service.existInAllActiveChat("s9"));
        assertEquals("44", service.getDialogId("s9"));
        assertEquals("Hello", service.returnAllMessages().get(0).getMessage());
        assertTrue(shadowOf(notifications()).getNotification("s9", 0) != null);

        // Once an agent serves the dialog, the s9 notice is removed.
        push("emitid", "agent_serve_dialog", "socketSession", "s9");
        assertNull(shadowOf(notifications()).getNotification("s9", 0));

        push("emitid", "updateagents", "agents", "[{\"agentid\":\"21\",\"status\":\"offline\"}]");
        assertEquals(0, service.returnAgentStatus());

        // The kick-off reason leads to the admin kick-off dialog. The second case gives the
        // other-operator dialog and needs a new sign-in first, since this push signs out.
        push("emitid", "mustdisconnect", "reasson", "kickedoff");
        ActivityController<LoginActivity> kicked = launchStarted(LoginActivity.class);
        assertTrue(dialogTitled(kicked.get().getString(R.string.login_activity_dialog_you_disconnected_admin_kick_off_title)));
        kicked.pause().stop();

        signIn(ANNA, ANNA_PASSWORD);
        push("emitid", "mustdisconnect", "reasson", "other");
        LoginActivity other = launchStarted(LoginActivity.class).get();
        assertTrue(dialogTitled(other.getString(R.string.login_activity_dialog_you_disconnected_by_other_operator_title)));
    }

    /**
     * Sets the active network to a connected Wi-Fi one or to none, then sends the connectivity
     * broadcast and idles the looper so receivers handle it before the caller checks.
     */
    private static void network(boolean up) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("networkInfo", "changed"));
        shadowOf(app().getMainLooper()).idle();
    }

    @Test
    public void losingTheNetworkClearsTheChatsAndItsReturnIsToldOnce() {
        MainActivity main = signIn(ANNA, ANNA_PASSWORD).get();
        startChat(main, server.visitor("name=Mia"));
        // Losing the network empties the active chats even with Mia's chat served, and the sticky
        // text ends with the no-internet string.
        network(false);
        assertTrue(QuabeRoService.getInstance().getAllActiveChats().isEmpty());
        Notification sticky = shadowOf(notifications()).getNotification(2);
        assertTrue(sticky.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .endsWith(main.getString(R.string.sticky_notification_no_internet)));

        // The first return shows a toast; after the toasts are reset, a second up broadcast while
        // already up shows none.
        network(true);
        assertEquals(main.getString(R.string.service_toast_network_available), latestToast());
        org.robolectric.shadows.ShadowToast.reset();
        network(true);
        assertNull(latestToast());
    }

    @Test
    public void theSocketClosesInTheBackgroundAndReconnectsInTheForeground() {
        ActivityController<MainActivity> main = signIn(ANNA, ANNA_PASSWORD);
        QuabeRoService service = QuabeRoService.getInstance();
        // Stopping the main screen closes the socket but keeps the operator signed in, and
        // restarting and resuming it reconnects.
        main.pause().stop();
        waitUntil("the socket closed", () -> !service.isSocketConnectedWithServer());
        assertTrue(service.getIsUserLoggedIn());

        main.restart().resume();
        waitUntil("the socket back", service::isSocketConnectedWithServer);

        main.pause().stop();
        // A failed login starts a service that must stop itself and close its socket after the
        // refusal dialog.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        pressLogin(login.get(), ANNA, "wrong");
        QuabeRoService notSignedIn = startRequestedService();
        waitUntil("the refusal", () -> dialogTitled(login.get().getString(R.string.login_activity_dialog_login_fail_title)));
        login.pause().stop();
        assertTrue(shadowOf(notSignedIn).isStoppedBySelf());
        waitUntil("its socket closed", () -> !notSignedIn.isSocketConnectedWithServer());
    }
}

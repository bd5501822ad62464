/*
 * Robolectric tests of the main screen against the stub chat server. Each test signs Anna in
 * through the inherited helpers, then works the drawer's switches and items or sends events from
 * other clients. It checks the result on the server, in the service, in notifications, dialogs and
 * toasts, and in fragment and back-press handling.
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
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.quabero.quabero_livechat.StubChatServer.WebClient;
import com.quabero.quabero_livechat.blocked.BlockedVisitorsFragment;
import com.quabero.quabero_livechat.login.LoginActivity;
import com.quabero.quabero_livechat.settings.SettingsFragment;
import com.quabero.quabero_livechat.shortcuts.ManageShortcutsFragment;
import com.quabero.quabero_livechat.visitors_and_chats.TabFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTestCase {

    /**
     * The switch sits inside the drawer menu item's action view, so it is found by the item id
     * first and then by its own view id.
     */
    private static SwitchCompat drawerSwitch(MainActivity main, int itemId, int switchId) {
        NavigationView drawer = main.findViewById(R.id.main_activity_drawer_nav_view);
        return MenuItemCompat.getActionView(drawer.getMenu().findItem(itemId)).findViewById(switchId);
    }

    /** Opens the drawer as a swipe would, frame by frame. */
    private static void openDrawer(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.main_activity_drawer_layout);
        drawer.openDrawer(Gravity.LEFT);
        waitUntil("the drawer open", () -> {
            // Each poll calls computeScroll to step the drawer's slide while waitUntil moves the
            // main looper's clock, until the drawer reports open.
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.LEFT);
        });
    }

    private static String stickyText() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 2 as the sticky one; when none is shown the text
        // is empty, so startsWith checks fail instead of throwing.
        Notification sticky = shadowOf(manager).getNotification(2);
        return sticky == null ? "" : String.valueOf(sticky.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The action bar's online indicator; the menu is built anew as the chats count changes. */
    private static String indicator(MainActivity main) {
        return ((TextView) main.findViewById(R.id.online_offline_text)).getText().toString();
    }

    @Test
    public void theOnlineSwitchSetsTheStatusOnTheServerAndTheIndicatorFollows() throws Exception {
        MainActivity main = signIn(ANNA, ANNA_PASSWORD).get();
        assertEquals(main.getString(R.string.visitors_and_active_chats_agent_status_online), indicator(main));
        // A second operator whose socket receives the server's updateagents broadcasts, used to
        // see Anna's status from outside the app.
        WebClient ben = otherDevice("ben@shop.example", "ben-secret");

        SwitchCompat online = drawerSwitch(main, R.id.online_status_switch, R.id.status_switcher);
        assertTrue(online.isChecked());
        online.performClick();
        // Anna's agent id on the stub is 21, and the broadcast must carry her entry as offline.
        waitUntil("the server to tell the site", () -> ben.last.containsKey("updateagents")
                && ben.last.get("updateagents")[0].toString().contains("{\"agentid\":\"21\",\"status\":\"offline\"}"));
        waitUntil("the indicator", () -> main.getString(R.string.visitors_and_active_chats_agent_status_offline)
                .equals(indicator(main)));
        assertEquals(0, QuabeRoService.getInstance().returnAgentStatus());
        assertTrue(stickyText().startsWith(main.getString(R.string.sticky_notification_invisible)));

        // Short reconnection delays with no randomization make the socket's retries against the
        // stopped stub come quickly during the waits below.
        QuabeRoService.getInstance().getSocket().io().reconnectionDelay(50).randomizationFactor(0);
        server.stop();
        waitUntil("the socket lost", () -> !QuabeRoService.getInstance().getIsSocketConnected());
        // With no connection, tapping flips the switch on at once and shows the no-connection
        // toast, and the switch later returns to off.
        online.performClick();
        assertTrue(online.isChecked());
        assertEquals(main.getString(R.string.service_toast_no_connection), latestToast());
        waitUntil("the switch back", () -> !online.isChecked());
    }

    @Test
    public void theDrawerShowsThePlanAndCreditsAndTheBotSwitchFollowsTheServer() throws Exception {
        MainActivity main = signIn(ANNA, ANNA_PASSWORD).get();
        openDrawer(main);
        assertEquals(ANNA, ((TextView) main.findViewById(R.id.activity_main_drawer_username)).getText().toString());
        // The drawer shows the credits and the bot's remaining AI chats exactly as formatted here,
        // including the space before the closing parenthesis.
        TextView credits = main.findViewById(R.id.activity_main_drawer_left_credits);
        assertEquals("Left Chats: 30", credits.getText().toString());
        SwitchCompat bot = drawerSwitch(main, R.id.chat_ai_bot_switch, R.id.chatbot_switcher);
        assertEquals("(Left Chats: 5 )", bot.getText().toString());
        assertTrue(bot.isEnabled());
        assertFalse(bot.isChecked());

        // Turning the bot on is checked from outside: Ben asks for the bot status, and the reply's
        // first value must be the Integer 1.
        bot.performClick();
        WebClient ben = otherDevice("ben@shop.example", "ben-secret");
        ben.socket.emit("getAiBotStatus", 7);
        waitUntil("the bot on at the server", () -> ben.last.containsKey("aiBotStatus") && ben.last.get("aiBotStatus")[0].equals(1));

        // The stub's admin console changes the plan, and the service then replaces the credits
        // message with the plan name.
        WebClient admin = server.admin();
        waitUntil("the console", admin.socket::connected);
        admin.socket.emit("setplan", "premium");
        waitUntil("the new plan", () -> "Premium Plan".equals(QuabeRoService.getInstance().getAgentsLeftCreditsMessage()));
    }

    @Test
    public void noAiChatsLeftDisablesTheBotAndTheLastChatShowsTheToast() throws Exception {
        // useData restarts the stub with no AI chats and a single chat left, so it must run before
        // signIn for the app to connect to the edited server.
        useData(data -> data.getJSONObject("site").put("aiChatsLeft", 0).put("chatsLeft", 1));
        MainActivity main = signIn(ANNA, ANNA_PASSWORD).get();
        openDrawer(main);
        SwitchCompat bot = drawerSwitch(main, R.id.chat_ai_bot_switch, R.id.chatbot_switcher);
        assertFalse(bot.isEnabled());
        // Tapping the menu item rather than the disabled switch must still give the no-AI-chats
        // toast.
        tapDrawerItem(main, R.id.chat_ai_bot_switch);
        assertEquals(main.getString(R.string.service_toast_no_more_ai_bot_chats), latestToast());

        // Serving Mia uses up the one chat left, which brings the count to 0 and shows the
        // no-more-chats toast.
        startChat(main, server.visitor("name=Mia"));
        waitUntil("no chats left", () -> QuabeRoService.getInstance().getAgentsLeftChats() == 0);
        assertEquals(main.getString(R.string.service_toast_no_more_chats), latestToast());
    }

    @Test
    public void signingOutStopsTheServiceAndShowsTheLoginScreen() {
        MainActivity main = signIn(ANNA, ANNA_PASSWORD).get();
        // This client connects before the sign-out so that afterwards it can try Anna's
        // credentials and show whether the server let her account go.
        WebClient other = server.operator();
        tapDrawerItem(main, R.id.nav_logout);

        assertTrue(shadowOf(serviceController.get()).isStoppedBySelf());
        assertFalse(QuabeRoService.getInstance().getIsUserLoggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // The default passed is true, so a missing key would fail: sign-out must store false.
        assertFalse(app().getSharedPreferences("QuabeRoFile", Context.MODE_PRIVATE).getBoolean("stayConnected", true));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
        waitUntil("the socket closed", () -> !serviceController.get().isSocketConnectedWithServer());
        // settle gives the server time to handle the closed socket before the other client tries
        // to sign in as Anna.
        settle();
        other.socket.emit("agentconnect", "web", ANNA, ANNA_PASSWORD, 0, "", 0, "", "");
        waitUntil("the account free again", () -> other.last.containsKey("agentconnectresponse"));
        assertEquals("ok", other.last.get("agentconnectresponse")[0]);
    }

    @Test
    public void anotherConnectionOrAnAdminMessageSignsOutWithTheirDialogs() {
        signIn(ANNA, ANNA_PASSWORD);
        WebClient other = server.operator();
        // Another client signs in with Anna's credentials, and the app must move to the login
        // screen with the other-operator dialog and drop its own sign-in.
        other.socket.emit("agentconnect", "web", ANNA, ANNA_PASSWORD, 1, "", 0, "", "");
        ActivityController<LoginActivity> first = launchStarted(LoginActivity.class);
        assertTrue(dialogTitled(first.get().getString(R.string.login_activity_dialog_you_disconnected_by_other_operator_title)));
        assertFalse(QuabeRoService.getInstance().getIsUserLoggedIn());
        first.pause().stop();

        // The second client is disconnected and given time to leave, so the stub no longer holds
        // its session when Anna signs in again.
        other.socket.disconnect();
        settle();
        signIn(ANNA, ANNA_PASSWORD);
        WebClient admin = server.admin();
        waitUntil("the console", admin.socket::connected);
        // This admin message text signs the app out and leads to the login screen with the
        // server-update dialog.
        admin.socket.emit("adminmessage", "infoAndLogoutFromAndroiApp");
        LoginActivity login = launchStarted(LoginActivity.class).get();
        assertTrue(dialogTitled(login.getString(R.string.login_activity_dialog_you_disconnected_server_update_title)));
    }

    @Test
    public void drawerItemsShowTheirScreensAndBackWorks() {
        ActivityController<MainActivity> controller = signIn(ANNA, ANNA_PASSWORD);
        MainActivity main = controller.get();
        NavigationView drawer = main.findViewById(R.id.main_activity_drawer_nav_view);
        // Each drawer item is paired by index with the fragment it must show in frame_content.
        int[][] items = {{R.id.nav_shortcuts}, {R.id.nav_blocked}, {R.id.nav_settings}};
        Class<?>[] screens = {ManageShortcutsFragment.class, BlockedVisitorsFragment.class, SettingsFragment.class};
        for (int i = 0; i < items.length; i++) {
            tapDrawerItem(main, items[i][0]);
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.frame_content);
            assertTrue(screens[i].isInstance(shown));
            assertMainReceiversNotExported();
            // Back from a drawer screen returns to the tabs instead of leaving the activity;
            // idling lets the fragment change finish before the check.
            main.onBackPressed();
            shadowOf(main.getMainLooper()).idle();
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof TabFragment);
            tapDrawerItem(main, items[i][0]);
            // Pausing and resuming the activity must keep the tapped item checked in the drawer.
            controller.pause().resume();
            MenuItem checked = drawer.getCheckedItem();
            assertEquals(items[i][0], checked.getItemId());
            main.onBackPressed();
            shadowOf(main.getMainLooper()).idle();
        }
        // Once every screen has been left by back, the chats item is checked again.
        assertEquals(R.id.nav_chat_window, drawer.getCheckedItem().getItemId());

        // The first back on the tabs only shows the exit-check toast and starts nothing.
        main.onBackPressed();
        assertEquals(main.getString(R.string.main_activity_exit_app_double_check_message), latestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Moving the clock 2.1 seconds ahead makes the earlier press expire, so the next back
        // again only warns, and the third back, right after it, starts the home screen.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertNull(shadowOf(app()).getNextStartedActivity());
        main.onBackPressed();
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}

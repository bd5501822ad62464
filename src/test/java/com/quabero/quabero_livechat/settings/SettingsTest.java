/*
 * Checks the settings screen against the preference file the app reads. Each test signs in, finds
 * widgets by id and acts on them directly. It then checks three results: what was written to
 * preferences, the notifications recorded by Robolectric's shadow notification manager, and the
 * activities recorded as started. Values written before sign-in set the screen's starting state.
 * One test stops and restarts the stub server to drive the screens' greyed-out state from the
 * socket.
 */
package com.quabero.quabero_livechat.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.quabero.quabero_livechat.AppTestCase;
import com.quabero.quabero_livechat.MainActivity;
import com.quabero.quabero_livechat.QuabeRoService;
import com.quabero.quabero_livechat.R;
import com.quabero.quabero_livechat.StubChatServer;
import com.quabero.quabero_livechat.StubChatServer.WebClient;
import com.quabero.quabero_livechat.chat_activity.ChatActivity;

import org.junit.Test;

/**
 * Uses the signed-in helpers, the `server` field and the wait helpers of `AppTestCase`.
 */
public class SettingsTest extends AppTestCase {

    /**
     * "QuabeRoFile" in private mode is the file the settings checkboxes read from and write to in
     * these tests.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences("QuabeRoFile", Context.MODE_PRIVATE);
    }

    /**
     * Shows a new-visitor notice only if Robolectric recorded a notification with tag
     * "new-visitor" and id 0.
     */
    private static boolean newVisitorNotice() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification("new-visitor", 0) != null;
    }

    @Test
    public void eachBoxStartsFromItsValueAndFlipsIt() {
        // Written before sign-in so the background box must start checked; the other two boxes get
        // no value here.
        prefs().edit().putBoolean("activateBackgroundImage", true).commit();
        MainActivity main = signIn(ANNA, ANNA_PASSWORD).get();
        tapDrawerItem(main, R.id.nav_settings);
        CheckBox moreInfo = main.findViewById(R.id.settings_more_info_for_visitors);
        CheckBox newVisitors = main.findViewById(R.id.settings_new_visitor_notification);
        CheckBox background = main.findViewById(R.id.settings_background_image);
        // Nothing was stored here for more info or new-visitor notices, yet one starts checked and
        // the other unchecked.
        assertTrue(moreInfo.isChecked());
        assertFalse(newVisitors.isChecked());
        assertTrue(background.isChecked());

        moreInfo.performClick();
        // Reading with a default of true means a false result can only come from the click writing
        // false.
        assertFalse(prefs().getBoolean("activateMoreVisitorInfo", true));
        background.performClick();
        assertFalse(prefs().getBoolean("activateBackgroundImage", true));

        newVisitors.performClick();
        // The default here is false, so true proves the click stored the new value.
        assertTrue(prefs().getBoolean("activateNotificationsForNewVisitors", false));
        settle();
        server.visitor("name=Mia");
        waitUntil("the new visitor notice", SettingsTest::newVisitorNotice);
        // Turning notices off before the second visitor arrives. Cancelling all notifications
        // clears the earlier notice, so the later check sees only what the second visitor causes.
        newVisitors.performClick();
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        settle();
        server.visitor("name=Leo");
        settle();
        assertFalse(newVisitorNotice());

        // The button must start the system's per-app notification settings, with this app's
        // package as the extra.
        main.findViewById(R.id.notification_settings).performClick();
        Intent system = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        assertEquals(app().getPackageName(), system.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void theBackgroundSettingPicksTheOutgoingRowAndTheChatBackground() {
        // With the background setting on, the message list uses the repeating background drawable.
        // A sent message's bubble uses the right-hand drawable.
        prefs().edit().putBoolean("activateBackgroundImage", true).commit();
        WebClient mia = server.visitor("name=Mia");
        ChatActivity chat = startChat(signIn(ANNA, ANNA_PASSWORD).get(), mia).get();
        RecyclerView messages = chat.findViewById(R.id.messages);
        assertEquals(R.drawable.background_repeat, shadowOf(messages.getBackground()).getCreatedFromResId());
        ((android.widget.EditText) chat.findViewById(R.id.message_input)).setText("Hi");
        chat.findViewById(R.id.send_button).performClick();
        // The sent message appears as the list's only row once the send goes through.
        waitUntil("the row", () -> messages.getChildCount() == 1);
        View bubble = messages.getChildAt(0).findViewById(R.id.message);
        assertEquals(R.drawable.bubble_right, shadowOf(bubble.getBackground()).getCreatedFromResId());
    }

    @Test
    public void screensGreyOutWhileTheSocketIsDownAndComeBackWhenItConnects() throws Exception {
        MainActivity main = signIn(ANNA, ANNA_PASSWORD).get();
        // Reconnect after 50 ms with no random spread, so each reconnect happens well within the
        // wait.
        QuabeRoService.getInstance().getSocket().io().reconnectionDelay(50).randomizationFactor(0);
        // For each screen: open it, stop the server, wait for the grey-out, then start a new
        // server. The new server is stored in the field so later code and teardown use it.
        for (int item : new int[] {R.id.nav_settings, R.id.nav_shortcuts, R.id.nav_blocked}) {
            tapDrawerItem(main, item);
            server.stop();
            waitUntil("the screen greyed out", () -> disabled(main, item));
            server = StubChatServer.start(null);
            waitUntil("the socket back", () -> !disabled(main, item));
        }
    }

    /**
     * Each screen shows "down" in its own way. Settings disables the new-visitor box. Shortcuts
     * fades its list below full alpha and hides the add button. Any other item is treated as the
     * blocked list and checked by alpha alone.
     */
    private static boolean disabled(MainActivity main, int item) {
        if (item == R.id.nav_settings) {
            return !main.findViewById(R.id.settings_new_visitor_notification).isEnabled();
        }
        if (item == R.id.nav_shortcuts) {
            return main.findViewById(R.id.shortcuts_recycler_view).getAlpha() < 1
                    && main.findViewById(R.id.fab).getVisibility() == View.GONE;
        }
        return main.findViewById(R.id.blocked_visitors_recycler_view).getAlpha() < 1;
    }
}

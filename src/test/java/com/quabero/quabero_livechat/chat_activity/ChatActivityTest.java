/*
 * Runs the chat screen against the stub server, with a visitor who sends a full set of details.
 * openChatWithMia signs in as ANNA, connects that visitor and opens her chat, storing main and mia
 * in fields for the test to use. shows and send read and drive the message list and input the way
 * a user would. The tests cover several paths: messages either reaching the open chat or becoming
 * notifications, and read state surviving a service restart. They also check sends that are
 * refused, the visitor-info drawer, blocking, closing one or all chats, and a chat taken over by
 * another operator.
 */
package com.quabero.quabero_livechat.chat_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quabero.quabero_livechat.AppTestCase;
import com.quabero.quabero_livechat.MainActivity;
import com.quabero.quabero_livechat.QuabeRoService;
import com.quabero.quabero_livechat.R;
import com.quabero.quabero_livechat.StubChatServer.WebClient;
import com.quabero.quabero_livechat.WebPagesActivity;
import com.quabero.quabero_livechat.visitors_and_chats.ActiveChatsFragment;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ChatActivityTest extends AppTestCase {
    /**
     * The details are URL-encoded and are expected back decoded: os=Windows%2010 must show as
     * Windows 10, and browser=Chrome%20120 as Chrome 120.
     */
    static final String MIA = "name=Mia&countryCode=DE&countryName=Germany&city=Berlin&os=Windows%2010"
            + "&browser=Chrome%20120&url=https://shop.example/shoes&title=Shoes&phone=555-0100&email=mia@mail.example";

    /**
     * These fields are filled by openChatWithMia or by the test itself. JUnit makes a new instance
     * for each test, so they never carry over between tests.
     */
    private MainActivity main;
    private WebClient mia;

    /**
     * Returns the controller rather than the activity, so tests can pause, resume or stop the
     * chat.
     */
    private ActivityController<ChatActivity> openChatWithMia() {
        main = signIn(ANNA, ANNA_PASSWORD).get();
        mia = server.visitor(MIA);
        return startChat(main, mia);
    }

    /**
     * Matches whole row texts, because List.contains compares with equals; a row that only
     * contains the text does not count.
     */
    private static boolean shows(ChatActivity chat, String text) {
        return rowTexts(chat.findViewById(R.id.messages), R.id.message).contains(text);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Typing into the field and clicking send uses the same path as a user.
     */
    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_input)).setText(text);
        chat.findViewById(R.id.send_button).performClick();
    }

    @Test
    public void messagesArriveInTheOpenChatOrAsANotificationAndTheirReadStateIsKept() {
        ActivityController<ChatActivity> controller = openChatWithMia();
        mia.socket.emit("message", "Hi there");
        waitUntil("the message row", () -> shows(controller.get(), "Hi there"));

        // Pausing takes the chat out of the foreground, so the next message should become a
        // notification instead of a row.
        controller.pause();
        // The {{newline}} markup must arrive as a real line break, as the row checked after resume
        // shows.
        mia.socket.emit("message", "Are you{{newline}}there?");
        // The notification is looked up by the visitor's session id as tag and 0 as id.
        waitUntil("the notification", () -> shadowOf(notifications()).getNotification(mia.sessionId, 0) != null);
        Notification notification = shadowOf(notifications()).getNotification(mia.sessionId, 0);
        assertEquals(main.getString(R.string.new_chat_notification_message) + " Mia",
                notification.extras.getString(Notification.EXTRA_TITLE));
        // A message that arrives while the chat is paused leaves the dialog unread.
        assertFalse(QuabeRoService.getInstance().isGivenDialogRead(mia.sessionId));

        // Resuming must show the waiting message and cancel its notification.
        controller.resume();
        waitUntil("the second row", () -> shows(controller.get(), "Are you\nthere?"));
        assertNull(shadowOf(notifications()).getNotification(mia.sessionId, 0));

        // The restarted service must bring back both messages and the active chat, already marked
        // as read.
        QuabeRoService restarted = restartService();
        waitUntil("the chat restored as read", () -> restarted.returnAllMessages().size() == 2
                && restarted.existInAllActiveChat(mia.sessionId) && restarted.isGivenDialogRead(mia.sessionId));
    }

    @Test
    public void aSentMessageReachesTheVisitor() {
        ChatActivity chat = openChatWithMia().get();
        assertMainReceiversNotExported();
        send(chat, "Hello Mia");
        waitUntil("Mia to get it", () -> mia.received.contains("Hello Mia"));
        assertTrue(shows(chat, "Hello Mia"));
        // A successful send clears the input field.
        assertEquals("", ((EditText) chat.findViewById(R.id.message_input)).getText().toString());
    }

    @Test
    public void blankTextALostSocketAndAVisitorWhoLeftSendNothing() throws Exception {
        ChatActivity chat = openChatWithMia().get();
        send(chat, "   ");
        // Whitespace-only text adds no row at all.
        assertEquals(0, ((RecyclerView) chat.findViewById(R.id.messages)).getAdapter().getItemCount());

        mia.socket.disconnect();
        // Once the visitor disconnects, the service marks her chat's send button inactive, and a
        // send then only shows the visitor-left toast.
        waitUntil("the visitor gone", () -> !QuabeRoService.getInstance().getCurActiveChatSendButtonIsActive(mia.sessionId));
        send(chat, "Still there?");
        assertEquals(chat.getString(R.string.chat_activity_toast_visitor_left), latestToast());

        // A 50 ms reconnection delay with no random spread keeps the socket's retry timing short
        // and predictable once the server stops.
        QuabeRoService.getInstance().getSocket().io().reconnectionDelay(50).randomizationFactor(0);
        // Stopping the server leaves the app's socket with no connection, which gives the second
        // refusal.
        server.stop();
        waitUntil("the socket lost", () -> !QuabeRoService.getInstance().getIsSocketConnected());
        send(chat, "Anyone?");
        assertEquals(chat.getString(R.string.chat_activity_toast_cannot_send_message_no_connection), latestToast());
        // Neither refused message may have reached mia.
        assertFalse(mia.received.contains("Still there?") || mia.received.contains("Anyone?"));
    }

    @Test
    public void theVisitorInfoDrawerShowsTheDetailsAndOpensThePage() {
        ChatActivity chat = openChatWithMia().get();
        // Waiting until entry 0 holds the decoded OS makes sure the details are known before the
        // drawer opens.
        waitUntil("the details", () -> "Windows 10".equals(QuabeRoService.getInstance().getVisitorInfo(mia.sessionId).get(0)));
        shadowOf(chat).clickMenuItem(R.id.action_visitor_info);
        // The frames that would draw the drawer's slide.
        DrawerLayout drawer = chat.findViewById(R.id.drawer_layout_visitor_info);
        TextView name = chat.findViewById(R.id.visitor_name);
        waitUntil("the drawer filled", () -> {
            drawer.computeScroll();
            return "Mia".equals(name.getText().toString());
        });
        // The country line joins countryName and city as Germany, Berlin.
        assertEquals("Germany, Berlin", ((TextView) chat.findViewById(R.id.visitor_country)).getText().toString());
        assertEquals("555-0100", ((TextView) chat.findViewById(R.id.visitor_phone)).getText().toString());
        assertEquals("mia@mail.example", ((TextView) chat.findViewById(R.id.visitor_email)).getText().toString());
        assertEquals("Chrome 120", ((TextView) chat.findViewById(R.id.visitor_browser)).getText().toString());
        // Logos are checked by the drawable they were created from: Windows 10 gives windows,
        // Chrome 120 gives chrome, and countryCode DE gives de.
        assertEquals(R.drawable.windows, shadowOf(((ImageView) chat.findViewById(R.id.os_logo)).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.chrome, shadowOf(((ImageView) chat.findViewById(R.id.browser_logo)).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.de, shadowOf(((ImageView) chat.findViewById(R.id.country_flag)).getBackground()).getCreatedFromResId());

        // Tapping the visitor's page opens WebPagesActivity with the address from the url detail.
        chat.findViewById(R.id.visitor_page).performClick();
        Intent page = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebPagesActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://shop.example/shoes", page.getStringExtra("pageToLoad"));

        // The first back press only closes the open drawer, and the screen keeps running. The
        // second back press finishes it.
        chat.onBackPressed();
        waitUntil("the drawer closed", () -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.END);
        });
        assertFalse(chat.isFinishing());
        chat.onBackPressed();
        assertTrue(chat.isFinishing());
    }

    @Test
    public void blockingWithAReasonAndUnblockingReachTheServerAndSwitchTheMenu() throws Exception {
        ChatActivity chat = openChatWithMia().get();
        // ben is used only to read the server's blocked list.
        WebClient ben = otherDevice("ben@shop.example", "ben-secret");

        shadowOf(chat).clickMenuItem(R.id.action_block_visitor);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.block_visitor_reason)).setText("spam");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the block on the server", () -> blockedOnServer(ben).length() == 1);
        assertEquals("spam", blockedOnServer(ben).getJSONObject(0).getString("reason"));
        Menu menu = ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu();
        // After a block, the menu offers only unblock. After the unblock below, it offers only
        // block again.
        assertFalse(menu.findItem(R.id.action_block_visitor).isEnabled());
        assertTrue(menu.findItem(R.id.action_unblock_visitor).isEnabled());
        // The block is also noted in the conversation as a command message row.
        waitUntil("the block noted in the chat", () -> shows(chat, chat.getString(R.string.command_message_visitor_blocked)));

        // Unblocking opens no dialog and takes effect at once.
        shadowOf(chat).clickMenuItem(R.id.action_unblock_visitor);
        waitUntil("the unblock on the server", () -> blockedOnServer(ben).length() == 0);
        assertTrue(menu.findItem(R.id.action_block_visitor).isEnabled());
        assertFalse(menu.findItem(R.id.action_unblock_visitor).isEnabled());
    }

    @Test
    public void closingTheChatTellsTheServerAndDropsIt() {
        ChatActivity chat = openChatWithMia().get();
        shadowOf(chat).clickMenuItem(R.id.action_close_chat);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server's chatclosed event reaching mia shows that the close left the app.
        waitUntil("the dialog closed on the server", () -> mia.events.contains("chatclosed"));
        assertTrue(chat.isFinishing());
        assertFalse(QuabeRoService.getInstance().existInAllActiveChat(mia.sessionId));
    }

    @Test
    public void closeAllChatsClosesEveryChat() {
        // mia's chat is opened and then put in the background, and leo's message then makes a
        // second active chat.
        openChatWithMia().pause().stop();
        WebClient leo = server.visitor("name=Leo");
        waitUntil("Leo's session", () -> leo.sessionId != null);
        leo.socket.emit("message", "Hi");
        waitUntil("two chats", () -> QuabeRoService.getInstance().getAllActiveChats().size() == 2);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(1);
        RecyclerView chats = tabList(main, ActiveChatsFragment.class);
        waitUntil("both listed", () -> chats.getAdapter().getItemCount() == 2);

        shadowOf(main).clickMenuItem(R.id.action_close_all_chats);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("both closed on the server", () -> mia.events.contains("chatclosed") && leo.events.contains("chatclosed"));
        // Closing all chats empties the tab's list as well as the service's active chats.
        assertEquals(0, chats.getAdapter().getItemCount());
        assertTrue(QuabeRoService.getInstance().getAllActiveChats().isEmpty());
    }

    @Test
    public void aChatTakenByAnotherOperatorClosesForThisOne() {
        main = signIn(ANNA, ANNA_PASSWORD).get();
        mia = server.visitor(MIA);
        WebClient leo = server.visitor("name=Leo");
        waitUntil("the sessions", () -> mia.sessionId != null && leo.sessionId != null);
        mia.socket.emit("message", "Can someone help?");
        leo.socket.emit("message", "Hello?");
        waitUntil("the notifications", () -> shadowOf(notifications()).getNotification(mia.sessionId, 0) != null
                && shadowOf(notifications()).getNotification(leo.sessionId, 0) != null);
        // The notification's saved content intent opens the chat the way a tap on it would.
        Intent fromNotification = shadowOf(shadowOf(notifications()).getNotification(mia.sessionId, 0).contentIntent).getSavedIntent();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, fromNotification).setup().get();
        assertTrue(shows(chat, "Can someone help?"));

        WebClient ben = otherDevice("ben@shop.example", "ben-secret");
        // When ben takes leo's chat, this app drops it, including its notification.
        ben.socket.emit("agentstartchat", leo.sessionId);
        waitUntil("Leo's notification closed", () -> shadowOf(notifications()).getNotification(leo.sessionId, 0) == null);
        assertFalse(QuabeRoService.getInstance().existInAllActiveChat(leo.sessionId));

        // When the taken chat is the one open here, the screen finishes and starts MainActivity.
        ben.socket.emit("agentstartchat", mia.sessionId);
        waitUntil("the chat closed", chat::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(QuabeRoService.getInstance().existInAllActiveChat(mia.sessionId));
    }
}

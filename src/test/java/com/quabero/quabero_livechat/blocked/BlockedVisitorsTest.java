/*
 * Blocks two visitors from two sides and then works through the Blocked screen. mia is blocked
 * from this app's chat menu with the reason rude. leo is blocked by another operator device that
 * sends blockvisitor straight to the server with spam. The list has to show both, newest first.
 * Unblocking mia from her row must reset her blocked entry in the service and remove her from the
 * server's list. Finally, an unblock that arrives from the server may change the rows only once
 * the main thread runs.
 */
package com.quabero.quabero_livechat.blocked;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.quabero.quabero_livechat.AppTestCase;
import com.quabero.quabero_livechat.MainActivity;
import com.quabero.quabero_livechat.QuabeRoService;
import com.quabero.quabero_livechat.R;
import com.quabero.quabero_livechat.StubChatServer.WebClient;
import com.quabero.quabero_livechat.chat_activity.ChatActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class BlockedVisitorsTest extends AppTestCase {

    @Test
    public void blockedVisitorsAreListedNewestFirstAndCanBeUnblocked() throws Exception {
        MainActivity main = signIn(ANNA, ANNA_PASSWORD).get();
        WebClient mia = server.visitor("name=Mia");
        ActivityController<ChatActivity> chat = startChat(main, mia);
        // Blocking from the chat menu opens a dialog that asks for a reason before the block is
        // sent.
        shadowOf(chat.get()).clickMenuItem(R.id.action_block_visitor);
        AlertDialog reason = latestDialog();
        ((EditText) reason.findViewById(R.id.block_visitor_reason)).setText("rude");
        reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WebClient leo = server.visitor("name=Leo");
        waitUntil("Leo's session", () -> leo.sessionId != null);
        WebClient ben = otherDevice("ben@shop.example", "ben-secret");
        // The second block comes from another device, so the list must also include blocks that
        // were not made in this app.
        ben.socket.emit("blockvisitor", "c-none", leo.sessionId, "spam");
        // Both blocks must exist on the server before the screen requests its list, or the row
        // count would depend on timing.
        waitUntil("both blocked on the server", () -> blockedOnServer(ben).length() == 2);
        // The chat is paused and stopped so the main screen is in front when its drawer is used.
        chat.pause().stop();

        tapDrawerItem(main, R.id.nav_blocked);
        RecyclerView list = main.findViewById(R.id.blocked_visitors_recycler_view);
        waitUntil("both listed", () -> list.getChildCount() == 2);
        // leo was blocked after mia, so newest first puts leo in row 0 and mia in row 1.
        assertEquals(Arrays.asList("Leo", "Mia"), rowTexts(list, R.id.blocked_visitor_name));
        assertEquals(Arrays.asList("spam", "rude"), rowTexts(list, R.id.blocked_visitor_reason));
        // mia's client id is read now, while the service still maps her session to it, so the
        // server list can later be checked for it.
        String miaClient = QuabeRoService.getInstance().getClientId(mia.sessionId);
        // Entry 10 of the visitor info holds the blocked flag: it reads 1 while blocked and, as
        // the wait below expects, 0 after unblocking.
        assertEquals("1", QuabeRoService.getInstance().getVisitorInfo(mia.sessionId).get(10));

        // Row 1 is mia, following the order asserted above, and the unblock asks for confirmation
        // first.
        list.getChildAt(1).findViewById(R.id.blocked_visitor_unblock_action).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("Mia's chat unblocked", () -> "0".equals(QuabeRoService.getInstance().getVisitorInfo(mia.sessionId).get(10)));
        waitUntil("Mia unblocked on the server", () -> blockedOnServer(ben).length() == 1
                && !blockedOnServer(ben).toString().contains(miaClient));
        waitUntil("Mia gone from the screen", () -> rowTexts(list, R.id.blocked_visitor_name).equals(Arrays.asList("Leo")));

        // A list from the server reaches the screen's rows on the main thread only.
        String leoClient = blockedOnServer(ben).getJSONObject(0).getString("clientid");
        // Removing the previous reply lets the loop below tell when a new sendblockedvisitors
        // reply has arrived.
        ben.last.remove("sendblockedvisitors");
        ben.socket.emit("unblockvisitors", "[" + leoClient + "]");
        // This waits up to 100 × 20 ms, about 2 s, for the server's answer to ben's unblock.
        for (int i = 0; i < 100 && !ben.last.containsKey("sendblockedvisitors"); i++) {
            Thread.sleep(20);
        }
        // After this extra pause the adapter must still hold 1 row, because the new list waits for
        // the main thread. The waitUntil below is where that thread gets to apply it.
        Thread.sleep(300);
        assertEquals(1, list.getAdapter().getItemCount());
        waitUntil("Leo gone from the screen", () -> list.getAdapter().getItemCount() == 0);
    }
}

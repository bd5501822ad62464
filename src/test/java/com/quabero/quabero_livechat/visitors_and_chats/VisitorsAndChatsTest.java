/*
 * Covers the visitors and active-chats tabs of the main screen. It checks how rows are ordered and
 * counted, how a tap on a visitor row opens or refuses a chat, and how active chats come back
 * after the service restarts. Visitors come from the stub server's `visitor` query strings, or
 * from a crafted update list handed straight to the socket listener. Server data is changed with
 * `useData` before sign-in. Checks read row texts and visibilities, tab titles, dialogs and the
 * service's state.
 */
package com.quabero.quabero_livechat.visitors_and_chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.quabero.quabero_livechat.AppTestCase;
import com.quabero.quabero_livechat.MainActivity;
import com.quabero.quabero_livechat.QuabeRoService;
import com.quabero.quabero_livechat.R;
import com.quabero.quabero_livechat.StubChatServer.WebClient;
import com.quabero.quabero_livechat.chat_activity.ChatActivity;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Finds rows through `rowTexts` and `tabList`, which read the visible children of a tab's
 * RecyclerView.
 */
public class VisitorsAndChatsTest extends AppTestCase {
    /**
     * A fully described visitor shared by several tests. Spaces are percent-encoded as the query
     * form needs. The "DE" country code is later expected back lower-cased as "de".
     */
    static final String MIA = "name=Mia&countryCode=DE&countryName=Germany&city=Berlin&os=Windows%2010"
            + "&browser=Chrome%20120&url=https://shop.example/shoes&title=Shoes";

    @Test
    public void visitorsAreListedByStatusThenTimeAndCountedInTheTab() throws Exception {
        MainActivity main = signIn(ANNA, ANNA_PASSWORD).get();
        server.visitor("name=Older");
        // Waiting just over a second gives the two visitors different arrival times. The list must
        // then show the newer one above the older.
        Thread.sleep(1100);
        server.visitor("name=Newer");
        WebClient writer = server.visitor("name=Writer");
        waitUntil("the writer's session", () -> writer.sessionId != null);
        // Only this visitor sends a message, so only it should reach "incoming". It is expected
        // first in the list even though the other two are older.
        writer.socket.emit("message", "Hello?");

        RecyclerView list = tabList(main, VisitorsFragment.class);
        waitUntil("three rows", () -> rowTexts(list, R.id.visitorName).size() == 3
                && rowTexts(list, R.id.visitorStatus).contains("incoming"));
        assertEquals(Arrays.asList("Writer", "Newer", "Older"), rowTexts(list, R.id.visitorName));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.more_visitor_info).getVisibility());
        // The first row's online time is expected as "1 min", and the first tab's title carries
        // the visitor count.
        assertEquals("1 min", rowTexts(list, R.id.online_time).get(0));
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals("Visitors (3)", tabs.getTabAt(0).getText().toString());

        // Many visitors online for the same time sort without an error.
        int[] timeon = {0, 1, 1, 0, 2, 1, 2, 1, 1, 1, 1, 1, 1, 0, 0, 1, 2, 0, 0, 2, 2, 2, 1, 2, 2, 2, 1, 2, 0, 2, 1, 1};
        JSONArray crowd = new JSONArray();
        for (int i = 0; i < timeon.length; i++) {
            crowd.put(new JSONObject().put("visits", "1").put("title", "Shoes").put("url", "https://shop.example/").put("name", "V" + i)
                    .put("ip", "").put("country", "de").put("timeon", String.valueOf(timeon[i])).put("sessionid", "s" + i)
                    .put("status", "online").put("browser", "").put("os", "").put("id", "c" + i));
        }
        // Calls the socket's first "updateclients" listener directly with the site id and the JSON
        // text, as if the server had sent the update.
        QuabeRoService.getInstance().getSocket().listeners("updateclients").get(0).call(QuabeRoService.getInstance().getSiteId(), crowd.toString());
        waitUntil("the crowd listed", () -> "Visitors (32)".equals(String.valueOf(tabs.getTabAt(0).getText())));
        // With so many ties, "V0" is still expected at the top.
        assertEquals("V0", rowTexts(list, R.id.visitorName).get(0));
    }

    @Test
    public void moreVisitorInfoOffHidesTheRow() {
        // Stored before sign-in so the visitors list starts with more visitor info switched off.
        app().getSharedPreferences("QuabeRoFile", Context.MODE_PRIVATE).edit().putBoolean("activateMoreVisitorInfo", false).commit();
        MainActivity main = signIn(ANNA, ANNA_PASSWORD).get();
        server.visitor(MIA);
        RecyclerView list = tabList(main, VisitorsFragment.class);
        waitUntil("Mia listed", () -> rowTexts(list, R.id.visitorName).contains("Mia"));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.more_visitor_info).getVisibility());
    }

    @Test
    public void startingAChatOpensItAndServesTheVisitor() throws Exception {
        // One chat left before sign-in, so opening this chat uses up the last one.
        useData(data -> data.optJSONObject("site").put("chatsLeft", 1));
        MainActivity main = signIn(ANNA, ANNA_PASSWORD).get();
        WebClient mia = server.visitor(MIA);
        ChatActivity chat = startChat(main, mia).get();

        assertEquals(mia.sessionId, chat.getIntent().getStringExtra("EXTRA_SESSION_ID"));
        // The service must hold the chat as active under the visitor's session id, and the row
        // must turn to "served".
        assertTrue(QuabeRoService.getInstance().existInAllActiveChat(mia.sessionId));
        RecyclerView list = tabList(main, VisitorsFragment.class);
        waitUntil("served in the list", () -> rowTexts(list, R.id.visitorStatus).contains("served"));

        // An existing chat opens without asking, even with no chats left.
        waitUntil("the last chat used", () -> QuabeRoService.getInstance().getAgentsLeftChats() == 0);
        // The dialog shown before the tap is kept. After the tap the latest dialog must be the
        // same one, which shows the tap opened no new dialog while the chat activity was started.
        AlertDialog confirm = latestDialog();
        list.getChildAt(0).performClick();
        assertEquals(confirm, latestDialog());
        assertEquals(ChatActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVisitorServedByAnotherOperatorIsRefused() {
        MainActivity main = signIn(ANNA, ANNA_PASSWORD).get();
        WebClient mia = server.visitor(MIA);
        // A second operator on another device starts a chat with the same visitor, so this visitor
        // turns "served" without this operator being involved.
        WebClient ben = otherDevice("ben@shop.example", "ben-secret");
        waitUntil("Mia here", () -> mia.sessionId != null);
        ben.socket.emit("agentstartchat", mia.sessionId);

        RecyclerView list = tabList(main, VisitorsFragment.class);
        waitUntil("served in the list", () -> rowTexts(list, R.id.visitorStatus).contains("served"));
        list.getChildAt(0).performClick();
        // The tap must show the served-by-another-operator message and start no activity.
        assertEquals(main.getString(R.string.visitor_adapter_alert_dialog_served_by_other_operator_message), dialogText(latestDialog()));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void noChatsLeftRefusesANewChat() throws Exception {
        // No chats left from the start, so a tap on a new visitor must only show the limit
        // message.
        useData(data -> data.optJSONObject("site").put("chatsLeft", 0));
        MainActivity main = signIn(ANNA, ANNA_PASSWORD).get();
        server.visitor(MIA);
        RecyclerView list = tabList(main, VisitorsFragment.class);
        waitUntil("Mia listed", () -> rowTexts(list, R.id.visitorName).contains("Mia"));
        list.getChildAt(0).performClick();
        assertEquals(main.getString(R.string.visitor_adapter_alert_dialog_max_chat_limit_message), dialogText(latestDialog()));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void activeChatsAreRestoredAfterAServiceRestartWithTheirMarkers() {
        MainActivity main = signIn(ANNA, ANNA_PASSWORD).get();
        WebClient mia = server.visitor(MIA);
        // The chat screen is paused and stopped before the message arrives, so the message is kept
        // only in the service's store.
        startChat(main, mia).pause().stop();
        mia.socket.emit("message", "Do you have size 42?");
        waitUntil("the message stored", () -> QuabeRoService.getInstance().returnAllMessages().size() == 1);

        // After the restart, the active chat, its stored message and the lower-cased country code
        // must all be restored.
        QuabeRoService restarted = restartService();
        waitUntil("the chat restored", () -> restarted.getAllActiveChats().size() == 1
                && restarted.returnAllMessages().size() == 1 && restarted.getActiveChat(mia.sessionId).getCountryCode().equals("de"));
        assertEquals("Do you have size 42?", restarted.returnAllMessages().get(0).getMessage());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((androidx.viewpager.widget.ViewPager) again.findViewById(R.id.container)).setCurrentItem(1);
        RecyclerView chats = tabList(again, ActiveChatsFragment.class);
        waitUntil("the chat listed", () -> rowTexts(chats, R.id.visitorName).contains("Mia"));
        View row = chats.getChildAt(0);
        // While the visitor is connected, the row shows the active status and hides the left
        // marker.
        assertEquals(View.VISIBLE, row.findViewById(R.id.active_chat_status).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.active_chat_left_status).getVisibility());
        TabLayout tabs = again.findViewById(R.id.tabs);
        waitUntil("the count in the tab", () -> "Chats (1)".equals(String.valueOf(tabs.getTabAt(1).getText())));

        // Once the visitor's socket disconnects, the same single row must show the left marker.
        mia.socket.disconnect();
        waitUntil("the left marker", () -> chats.getChildCount() == 1
                && chats.getChildAt(0).findViewById(R.id.active_chat_left_status).getVisibility() == View.VISIBLE);
    }
}

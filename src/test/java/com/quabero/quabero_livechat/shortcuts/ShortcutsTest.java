/*
 * Covers picking a saved shortcut in a chat, and adding, editing and deleting shortcuts on the
 * manage screen. Robolectric only records the activities the app starts, so the tests take each
 * recorded intent and build that activity themselves, through `ShortcutsActivity` or
 * `AddShortcutActivity`. Results are fed back by hand with `receiveResult`. Row menus are driven
 * by calling the latest popup's listener. Checks read row texts, the service's shortcut list,
 * dialogs, toasts and the local broadcast manager.
 */
package com.quabero.quabero_livechat.shortcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quabero.quabero_livechat.AppTestCase;
import com.quabero.quabero_livechat.MainActivity;
import com.quabero.quabero_livechat.QuabeRoService;
import com.quabero.quabero_livechat.R;
import com.quabero.quabero_livechat.StubChatServer.WebClient;
import com.quabero.quabero_livechat.chat_activity.ChatActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Each test signs in afresh. The stub server serves two shortcuts, which both tests expect in the
 * same order.
 */
public class ShortcutsTest extends AppTestCase {

    /**
     * Picking a shortcut only fills the input: after settling, the visitor's socket must not have
     * received the text.
     */
    @Test
    public void aPickedShortcutLandsInTheMessageBoxUnsent() {
        WebClient mia = server.visitor("name=Mia");
        ChatActivity chat = startChat(signIn(ANNA, ANNA_PASSWORD).get(), mia).get();
        chat.findViewById(R.id.shortcuts_button).performClick();
        // The chat's shortcuts button starts the picker for a result. The recorded request
        // supplies both the picker's intent and the key for handing the result back.
        ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
        ShortcutsActivity picker = Robolectric.buildActivity(ShortcutsActivity.class, request.intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.shortcuts_recycler_view);
        assertEquals(Arrays.asList("Thank you for your visit.", "Hello! How can I help you?"), rowTexts(list, R.id.shortcut_to_use_text));

        // Row 1 is the second shortcut; clicking it must finish the picker with RESULT_OK and an
        // intent carrying the text.
        list.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(chat).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Hello! How can I help you?", ((EditText) chat.findViewById(R.id.message_input)).getText().toString());
        settle();
        assertFalse(mia.received.contains("Hello! How can I help you?"));
    }

    /**
     * The manage list lives in the main activity once the shortcuts drawer item is shown.
     */
    private static RecyclerView manageList(MainActivity main) {
        return main.findViewById(R.id.shortcuts_recycler_view);
    }

    /**
     * Builds the add screen and runs it through create, start and resume with the given intent, so
     * the same helper serves both adding and editing.
     */
    private static AddShortcutActivity openAdd(Intent intent) {
        return Robolectric.buildActivity(AddShortcutActivity.class, intent).setup().get();
    }

    /**
     * Sets the text and then triggers the save menu item. Any trimming or empty check happens
     * inside the activity's save handling.
     */
    private static void save(AddShortcutActivity add, String text) {
        ((EditText) add.findViewById(R.id.shortcut_edit_text)).setText(text);
        shadowOf(add).clickMenuItem(R.id.add_shortcut_action_save);
    }

    /**
     * Clicks the row's menu button, then calls the popup's listener with the chosen item, because
     * Robolectric shows no real popup to tap.
     */
    private static void pickFromRowMenu(RecyclerView list, int row, int item) {
        list.getChildAt(row).findViewById(R.id.manage_shortcuts_item_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void shortcutsAreListedAddedEditedAndDeleted() {
        MainActivity main = signIn(ANNA, ANNA_PASSWORD).get();
        tapDrawerItem(main, R.id.nav_shortcuts);
        RecyclerView list = manageList(main);
        waitUntil("the list", () -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("Thank you for your visit.", "Hello! How can I help you?"), rowTexts(list, R.id.shortcut_text));
        // Only the first of the two served rows shows the row menu. The second hides it and
        // carries the light triadic icon colour.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.manage_shortcuts_item_menu).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.manage_shortcuts_item_menu).getVisibility());
        assertEquals(main.getColor(R.color.colorTriadicFirstLight),
                ((ColorDrawable) list.getChildAt(1).findViewById(R.id.shortcut_icon).getBackground()).getColor());

        main.findViewById(R.id.fab).performClick();
        AddShortcutActivity add = openAdd(shadowOf(app()).getNextStartedActivity());
        ((Switch) add.findViewById(R.id.global_shortcut)).performClick();
        // The surrounding spaces must be trimmed: the list is expected to contain the text without
        // them.
        save(add, "  See you soon!  ");
        waitUntil("the new shortcut", () -> rowTexts(list, R.id.shortcut_text).contains("See you soon!"));
        assertEquals("global", QuabeRoService.getInstance().returnAgentShortcuts().get(0).getType());

        pickFromRowMenu(list, 0, R.id.manage_shortcuts_edit);
        Intent edit = shadowOf(app()).getNextStartedActivity();
        // The edit intent carries the current text under "oldShortcutText", so the add screen
        // knows which shortcut it replaces.
        assertEquals("See you soon!", edit.getStringExtra("oldShortcutText"));
        save(openAdd(edit), "See you very soon!");
        waitUntil("the edit", () -> rowTexts(list, R.id.shortcut_text).contains("See you very soon!"));
        // Three items after the edit shows the edit replaced the shortcut instead of adding one,
        // and the type stays "global".
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("global", QuabeRoService.getInstance().returnAgentShortcuts().get(0).getType());

        pickFromRowMenu(list, 0, R.id.manage_shortcuts_delete);
        // Deleting needs the confirm dialog's positive button; the count then falls back to the
        // two served shortcuts.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the deletion", () -> list.getAdapter().getItemCount() == 2);

        main.findViewById(R.id.fab).performClick();
        AddShortcutActivity blank = openAdd(shadowOf(app()).getNextStartedActivity());
        // Whitespace only is refused with the empty toast. No item is added and no further
        // activity is started.
        save(blank, "   ");
        assertEquals(blank.getString(R.string.activity_add_shortcut_toast_empty), latestToast());
        settle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // Once the screen is left for good, it hears no more shortcut updates.
        main.onBackPressed();
        // Idling the main looper lets the back press finish its teardown. `sendBroadcast` returns
        // false when no registered receiver matches the action, which proves the receiver was
        // removed.
        shadowOf(main.getMainLooper()).idle();
        assertFalse(LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("update-shortcuts").putExtra("update-shortcuts", "true")));
    }
}

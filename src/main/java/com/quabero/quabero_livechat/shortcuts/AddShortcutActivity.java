/*
 * Lets the user write a new shortcut or edit an existing one, then sends it to the server over the
 * service's socket. onCreate reads three intent extras. A non-empty oldShortcutText switches to
 * edit mode, fills in the text field and sets the global switch from oldShortcutType. The switch
 * listener keeps isShortcutGlobal in step with the switch, and the save menu action turns that
 * flag into the type string "global" or "private" before emitting a saveshortcut event. The back
 * key closes the screen without emitting anything.
 */
package com.quabero.quabero_livechat.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quabero.quabero_livechat.Log;
import com.quabero.quabero_livechat.QuabeRoService;
import com.quabero.quabero_livechat.R;

import io.socket.client.Socket;

public class AddShortcutActivity extends AppCompatActivity {

    private static final String TAG = "AddShortcutActivity";

    /**
     * Taken from the service in onCreate; stays null if the service has no socket at that moment.
     */
    private Socket mSocket;

    /**
     * Set only when onCreate gets a non-empty oldShortcutText; decides whether the save event
     * carries the old id.
     */
    private boolean isEditMode = false;
    private String oldShortcutText;
    private String oldShortcutId;
    private String oldShortcutType;
    /**
     * Mirrors the global switch: onCreate and the switch listener set it, and save reads it to
     * pick the type string.
     */
    private boolean isShortcutGlobal;

    public AddShortcutActivity() {
        isShortcutGlobal = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_shortcut);
        final Switch globalShortcuts = findViewById(R.id.global_shortcut);
        globalShortcuts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the switch after the click so the flag matches what the user now sees.
                isShortcutGlobal = globalShortcuts.isChecked();
                Log.i(TAG, "[switch] is global: " + isShortcutGlobal);
            }
        });
        if (QuabeRoService.getInstance().getSocket() != null) {
            mSocket = QuabeRoService.getInstance().getSocket();
        }
        oldShortcutText = getIntent().getStringExtra("oldShortcutText");
        oldShortcutId = getIntent().getStringExtra("oldShortcutId");
        oldShortcutType = getIntent().getStringExtra("oldShortcutType");
        // An absent or empty text extra means a new shortcut. In edit mode oldShortcutType is
        // expected to be present, since equals is called on it directly.
        if (oldShortcutText != null && !oldShortcutText.isEmpty()) {
            isEditMode = true;
            setTitle(R.string.activity_add_shortcut_title_edit);
            EditText editTextView = findViewById(R.id.shortcut_edit_text);
            editTextView.setText(oldShortcutText);
            // Puts the cursor after the last character, e.g. at index 5 for "Hello".
            editTextView.setSelection(editTextView.getText().length());
            final Switch existsGlobalShortcuts = findViewById(R.id.global_shortcut);
            existsGlobalShortcuts.setChecked(oldShortcutType.equals("global"));
            isShortcutGlobal = oldShortcutType.equals("global");
        } else {
            setTitle(R.string.activity_add_shortcut_title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_shortcut, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.add_shortcut_action_save) {
            Log.i("add-shortcut", "Save Button clicked!");
            String shortcutText = ((EditText) findViewById(R.id.shortcut_edit_text)).getText().toString();
            // Defaults to private; only a set global flag changes it.
            String shortcutType = "private";
            if (isShortcutGlobal) {
                shortcutType = "global";
            }
            // Trimming first means input of only spaces counts as empty and takes the else branch.
            shortcutText = shortcutText.trim();
            if (!shortcutText.isEmpty()) {
                Toast.makeText(getBaseContext(), getString(R.string.activity_add_shortcut_toast_saved), Toast.LENGTH_LONG).show();
                // The event arguments are id, an empty second value, text and type. Edit passes
                // the old id, so the existing shortcut is targeted; a new shortcut passes an empty
                // id.
                if (isEditMode) {
                    Log.i(TAG, "[Emit - saveshortcut]");
                    mSocket.emit("saveshortcut", oldShortcutId, "", shortcutText, shortcutType);
                } else {
                    mSocket.emit("saveshortcut", "", "", shortcutText, shortcutType);
                }
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.activity_add_shortcut_toast_empty), Toast.LENGTH_LONG).show();
                Intent returnIntent = new Intent();
                // Only the empty case sets a result; the save branch finishes without one.
                setResult(Activity.RESULT_CANCELED, returnIntent);
            }
            // Both branches close the screen, so an empty save also leaves it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling to show a not-saved notice; nothing is emitted.
        Toast.makeText(getBaseContext(), getString(R.string.activity_add_shortcut_toast_not_saved), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

}

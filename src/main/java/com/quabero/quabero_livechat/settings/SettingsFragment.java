/*
 * Shows a settings screen whose checkboxes and, below Android O, a notification-sound spinner read
 * and write entries in a private SharedPreferences file. onCreateView inflates the layout, takes
 * the socket from the QuabeRoService singleton and wires the spinner. onResume loads each checkbox
 * state, attaches listeners, and registers a receiver that enables or disables the controls when
 * socket connection broadcasts arrive. onPause unregisters that receiver. Turning the new-visitor
 * notification on or off also emits a socket event carrying 1 or 0. From Android O the sound,
 * vibration and spinner controls are not wired; a text view opens the system notification settings
 * for the app instead.
 */
package com.quabero.quabero_livechat.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;

import com.quabero.quabero_livechat.Log;
import com.quabero.quabero_livechat.QuabeRoService;
import com.quabero.quabero_livechat.R;

import io.socket.client.Socket;

public class SettingsFragment extends Fragment {

    /**
     * Tag passed to the app's Log wrapper for every message in this fragment except the
     * new-visitor ones, which use their own tag.
     */
    private static final String TAG = "Settings";

    // Notification sound variables
    private boolean allowToPlaySound;

    /**
     * Assigned only below Android O in onCreateView. The onResume branch that uses it runs under
     * the same version check.
     */
    Spinner spinner;

    // Socket.IO variables
    private Socket mSocket;

    /**
     * Every read and write in this fragment goes to this one private preferences file, so all
     * setting keys share it.
     */
    private static final String PREFS_FILE_NAME = "QuabeRoFile";
    /**
     * A new receiver is created on each onResume and unregistered in onPause, so at most one is
     * registered per resume cycle.
     */
    protected BroadcastReceiver mReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called for the fragment. That callback
        // clears the menu, so the activity's items are hidden while this screen shows.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reset each time the view is built, so the spinner's first automatic selection callback
        // does not play a preview sound.
        allowToPlaySound = false;

        View rootView = inflater.inflate(R.layout.fragment_settings, null);

        // Set up Socket.IO
        if (QuabeRoService.getInstance().getSocket() != null) {mSocket = QuabeRoService.getInstance().getSocket();}

        // Notification Sounds Spinner
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The spinner is set up only below Android O, where the app itself picks the
            // notification sound.
            spinner = rootView.findViewById(R.id.settings_notification_sounds_spinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.notification_sounds_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // A stored position defaults to 0, the first sound. After layout, setSelection leads
            // to one onItemSelected call, which reapplies that sound and arms allowToPlaySound.
            int spinnerPosition = getUserPreferredNotificationSound();
            spinner.setSelection(spinnerPosition);
            spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                    Log.i(TAG, "onItemSelected called");
                    // Maps the position to a raw sound resource through setNotificationSound.
                    // Positions outside 0 to 7 leave the service's selection unchanged.
                    setNotificationSound(position); // set notification sound according to the user selection
                    // Persists the position so getUserPreferredNotificationSound restores it the
                    // next time the view is created.
                    setUserPreferredNotificationSoundPosition(position);

                    // The first selection is the initial one, so no preview sound is played for it
                    if (allowToPlaySound) {
                        // QuabeRoService plays the sound just chosen, as a preview.
                        QuabeRoService.getInstance().playRingtone();
                    }
                    // Set after the check, so the initial selection is silent and every later user
                    // selection previews its sound.
                    allowToPlaySound = true;
                }
                public void onNothingSelected(AdapterView<?> arg0) {}
            });
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Socket.Io.
        if (QuabeRoService.getInstance() != null && !QuabeRoService.getInstance().getIsSocketConnected()) {
            // Controls are disabled only when the service exists and reports no connection. If
            // getInstance() returns null, the else branch enables everything.
            disableAllSettingsActions();
        } else {
            enableAllSettingsActions();
        }
        // The receiver reads only the extra "serviceMsgSocketConnection". Broadcasts without it,
        // or with any value other than the two handled strings, change nothing.
        IntentFilter intentFilter = new IntentFilter("android.intent.action.MAIN");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String receivedServiceMessage = intent.getStringExtra("serviceMsgSocketConnection");
                if (receivedServiceMessage != null && receivedServiceMessage.equals("socketIsConnected")) {
                    Log.i(TAG, "Socket reconnected...");
                    enableAllSettingsActions();
                } else if (receivedServiceMessage != null && receivedServiceMessage.equals("socketIsDisconnected")) {
                    // Display Toast
                    QuabeRoService.getInstance().showToast(getString(R.string.service_toast_no_connection), true);
                    disableAllSettingsActions();
                }
            }
        };

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The receiver is
        // registered on the activity context, and onPause removes it from that same context.
        ContextCompat.registerReceiver(getActivity(), mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);   // register the inbroadcastreceiver

        // Set toolbar title
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.main_activity_fragment_setting_title);

        // Settings - more info for visitors mode
        SharedPreferences userPreferences = getActivity().getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        CheckBox checkBox = getView().findViewById(R.id.settings_more_info_for_visitors);
        // More visitor info defaults to on. This default must match the one passed to
        // toggleUserPreferences below, or the first toggle writes the same value the box already
        // shows.
        checkBox.setChecked(userPreferences.getBoolean("activateMoreVisitorInfo", true));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i(TAG, "setOnCheckedChangeListener [Activate More Visitor Info Setting], isChecked: " + isChecked);
                // Flips the stored value rather than writing isChecked. For example, with no entry
                // and default true, the box shows checked, and unchecking it writes false.
                toggleUserPreferences("activateMoreVisitorInfo", true);
            }
        });

        // Settings - new notification notification for visitors
        CheckBox checkBoxNewVisitors = getView().findViewById(R.id.settings_new_visitor_notification);
        // New-visitor notifications default to off, matching the false passed to
        // toggleUserPreferences in the listener.
        checkBoxNewVisitors.setChecked(userPreferences.getBoolean("activateNotificationsForNewVisitors", false));
        checkBoxNewVisitors.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i(TAG, "setOnCheckedChangeListener [Activate Notification For New Visitors Setting], isChecked: " + isChecked);
                toggleUserPreferences("activateNotificationsForNewVisitors", false);
                if (isChecked == true) {
                    // Notify server for new notifications about new visitors
                    Log.i("#6", "Settings -> new visitor notification: ON");
                    // Uses mSocket, captured in onCreateView. The server receives 1 to add this
                    // device to the new-visitor recipients and 0 to remove it.
                    mSocket.emit("androidnewvisitornotif", 1);
                } else {
                    // Notify server to remove him from the recipients of notifications
                    Log.i("#6", "Settings -> new visitor notification: OFF");
                    mSocket.emit("androidnewvisitornotif", 0);
                }
            }
        });

        // Settings - show background image on visitors' browser page
        CheckBox checkBoxBackgroundImage = getView().findViewById(R.id.settings_background_image);
        // The background-image setting defaults to off. The listener only flips the stored flag
        // and sends nothing over the socket.
        checkBoxBackgroundImage.setChecked(userPreferences.getBoolean("activateBackgroundImage", false));
        checkBoxBackgroundImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i(TAG, "setOnCheckedChangeListener [Background Image Setting], isChecked: " + isChecked);

                // Toggle an entry for this setting in SharedPreferences
                toggleUserPreferences("activateBackgroundImage", false);

            }
        });

        // From Android O, notification sound and vibration are controlled per channel by the
        // system, so the app links to the system screen instead of offering its own controls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Forward to app settings button
            TextView androidSettings = getView().findViewById(R.id.notification_settings);
            androidSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent settingsIntent = new Intent();
                    settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    // EXTRA_APP_PACKAGE tells the system settings screen which app's notification
                    // page to open.
                    settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                    startActivity(settingsIntent);
                }
            });
        } else {
            //  Settings - Sound
            checkBox = getView().findViewById(R.id.settings_sound);
            // Sound defaults to on. The spinner's enabled state follows this box, and the spinner
            // header turns grey while sound is off.
            checkBox.setChecked(userPreferences.getBoolean("activateRingtone", true));
            // enable/disable sound from selecting notification sounds
            if (checkBox.isChecked()) {
                spinner.setEnabled(true);
                spinner.setClickable(true);
            } else {
                spinner.setEnabled(false);
                spinner.setClickable(false);
                ((TextView) getView().findViewById(R.id.settings_notification_sound_header)).setTextColor(getResources().getColor(R.color.colorGrey));
            }
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Toggle an entry for this setting in SharedPreferences
                    toggleUserPreferences("activateRingtone", true);
                    // enable/disable sound from selecting notification sounds
                    if (isChecked) {
                        // Turning sound back on restores the header to the dark text color
                        // alongside the enabled spinner.
                        spinner.setEnabled(true);
                        spinner.setClickable(true);
                        ((TextView) getView().findViewById(R.id.settings_notification_sound_header)).setTextColor(getResources().getColor(android.R.color.background_dark));
                    } else {
                        spinner.setEnabled(false);
                        spinner.setClickable(false);
                        ((TextView) getView().findViewById(R.id.settings_notification_sound_header)).setTextColor(getResources().getColor(R.color.colorGrey));
                    }
                }
            });

            // Settings - Vibration
            checkBox = getView().findViewById(R.id.settings_vibration);
            // Vibration defaults to on. The listener only flips the stored flag.
            checkBox.setChecked(userPreferences.getBoolean("activateVibration", true));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.i(TAG, "setOnCheckedChangeListener [Vibration Setting], isChecked: " + isChecked);
                    toggleUserPreferences("activateVibration", true);

                }
            });
        }
    }

    /**
     * Reads the current value, falling back to defaultValue when the key is absent, and writes its
     * negation. For example, an absent key with default false becomes true. The new value is
     * returned, but every caller here ignores it.
     */
    private boolean toggleUserPreferences(String key, boolean defaultValue) {
        SharedPreferences userPreferences = getActivity().getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        boolean prefValue = !userPreferences.getBoolean(key, defaultValue);
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putBoolean(key, prefValue);
        // commit writes synchronously on the calling thread, so the value is on disk before the
        // listener returns.
        editor.commit();
        return prefValue;
    }

    private int getUserPreferredNotificationSound() {
        SharedPreferences userPreferences = getActivity().getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Returns 0 when nothing has been saved, which selects the first spinner entry.
        return userPreferences.getInt("selected_notification_sound_position", 0);
    }

    private void setUserPreferredNotificationSoundPosition(int position) {
        SharedPreferences userPreferences = getActivity().getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putInt("selected_notification_sound_position", position);
        // Saved synchronously with commit, the same way as toggleUserPreferences.
        editor.commit();
    }

    private void setNotificationSound(int position) {
        // Spinner position n selects raw resource incoming_sound(n+1); for example, position 2
        // selects incoming_sound3. The eight cases cover positions 0 to 7, and any other position
        // makes no call.
        switch (position) {
            case 0:
                QuabeRoService.getInstance().setSelectedNotificationSound(R.raw.incoming_sound1);
                break;
            case 1:
                QuabeRoService.getInstance().setSelectedNotificationSound(R.raw.incoming_sound2);
                break;
            case 2:
                QuabeRoService.getInstance().setSelectedNotificationSound(R.raw.incoming_sound3);
                break;
            case 3:
                QuabeRoService.getInstance().setSelectedNotificationSound(R.raw.incoming_sound4);
                break;
            case 4:
                QuabeRoService.getInstance().setSelectedNotificationSound(R.raw.incoming_sound5);
                break;
            case 5:
                QuabeRoService.getInstance().setSelectedNotificationSound(R.raw.incoming_sound6);
                break;
            case 6:
                QuabeRoService.getInstance().setSelectedNotificationSound(R.raw.incoming_sound7);
                break;
            case 7:
                QuabeRoService.getInstance().setSelectedNotificationSound(R.raw.incoming_sound8);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered on that context, which is why the call is wrapped in a try block.
            getActivity().unregisterReceiver(mReceiver); // Unregister the receiver
        } catch (Exception e) {
            // Ignored: the receiver may not be registered
        }
    }

    /**
     * Disables every setting control while the socket is down. Below Android O it also disables
     * sound, vibration and the spinner and greys the header. The spinner here is a local lookup of
     * the same view as the field.
     */
    private void disableAllSettingsActions () {
        CheckBox checkMIV = getView().findViewById(R.id.settings_more_info_for_visitors);
        CheckBox checkNNV = getView().findViewById(R.id.settings_new_visitor_notification);
        CheckBox checkBoxBackgroundImage = getView().findViewById(R.id.settings_background_image);
        checkMIV.setEnabled(false);
        checkNNV.setEnabled(false);
        checkBoxBackgroundImage.setEnabled(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            CheckBox checkSO = getView().findViewById(R.id.settings_sound);
            CheckBox checkVI = getView().findViewById(R.id.settings_vibration);
            Spinner spinner = getView().findViewById(R.id.settings_notification_sounds_spinner);
            checkSO.setEnabled(false);
            checkVI.setEnabled(false);
            spinner.setEnabled(false);
            ((TextView) getView().findViewById(R.id.settings_notification_sound_header)).setTextColor(getResources().getColor(R.color.colorGrey));
        }
    }

    /**
     * Re-enables the controls. Below Android O the spinner is enabled only when the sound box is
     * checked, so reconnecting does not unlock sound selection while sound is off.
     */
    private void enableAllSettingsActions() {
        CheckBox checkMIV = getView().findViewById(R.id.settings_more_info_for_visitors);
        CheckBox checkNNV = getView().findViewById(R.id.settings_new_visitor_notification);
        CheckBox checkBoxBackgroundImage = getView().findViewById(R.id.settings_background_image);
        checkMIV.setEnabled(true);
        checkNNV.setEnabled(true);
        checkBoxBackgroundImage.setEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            CheckBox checkSO = getView().findViewById(R.id.settings_sound);
            CheckBox checkVI = getView().findViewById(R.id.settings_vibration);
            Spinner spinner = getView().findViewById(R.id.settings_notification_sounds_spinner);
            checkSO.setEnabled(true);
            checkVI.setEnabled(true);

            // enable/disable sound from selecting notification sounds
            if (checkSO.isChecked()) {
                spinner.setEnabled(true);
                spinner.setClickable(true);
                ((TextView) getView().findViewById(R.id.settings_notification_sound_header)).setTextColor(getResources().getColor(android.R.color.background_dark));
            } else {
                spinner.setEnabled(false);
                spinner.setClickable(false);
                ((TextView) getView().findViewById(R.id.settings_notification_sound_header)).setTextColor(getResources().getColor(R.color.colorGrey));
            }
        }
    }
}

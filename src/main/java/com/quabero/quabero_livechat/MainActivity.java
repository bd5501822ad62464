/*
 * Runs the agent's main screen. A navigation drawer swaps fragments into one frame, opens other
 * activities or logs out, and two drawer switches send the agent's availability and the AI bot's
 * on/off state over the socket held by QuabeRoService. onCreate offers an immediate Play update,
 * installs the chat tab fragment and wires the toolbar, drawer and switches. onResume goes to
 * LoginActivity when no service instance exists; otherwise it requests the bot status, refreshes
 * the drawer each time it opens and registers a receiver for credential failures. onPause closes
 * the drawer and unregisters that receiver, so each registration is matched by a removal.
 */
package com.quabero.quabero_livechat;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quabero.quabero_livechat.about.AboutUsActivity;
import com.quabero.quabero_livechat.blocked.BlockedVisitorsFragment;
import com.quabero.quabero_livechat.login.LoginActivity;
import com.quabero.quabero_livechat.settings.SettingsFragment;
import com.quabero.quabero_livechat.shortcuts.ManageShortcutsFragment;
import com.quabero.quabero_livechat.visitors_and_chats.TabFragment;

import io.socket.client.Socket;

/**
 * Main screen with a navigation drawer and one content frame whose fragment is swapped per drawer
 * item. It reads socket, status and credits from the QuabeRoService singleton, and on resume it
 * sends the user to LoginActivity whenever that instance is null.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * SharedPreferences file read and written by onResume, the drawer listener and the broadcast
     * receiver; it holds the "stayConnected" flag and the "userName" shown in the drawer header.
     */
    private final static String PREFS_FILE_NAME = "QuabeRoFile";

    /**
     * Request code passed with the immediate in-app update flow started in onCreate.
     */
    private static final int MY_REQUEST_CODE = 100;

    private final static String TAG = "MainActivity";





    /**
     * Analytics handle obtained once in onCreate, after FirebaseApp.initializeApp.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    DrawerLayout mDrawerLayout;
    FragmentManager mFragmentManager;
    FragmentTransaction mFragmentTransaction;
    NavigationView mNavigationView;


    /**
     * Holds the TabFragment placed into frame_content in onCreate; drawer selections build their
     * own fragment instances and do not update this field.
     */
    private Fragment mFragment = null;


    /**
     * Set by a back press on the chat tab and reset by a task posted 2000 ms later; a second press
     * while it is still true sends the user to the home screen.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Fetched again from QuabeRoService before every emit, so each emit uses whatever socket the
     * service holds at that moment.
     */
    private Socket mSocket;

    /**
     * Both switches live inside the action views of two drawer menu items and are looked up in
     * onCreate.
     */
    private SwitchCompat statusSwitcher;
    private SwitchCompat chatBotAiSwitcher;
    private Toolbar toolbar;

    /**
     * A new receiver is created and registered in each onResume that finds a service instance, and
     * onPause unregisters it.
     */
    BroadcastReceiver mReceiver;

    /**
     * Index stored for each drawer choice: 0 chat, 1 shortcuts, 2 blocked visitors, 3 settings, 4
     * about; in this class it is only written to the log in onBackPressed.
     */
    private int lastSelectedDrawerPosition;



    /**
     * Builds the screen; the later steps need the drawer, menu and fragment manager found here
     * before listeners can be attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // In-app update check
        AppUpdateManager mAppUpdateManager = AppUpdateManagerFactory.create(this);
        // The update check runs asynchronously, and its listener fires after onCreate has already
        // finished building the UI.
        Task<AppUpdateInfo> appUpdateInfoTask = mAppUpdateManager.getAppUpdateInfo();

        // The blocking full-screen update flow starts only when an update is available and the
        // immediate type is allowed; in every other case nothing happens.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            //FOR IMMEDIATE
            if(appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))){

                // A SendIntentException from starting the flow is only printed, so the activity
                // carries on without updating.
                try {
                    mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, MY_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }

            }

        });


        // Reset to the chat index because onCreate always shows TabFragment first.
        lastSelectedDrawerPosition = 0;




        Log.i("*Back", "***  onCreate Creation *** Back = false");



        // Obtain the FirebaseAnalytics instance.

        FirebaseApp.initializeApp(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);






        mDrawerLayout =   findViewById(R.id.main_activity_drawer_layout);
        mNavigationView = findViewById(R.id.main_activity_drawer_nav_view);
        mFragmentManager = getSupportFragmentManager();

        // mFragment is a field that starts at null, so on every new instance this check takes the
        // null branch; it only logs.
        if(mFragment == null)
            Log.i("TabFragment","mFragment == null");
        else
            Log.i("TabFragment","mFragment != null");


        Log.i("TabFragment","onCreate [MainActivity]");
        // The tab fragment is committed under the tag "TAB_FRAGMENT", which onBackPressed and
        // highLightDrawerSelectedItem look up. It is not added to the back stack, so it stays the
        // bottom screen that back presses return to.
        mFragment = new TabFragment();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.frame_content, mFragment, "TAB_FRAGMENT").commit();


        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // The title is cleared before the toolbar becomes the action bar, so no app name appears
        // beside the drawer icon.
        setSupportActionBar(toolbar);



        // Only logs whether the service exists; nothing here starts it.
        if (QuabeRoService.getInstance() == null) {
            Log.i("MainActivity"," onCreate --- service is not running!");
        }
        else {
            Log.i("MainActivity","onCreate --- service is already running!");

        }




        final DrawerLayout drawer = findViewById(R.id.main_activity_drawer_layout);

        // The toggle ties the toolbar's navigation icon to the drawer, and syncState sets the icon
        // to match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();


        final NavigationView navigationView = findViewById(R.id.main_activity_drawer_nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        final Menu menu = navigationView.getMenu();
        // If either menu item has no action view, getActionView returns null and the findViewById
        // calls below throw.
        final MenuItem statusMenuItem = menu.findItem(R.id.online_status_switch);
        final View statusActionView = MenuItemCompat.getActionView(statusMenuItem);
        final MenuItem chatBotMenuItem = menu.findItem(R.id.chat_ai_bot_switch);
        final View chatBotActionView = MenuItemCompat.getActionView(chatBotMenuItem);



        statusSwitcher = statusActionView.findViewById(R.id.status_switcher);

        chatBotAiSwitcher = chatBotActionView.findViewById(R.id.chatbot_switcher);

        // getInstance returns null when no service exists; the resulting exception is logged and
        // sent to Crashlytics, and the switch keeps its layout state.
        try {
            // in start of activity... which value has the agent status?
            int agentStatus = QuabeRoService.getInstance().returnAgentStatus();
            // An agent status of 1 means online and checks the switch; any other value unchecks
            // it.
            if ( agentStatus == 1) {
                statusSwitcher.setChecked(true);
            }
            else statusSwitcher.setChecked(false);
        }
        catch(Exception e) {
            Log.e("MainActivity", "Exception in MainActivity: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);

        }

        // By the time onClick runs the switch has already toggled, so isChecked is the state being
        // requested. With no service instance the click sends nothing and the new position stays.
        statusSwitcher.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                Log.i("MainActivity", " statusSwitcher:" + statusSwitcher.isChecked() );
                if (QuabeRoService.getInstance() != null) {
                    if ( QuabeRoService.getInstance().getIsSocketConnected()) {
                        changeAgentStatus( statusSwitcher.isChecked() );
                    }
                    else {

                        Log.i("MainActivity", " statusSwitcher:" + statusSwitcher.isChecked()  + " no internet!!!!!!!");
                        // Without a socket connection the toggle is undone 150 ms later by
                        // flipping the switch back, and a no-connection toast is shown, so the
                        // switch returns to the state it had before the tap.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                statusSwitcher.setChecked(!statusSwitcher.isChecked());
                                Log.i("MainActivity", " after 300 ms , statusSwitcher:" + statusSwitcher.isChecked());
                            }
                        }, 150L);

                        QuabeRoService.getInstance().showToast(getString(R.string.service_toast_no_connection), true);
                        Log.i("MainActivity", " statusSwitcher:" + statusSwitcher.isChecked()  );
                    }
                }
            }
        });



        // Same pattern as the status switch: emit when connected, otherwise flip the switch back
        // after 150 ms and show the no-connection toast.
        chatBotAiSwitcher.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                Log.i("MainActivity", " chatBotSwitcher:" + chatBotAiSwitcher.isChecked() );
                if (QuabeRoService.getInstance() != null) {
                    if ( QuabeRoService.getInstance().getIsSocketConnected()) {
                        changeAiChatBotStatus(chatBotAiSwitcher.isChecked() );
                    }
                    else{
                        Log.i("MainActivity", " chatBotSwitcher:" + chatBotAiSwitcher.isChecked()  + " no internet!!!!!!!");
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                chatBotAiSwitcher.setChecked(!chatBotAiSwitcher.isChecked());
                                Log.i("MainActivity", " after 300 ms , chatBotSwitcher:" + chatBotAiSwitcher.isChecked());
                            }
                        }, 150L);

                        QuabeRoService.getInstance().showToast(getString(R.string.service_toast_no_connection), true);
                        Log.i("MainActivity", " chatBotSwitcher:" + chatBotAiSwitcher.isChecked()  );
                    }
                }
            }
        });



        // Checked on every create. "Enable" opens the system notification settings page for this
        // package; "Not now" just dismisses the dialog.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            new AlertDialog.Builder(this)
                    .setTitle("Enable Notifications")
                    .setMessage("For an optimal experience and to ensure you receive chat messages even when the app is not active on your screen, please enable notifications for this application.")
                    .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("Not now", null)  // This closes the dialog without taking action
                    .show();
        }



    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    /**
     * Runs on every return to the screen. It either redirects to login or rebuilds the drawer
     * listener and the receiver.
     */
    @Override
    protected void onResume() {
        super.onResume();


        Log.i("Bug #4", "[onResume] service exists:" + (QuabeRoService.getInstance() != null) );


        // With no service instance there is no session, so LoginActivity is started and
        // stayConnected is stored as false with a synchronous commit. This activity is not
        // finished and stays beneath the login screen.
        if (QuabeRoService.getInstance() == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);

            SharedPreferences mPrefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mPrefs.edit();

            mEditor.putBoolean("stayConnected", false);
            mEditor.commit();

        }
        else {

            // Asks the server for this site's bot status; onDrawerOpened later reads the value
            // back through getAiBotStatus.
            int siteId =  QuabeRoService.getInstance().getSiteId();
            Log.i("MainActivity", "[***] ask to get AiBotStatus... | with siteId: " + siteId);
            mSocket = QuabeRoService.getInstance().getSocket();
            mSocket.emit("getAiBotStatus", siteId );


            final DrawerLayout drawerLayout = findViewById(R.id.main_activity_drawer_layout);

            if((drawerLayout != null ) && (drawerLayout instanceof DrawerLayout )) {

                highLightDrawerSelectedItem();

                // setDrawerListener holds a single listener, so this replaces whatever was set
                // before, including the toggle from onCreate; every resume installs a fresh
                // listener.
                drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                    @Override
                    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

                        // Re-run on every slide frame so the checked drawer item matches whichever
                        // tagged fragment is currently visible.
                        highLightDrawerSelectedItem();
                    }

                    @Override
                    public void onDrawerOpened(@NonNull View drawerView) {

                        // The header text is refreshed each time the drawer opens, so a user name
                        // or credit count that changed while it was closed is shown.
                        SharedPreferences mPrefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
                        String tempUserName = mPrefs.getString("userName", "");
                        TextView mTextViewUserName = findViewById(R.id.activity_main_drawer_username);
                        mTextViewUserName.setText(tempUserName);

                        // Starts empty so that a missing service, or a getter that throws, shows
                        // blank text instead of crashing the listener.
                        String leftCreditsMessage = "";
                        try {
                            leftCreditsMessage = QuabeRoService.getInstance().getAgentsLeftCreditsMessage();
                        } catch (Exception e) {
                        }
                        TextView mTextViewLeftCredits = findViewById(R.id.activity_main_drawer_left_credits);
                        mTextViewLeftCredits.setText(leftCreditsMessage);


                        String leftAiBotCreditsMessage = "";
                        try {
                            leftAiBotCreditsMessage = QuabeRoService.getInstance().getAgentsLeftAiBotCreditsMessage();
                        } catch (Exception e) {
                        }

                        chatBotAiSwitcher.setText(leftAiBotCreditsMessage);


                        // Both switches can only be used with a live socket; otherwise they are
                        // disabled, so no emit can be attempted while offline.
                        if ( QuabeRoService.getInstance() != null && QuabeRoService.getInstance().getIsSocketConnected()) {
                            statusSwitcher.setEnabled(true);

                            if (QuabeRoService.getInstance().getAiBotStatus() == 1) {
                                Log.i("MainActivity", "[***] aiChatBot -> ON");
                                chatBotAiSwitcher.setChecked(true);
                            }
                            else {
                                Log.i("MainActivity", "[***] aiChatBot -> OFF");
                                chatBotAiSwitcher.setChecked(false);
                            }
                            Log.i("MainActivity", "*->" + QuabeRoService.getInstance().getLeftAiBotChats());
                            // The bot switch is enabled only while the remaining bot chats are
                            // above zero; at 0 or below it stays disabled, which matches the toast
                            // in onNavigationItemSelected.
                            if (QuabeRoService.getInstance().getLeftAiBotChats() > 0) {
                                chatBotAiSwitcher.setEnabled(true);
                            }
                            else {
                                chatBotAiSwitcher.setEnabled(false);
                            }

                        }
                        else {
                            statusSwitcher.setEnabled(false);
                            chatBotAiSwitcher.setEnabled(false);
                        }

                    }

                    @Override
                    public void onDrawerClosed(@NonNull View drawerView) {

                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {

                    }
                });

            }

            // Filtered on ACTION_MAIN and registered as not exported, so only broadcasts from
            // inside this app with that action reach it.
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String fetchMessage = intent.getStringExtra("serviceMsg");
                    // A missing "serviceMsg" extra becomes an empty string, so the equals check
                    // below cannot throw.
                    fetchMessage = fetchMessage == null ? "" : fetchMessage;

                    // Only "wronguserpass" is acted on: stayConnected is cleared and LoginActivity
                    // is opened. Every other message is ignored.
                    if (fetchMessage.equals("wronguserpass")) {


                        SharedPreferences mPrefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
                        SharedPreferences.Editor mEditor = mPrefs.edit();

                        mEditor.putBoolean("stayConnected", false);
                        mEditor.commit();


                        //exit main and login
                        Intent intent2 = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(intent2);

                    }
                }
            };
            ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }



    }


    /**
     * Closes the drawer and removes the receiver registered in onResume.
     */
    @Override
    public void onPause(){
        super.onPause();

        Log.i("Bug #4","[onPause] is called!");
        final DrawerLayout drawerLayout = findViewById(R.id.main_activity_drawer_layout);

        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }

        // unregisterReceiver throws when the receiver is not currently registered, for example
        // when onResume took the login branch; the catch swallows that.
        try {
            unregisterReceiver(mReceiver);
        }
        catch(Exception e) {

        }
    }


    /**
     * Back either closes the drawer, applies a press-twice rule on the chat tab, or falls through
     * to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.main_activity_drawer_layout);

        boolean twiceCloseApp = false;


        // When the drawer is open, back only closes it and nothing else happens.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else {


            Log.i("MainActivity", "------------------------------------- Back is pressed!");

            Log.i("MainActivity", "Active menu num:" + lastSelectedDrawerPosition);

            Fragment fragment = getSupportFragmentManager().findFragmentByTag("TAB_FRAGMENT");

            // The press-twice rule applies only while the tab fragment is visible. On other
            // screens the default back pops the back-stack entry added by the drawer selection.
            if ((fragment != null) && fragment.isVisible()) {
                // TabFragment
                twiceCloseApp = true;
            }


            if (twiceCloseApp) {
                // Example: a press at 0 s sets the flag and shows the toast, a press at 1.5 s
                // finds it true and opens the home screen, and at 2 s the flag clears. The
                // activity is only moved behind the launcher, not finished.
                if (doubleBackToExitPressedOnce) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, R.string.main_activity_exit_app_double_check_message, Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce=false;
                    }
                }, 2000);
            }
            else  super.onBackPressed();
        }

        // Runs after every back press so the checked drawer item follows the fragment now on
        // screen.
        highLightDrawerSelectedItem();

    }




    /**
     * Each branch records a drawer position, changes the content or starts an activity, and
     * usually closes the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        DrawerLayout drawer = findViewById(R.id.main_activity_drawer_layout);

        if (id == R.id.nav_chat_window) {

            lastSelectedDrawerPosition = 0;

            // A new fragment is built and added to the back stack on every choice, so repeated
            // selections stack entries that back presses remove one at a time.
            Fragment chatWindow = new TabFragment();

            // Insert the fragment by replacing any existing fragment
            mFragmentManager.beginTransaction()
                    .replace(R.id.frame_content, chatWindow, "TAB_FRAGMENT")
                    .addToBackStack(null)
                    .commit();

            toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle("");

            drawer.closeDrawer(GravityCompat.START);

        }
        else if (id == R.id.nav_settings) {
            lastSelectedDrawerPosition = 3;
            Fragment settingsWindow = new SettingsFragment();
            mFragmentManager.beginTransaction()
                    .replace(R.id.frame_content, settingsWindow, "SETTINGS_FRAGMENT")
                    .addToBackStack(null)
                    .commit();

            drawer.closeDrawer(GravityCompat.START);

        }
        else if (id == R.id.nav_logout) {

            // Being offline only adds a toast; the logout steps below still run.
            if (QuabeRoService.getInstance() != null) {

                if (!QuabeRoService.getInstance().getIsInternetAvailable()) {
                    QuabeRoService.getInstance().showToast(getString(R.string.main_activity_toast_no_internet_connection), true);

                }
            }

            Log.i("MainActivity", " --- Logout clicked");
            // Sends the logout event and marks the service as logged out; a null service or socket
            // throws here and is reported to Crashlytics.
            try {

                mSocket = QuabeRoService.getInstance().getSocket();

                mSocket.emit("operatorAndroidLogout", "1");
                QuabeRoService.getInstance().setIsUserLoggedIn(false);


            } catch (Exception e) {

                Log.e("MainActivity", "Exception in MainActivity (nav_logout): " + e.toString());
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            //exit service...
            try {
                // Each later service call has its own catch, so a failure in one still lets the
                // drawer close, the notifications clear and LoginActivity open.
                QuabeRoService.getInstance().stopSelfService();
            } catch (Exception e) {
                Log.i("MainActivity", "exception on stop service:" + e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // Records in Crashlytics when the instance is already null after the stop call.
            if (QuabeRoService.getInstance() == null){

                FirebaseCrashlytics.getInstance().log(
                        "MainActivity.java:  to QuabeRoService.getInstance() epistrefei null!");

            }

            drawer.closeDrawer(GravityCompat.START);

            try{
                QuabeRoService.getInstance().removeAllNotifications();
            }
            catch(Exception e){
                Log.i("MainActivity", "exception on removeAllNotifications from service:" + e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // LoginActivity is started without finishing this activity.
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
        else if ( id == R.id.online_status_switch ) {



        }
        else if ( id == R.id.chat_ai_bot_switch ) {

            // Tapping the bot row itself only warns when no bot chats remain; the actual toggling
            // goes through the switch's click listener.
            Log.i("MainActivity", "I have to check if switch is disabled here...");

            if (QuabeRoService.getInstance().getLeftAiBotChats() <= 0) {
                QuabeRoService.getInstance().showToast(getString(R.string.service_toast_no_more_ai_bot_chats), true);
            }

        }
        else if (id == R.id.nav_shortcuts) {
            lastSelectedDrawerPosition = 1;
            Fragment manageShortcutsWindow = new ManageShortcutsFragment();
            mFragmentManager.beginTransaction()
                    .replace(R.id.frame_content, manageShortcutsWindow, "MANAGE_SHORTCUTS_FRAGMENT")
                    .addToBackStack(null)
                    .commit();

            drawer.closeDrawer(GravityCompat.START);

        }
        else  if (id == R.id.nav_about_us) {

            // About opens a separate activity; because it has no fragment,
            // highLightDrawerSelectedItem never marks its item.
            lastSelectedDrawerPosition = 4;
            Intent intent = new Intent(this, AboutUsActivity.class);
            startActivity(intent);
            drawer.closeDrawer(GravityCompat.START);



        }
        else  if (id == R.id.nav_blocked) {

            lastSelectedDrawerPosition = 2;


            Fragment manageBlockedVisitorsWindow = new BlockedVisitorsFragment();

            mFragmentManager.beginTransaction()
                    .replace(R.id.frame_content, manageBlockedVisitorsWindow, "MANAGE_BLOCKED_VISITORS_FRAGMENT")
                    .addToBackStack(null)
                    .commit();

            drawer.closeDrawer(GravityCompat.START);

        }


        // Returning true shows the tapped item as selected in the NavigationView.
        return true;
    }



    /**
     * Sends "1" or "0" as a string and then mirrors the same value in the service. Any exception
     * is swallowed without logging.
     */
    private void changeAgentStatus(boolean status) {
        try {
            if (status) {

                mSocket = QuabeRoService.getInstance().getSocket();

                mSocket.emit("setAgentStatus", "1");

                QuabeRoService.getInstance().setAgentStatus(1);
            } else {

                mSocket = QuabeRoService.getInstance().getSocket();

                mSocket.emit("setAgentStatus", "0");

                QuabeRoService.getInstance().setAgentStatus(0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called only while the socket is connected. It sends "1" or "0" for the bot and stores the
     * value in the service; exceptions are swallowed.
     */
    private void changeAiChatBotStatus(boolean status) {
        try {
            if (status) {

                mSocket = QuabeRoService.getInstance().getSocket();
                mSocket.emit("setAiBotStatus", "1");
                Log.i("MainActivity", "mSocket.emit(\"setAiBotStatus\", \"1\");");
                QuabeRoService.getInstance().setAiBotStatus(1);

            } else {

                mSocket = QuabeRoService.getInstance().getSocket();
                mSocket.emit("setAiBotStatus", "0");
                Log.i("MainActivity", "mSocket.emit(\"setAiBotStatus\", \"0\");");
                QuabeRoService.getInstance().setAiBotStatus(0);

            }
        } catch (Exception e) {
        }
    }


    /**
     * Looks up the four tagged fragments and checks the drawer item of each visible one in turn,
     * so if several were visible the last match wins. When none is visible, the current checked
     * item is left unchanged.
     */
    private void highLightDrawerSelectedItem() {


        Log.i("Bug #4","[highLightDrawerSelectedItem()]");

        Fragment fragmentTabFragment = getSupportFragmentManager().findFragmentByTag("TAB_FRAGMENT");
        Fragment fragmentSettingsFragment = getSupportFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT");
        Fragment fragmentManageShortcutsFragment = getSupportFragmentManager().findFragmentByTag("MANAGE_SHORTCUTS_FRAGMENT");
        Fragment fragmentManageBlockedVisitorFragment = getSupportFragmentManager().findFragmentByTag("MANAGE_BLOCKED_VISITORS_FRAGMENT");


        if ((fragmentTabFragment != null) && fragmentTabFragment.isVisible()) {
            // TabFragment
            Log.i("Bug #4","[highLightDrawerSelectedItem()] -> fix drawer selected item");
            mNavigationView.setCheckedItem(R.id.nav_chat_window);

        }


        if ((fragmentSettingsFragment != null) && fragmentSettingsFragment.isVisible()) {
            mNavigationView.setCheckedItem(R.id.nav_settings);

        }

        if ((fragmentManageShortcutsFragment != null) && fragmentManageShortcutsFragment.isVisible()) {
            mNavigationView.setCheckedItem(R.id.nav_shortcuts);

        }

        if ((fragmentManageBlockedVisitorFragment != null) && fragmentManageBlockedVisitorFragment.isVisible()) {
            mNavigationView.setCheckedItem(R.id.nav_blocked);

        }

    }
}

/*
 * Shows one live-chat session to an operator and relays its messages over a Socket.IO socket owned
 * by QuabeRoService. Each onResume does three things: it rebuilds the message list from the
 * service's stored messages for the session id in the launching intent, subscribes to the
 * "updatechat" and "agent_serve_dialog" events, and registers a receiver for the service's
 * connection-state broadcasts. onPause undoes these and clears the service's active session.
 * Incoming events and local sends both go through addMessage, which turns command messages into
 * localized notices and switches the send button on or off. The options menu and a side drawer let
 * the operator see visitor details, block or unblock the visitor, and close the chat.
 */
package com.quabero.quabero_livechat.chat_activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;

import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quabero.quabero_livechat.Log;
import com.quabero.quabero_livechat.MainActivity;
import com.quabero.quabero_livechat.QuabeRoService;
import com.quabero.quabero_livechat.R;
import com.quabero.quabero_livechat.WebPagesActivity;
import com.quabero.quabero_livechat.login.LoginActivity;
import com.quabero.quabero_livechat.shortcuts.ShortcutsActivity;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;

/**
 * Also receives item taps from the NavigationView inside the visitor drawer, registered in
 * onCreate.
 */
public class ChatActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "ChatActivity";
    /**
     * Request code passed to the Play in-app update flow; it differs from the code 1 used for the
     * shortcuts screen.
     */
    private static final int MY_REQUEST_CODE = 100;
    private RecyclerView mMessagesView;
    /**
     * This same list instance is handed to MessagesAdapter in onCreate, so every add or clear must
     * be followed by a notify call on mAdapter to keep the RecyclerView consistent.
     */
    private List<Message> mMessages = new ArrayList<Message>();
    private RecyclerView.Adapter mAdapter;
    /**
     * Session id of the chat on screen. It is set from the "EXTRA_SESSION_ID" extra in onResume
     * and kept as "" rather than null when the extra is absent, because equals and matches are
     * later called on it.
     */
    private String cur_sessionId;
    /**
     * isOnUpdateChatRunning stops the socket listeners from being registered twice; onResume sets
     * it true after registering and onPause sets it false. userPreferBackgroundImage mirrors a
     * stored preference that is re-read on every resume.
     */
    private boolean isOnUpdateChatRunning = false, userPreferBackgroundImage;
    /**
     * SharedPreferences file that holds the "activateBackgroundImage" flag.
     */
    private static final String PREFS_FILE_NAME = "QuabeRoFile";
    /**
     * Taken from the service in onResume; onPause and the menu actions use this reference.
     */
    private Socket mSocket;
    /**
     * Recreated and registered in every onResume, and unregistered in onPause.
     */
    BroadcastReceiver mReceiver;
    private Toast toast;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enable the Up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Asks Google Play for update info once per creation. Only an available update that allows
        // the IMMEDIATE type starts the full-screen update flow, whose result is reported under
        // MY_REQUEST_CODE.
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(ChatActivity.this);
// Checks that the platform will allow the specified type of update.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    // Request the update.
                    appUpdateManager.startUpdateFlowForResult(
                            // Pass the intent that is returned by 'getAppUpdateInfo()'.
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            // The current activity making the update request.
                            ChatActivity.this,
                            // Include a request code to later monitor this update request.
                            MY_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    // A failure to launch the update flow is only printed, and the chat screen
                    // carries on as normal.
                    e.printStackTrace();
                }
            }
        });

        Log.i(TAG, "onCreate in ChatActivity is called!");

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // The list uses a vertical LinearLayoutManager, so the last adapter position holds the
        // newest message.
        mMessagesView = findViewById(R.id.messages);
        mMessagesView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MessagesAdapter(this, mMessages);
        mMessagesView.setAdapter(mAdapter);


        // The button and the keyboard's send action both lead to attemptSend, which checks
        // connection state before emitting anything.
        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSend();
            }
        });


        findViewById(R.id.shortcuts_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openShortcuts();
            }
        });

        EditText mInputMessageView = findViewById(R.id.message_input);
        mInputMessageView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the IME send action is consumed; returning false for any other action
                // leaves it to the editor's default handling.
                if (id == EditorInfo.IME_ACTION_SEND) {
                    Log.i(TAG, "Keyboard send button clicked!");
                    attemptSend();
                    return true;
                }
                return false;
            }
        });


        Log.i(TAG, " in try, position getItemCount:" + mMessagesView.getAdapter().getItemCount());
        mMessagesView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Reacts only when the list's bottom edge moves up, meaning the view got shorter,
                // for example when the window is resized for the on-screen keyboard. It then
                // scrolls to the newest message.
                if (bottom < oldBottom) {
                    // The 100 ms delay lets the new layout settle before scrolling. An empty list
                    // gives position -1; any exception from the scroll is recorded to Crashlytics
                    // and logged instead of being thrown.
                    mMessagesView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mMessagesView.smoothScrollToPosition(mMessagesView.getAdapter().getItemCount() - 1);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                Log.i(TAG, " exception.:::" + e.toString());
                            }
                        }
                    }, 100);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();


        // The button is disabled only when the service exists and reports the socket as
        // disconnected. A missing service falls into the enable branch, and the null check near
        // the end of this method then sends the user to the login screen.
        if (QuabeRoService.getInstance() != null && !QuabeRoService.getInstance().getIsSocketConnected()) {
            Log.i(TAG, "disable send button - custom");
            disableSendButton();

        } else {
            Log.i(TAG, "enable send button");
            enableSendButton();
        }

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        userPreferBackgroundImage = sharedPreferences.getBoolean("activateBackgroundImage", false);

        // Applied on every resume, so a change to the stored flag takes effect as soon as the user
        // returns to this screen.
        if (userPreferBackgroundImage == true) {
            Log.i(TAG, "BACKGROUND IMAGE IN USE");
            findViewById(R.id.messages).setBackground(getResources().getDrawable(R.drawable.background_repeat));
        } else {
            Log.i(TAG, "NO - BACKGROUND IMAGE IN USE");
            findViewById(R.id.messages).setBackground(null);
        }

        Log.i(TAG, "onResume in ChatActivity is called!");
        try {


            // A logged-out user is sent to LoginActivity and the rest of onResume is skipped, so
            // no listeners or receiver are registered in that case. If the service instance is
            // null, this call throws; the exception is only logged and recorded, and execution
            // continues.
            boolean isUserLoggedIn = QuabeRoService.getInstance().getIsUserLoggedIn();
            if (!isUserLoggedIn) {
                Log.i(TAG, " patise se kapoio notification eno den einia logged in! ara pao stin login page .. ");
                Intent intent_chat_activity = new Intent(ChatActivity.this, LoginActivity.class);
                startActivity(intent_chat_activity);
                QuabeRoService.getInstance().showToast(getString(R.string.chat_activity_toast_please_sign_in), true);
                return;
            }


        } catch (Exception exc) {
            Log.i(TAG, "  exc1a:" + exc);
            FirebaseCrashlytics.getInstance().recordException(exc);
        }

        try {

            /////check for internet.
            boolean checkOnInternet = QuabeRoService.getInstance().getIsInternetAvailable();
            // Missing internet only produces a toast; the screen still loads, so stored messages
            // stay visible.
            if (!checkOnInternet) {

                QuabeRoService.getInstance().showToast(getString(R.string.chat_activity_toast_no_internet), true);

            }

        } catch (Exception e) {
            Log.i(TAG, "exceptionnn::" + e);
        }


        // Reset before reading the intent. Because it has just been set to "", the extra below is
        // read on every resume.
        cur_sessionId = "";

        // getIntent returns the intent that created the activity unless setIntent was called, so
        // the session id and client extras come from the launching intent.
        Intent intent = getIntent();

        // The list is rebuilt from the service's store further down, so clearing it here keeps a
        // resumed screen from showing each message twice.
        mMessages.clear();
        mAdapter.notifyDataSetChanged();

        String nameOfClient = intent.getStringExtra("EXTRA_CLIENT_NAME");
        setTitle(getString(R.string.chat_activity_title) + nameOfClient);
        Log.i(TAG, " cur_sessionId: " + cur_sessionId);

        if (cur_sessionId.equalsIgnoreCase("")) {
            cur_sessionId = intent.getStringExtra("EXTRA_SESSION_ID");

            Log.i(TAG, " cur_sessionId:: " + cur_sessionId);

        }
        // getStringExtra returns null when the extra is missing; the empty-string fallback keeps
        // the later equals and matches calls from throwing.
        if (cur_sessionId == null) {
            cur_sessionId = "";
        }

        Log.i(TAG, " cur_sessionId::: " + cur_sessionId);

        try {
//close sto dialog poy epila tin notification oti paei ( anoikse)
            QuabeRoService.getInstance().closeNotification(cur_sessionId);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(cur_sessionId, 0);

        } catch (Exception exc) {
            Log.i(TAG, " exc1:" + exc);
            FirebaseCrashlytics.getInstance().recordException(exc);

        }

        try {
            // Marks this session's dialog as read out in the service while it is on screen.
            QuabeRoService.getInstance().setGivenDialogReadout(cur_sessionId, true);
        } catch (Exception exc) {
            Log.i(TAG, " exc2:" + exc);
        }

        try {
            // Tells the service which chat is open; onPause resets this to null.
            QuabeRoService.getInstance().setActiveChatSessionId(cur_sessionId);

        } catch (Exception exc) {
            FirebaseCrashlytics.getInstance().recordException(exc);
            Log.i(TAG, " exc3:" + exc);
        }


        // Set up the navigation drawer.
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout_visitor_info);
        // The listener fills the drawer header each time the drawer opens, so the visitor details
        // are read fresh from the service at that moment.
        if (drawerLayout != null && drawerLayout instanceof DrawerLayout)
        {
            drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {

                    NavigationView navigationView = findViewById(R.id.nav_view);
                    View headerView = navigationView.getHeaderView(0);//to header tou drawerLayout-N.B here first is 0 second is 1

                    String countryCode = "";
                    String countryName = "";
                    String city = "";
                    String os = "";
                    String browser = "";
                    String page = "";
                    String notes = "";
                    String phone = "";
                    String email = "";
                    String name = "";


                    // The service's visitor list is read by position: 0 os, 1 browser, 2 country
                    // code, 3 country name, 4 city, 5 page, 6 notes, 7 phone, 8 email, 9 name.
                    // isVisitorBlocked reads position 10 as the blocked flag. A list shorter than
                    // ten items makes get throw inside this callback.
                    List<String> visitorInfo = QuabeRoService.getInstance().getVisitorInfo(cur_sessionId);
                    if (visitorInfo != null) {
                        Log.i(TAG, "visitorInfo!=null!");
                        FirebaseCrashlytics.getInstance().setCustomKey("visinfo_is_null", "false");
                        os = visitorInfo.get(0);
                        browser = visitorInfo.get(1);
                        countryCode = visitorInfo.get(2);
                        countryName = visitorInfo.get(3);
                        city = visitorInfo.get(4);
                        page = visitorInfo.get(5);
                        notes = visitorInfo.get(6);
                        phone = visitorInfo.get(7);
                        email = visitorInfo.get(8);
                        name = visitorInfo.get(9);

                    } else {
                        // When the service has no entry for the session, seven fields come from
                        // the launching intent's extras instead, and notes, phone and email stay
                        // "".
                        FirebaseCrashlytics.getInstance().setCustomKey("visinfo_is_null !!!!!!!!!!! ", "true");

                        Log.i(TAG, "visitorInfo==null!!");
                        countryCode = intent.getStringExtra("EXTRA_CLIENT_COUNTRY_CODE");
                        countryName = intent.getStringExtra("EXTRA_CLIENT_COUNTRY_NAME");
                        city = intent.getStringExtra("EXTRA_CLIENT_CITY");
                        os = intent.getStringExtra("EXTRA_CLIENT_OS");
                        browser = intent.getStringExtra("EXTRA_CLIENT_BROWSER");
                        name = intent.getStringExtra("EXTRA_CLIENT_NAME");
                        page = intent.getStringExtra("EXTRA_CLIENT_URL");

                    }

                    // setCustomKey attaches the visitor's country code to later Crashlytics
                    // reports.
                    FirebaseCrashlytics.getInstance().setCustomKey("visitor_country", countryCode);
                    Log.i("drawer", "os: " + os + " ," + "browser: " + browser + " ," + "code: " + countryCode + " ," + "page: " + page + " ," + "city: " + city);


                    String nameOfVisitor = "";
                    if (name == null) {
                        nameOfVisitor = "";
                    } else {
                        nameOfVisitor = name;
                    }


                    TextView tv_visitor_name = headerView.findViewById(R.id.visitor_name);
                    tv_visitor_name.setText(nameOfVisitor);

                    TextView tv_visitor_phone = headerView.findViewById(R.id.visitor_phone);
                    tv_visitor_phone.setText(phone);

                    TextView tv_visitor_email = headerView.findViewById(R.id.visitor_email);
                    tv_visitor_email.setText(email);

                    TextView tv_visitor_notes = headerView.findViewById(R.id.visitor_notes);
                    tv_visitor_notes.setText(notes);


                    //dimiourgia link to page opc
                    Log.i(TAG, "page:" + page + ".");
                    if (page != null) {
                        if (page.equalsIgnoreCase("")) {
                            Log.i(TAG, "page keno!");
                        } else {
                            Log.i(TAG, "page oxi keno!");
                        }

                    }
                    TextView tv_visitor_page = headerView.findViewById(R.id.visitor_page);
                    tv_visitor_page.setText(page);
                    // The page is copied into a final local so the click listener can capture it.
                    // A tap opens WebPagesActivity with the page as its "pageToLoad" extra,
                    // whatever the value is.
                    final String visitedPageUrl = page;
                    tv_visitor_page.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {


                            Intent WebPagesActivityIntent = new Intent(getApplicationContext(), WebPagesActivity.class);
                            WebPagesActivityIntent.putExtra("pageToLoad", visitedPageUrl);
                            startActivity(WebPagesActivityIntent);


                        }
                    });


                    TextView tv_visitor_location = headerView.findViewById(R.id.visitor_country);
                    // Shown as "country, city", joined with the comma even when one part is empty.
                    tv_visitor_location.setText(countryName + ", " + city);

                    TextView tv_visitor_os = headerView.findViewById(R.id.visitor_os);
                    tv_visitor_os.setText(os);


                    TextView tv_visitor_browser = headerView.findViewById(R.id.visitor_browser);
                    tv_visitor_browser.setText(browser);


                    // The text views above already got the raw strings; only the logo lookup uses
                    // a shortened name chosen by prefix. For example, "Windows 10" becomes
                    // "windows" and "iOS 17" becomes "mac". A value that matches no prefix is used
                    // unchanged, getIdentifier returns 0 when no drawable has that name, and
                    // setBackgroundResource(0) removes the logo background.
                    if (os == null) {
                        os = "";
                    }
                    if (os.startsWith("Windows")) {
                        os = "windows";
                    } else if (os.startsWith("Linux")) {
                        os = "linux";
                    } else if (os.startsWith("Android")) {
                        os = "android";
                    } else if (os.startsWith("Blackberry")) {
                        os = "blackberry";
                    } else if (os.startsWith("Mac") || os.startsWith("iOS")) {
                        os = "mac";
                    }

                    ((ImageView) headerView.findViewById(R.id.os_logo)).setBackgroundResource(
                            getResources().getIdentifier(os, "drawable", "com.quabero.quabero_livechat"));


                    if (browser == null) {
                        browser = "";
                    }

                    // Prefixes are tested in order. So "Microsoft Edge" maps to "iexplorer"
                    // because "Microsoft" is tested before "Edge", and only strings that begin
                    // with "Edge" map to "edge". Unmatched names go to getIdentifier unchanged.
                    if (browser.startsWith("Chrome")) {
                        browser = "chrome";
                    } else if (browser.startsWith("Firefox")) {
                        browser = "firefox";

                    } else if (browser.startsWith("Microsoft") || browser.startsWith("Internet Explo")) {
                        browser = "iexplorer";
                    } else if (browser.startsWith("Opera")) {
                        browser = "opera";
                    } else if (browser.startsWith("Safari")) {
                        browser = "safari";
                    } else if (browser.startsWith("Edge")) {
                        browser = "edge";
                    }
                    Log.i(TAG, "browser:" + browser);
                    ((ImageView) headerView.findViewById(R.id.browser_logo)).setBackgroundResource(getResources().getIdentifier(browser, "drawable", "com.quabero.quabero_livechat"));

                    // The country code is used directly as a drawable name. A null code leaves the
                    // flag view's previous background in place and only logs an error.
                    if (countryCode != null) {
                        ((ImageView) headerView.findViewById(R.id.country_flag)).setBackgroundResource(
                                getResources().getIdentifier(countryCode, "drawable", "com.quabero.quabero_livechat"));
                    } else {
                        Log.e(TAG, "to countryCode einai null! edo eskage to app.. 4/3/2019 ");
                    }


                }

                // The remaining callbacks are required by the DrawerListener interface and do
                // nothing.
                @Override
                public void onDrawerSlide(View view, float v) {

                }

                @Override
                public void onDrawerClosed(View view) {
                }

                @Override
                public void onDrawerStateChanged(int i) {

                }
            });
        }

        // Replays only the stored messages whose session id equals cur_sessionId. addMessage also
        // switches the send button for command messages and calls setLastTextRead for text
        // messages, so the replay restores the button state and leaves the session's last stored
        // text as the last one read.
        QuabeRoService myService = QuabeRoService.getInstance();
        if (myService != null) {
            for (int i = 0; i < myService.returnAllMessages().size(); i++) {
                String username = myService.returnAllMessages().get(i).getUsername();
                String message = myService.returnAllMessages().get(i).getMessage();
                String cSessionId = myService.returnAllMessages().get(i).getcSessionId();

                if (cur_sessionId.equals(cSessionId)) {
                    addMessage(username, message, cSessionId);
                }
            }
            // mSocket keeps its earlier value when the service returns no socket.
            if (QuabeRoService.getInstance().getSocket() != null) {
                mSocket = QuabeRoService.getInstance().getSocket();
            }

            Log.i(TAG, " isOnUpdateChatRunning:" + isOnUpdateChatRunning + " mSocket:" + mSocket);

            // Listeners are registered only while the flag is false. onPause removes both
            // listeners and clears the flag, so each resume that reaches this point registers them
            // once.
            if (!isOnUpdateChatRunning) {
                mSocket.on("updatechat", onUpdateChat);
                mSocket.on("agent_serve_dialog", otherOperatorTookDialog);

                isOnUpdateChatRunning = true;
            }

        } else {
            // With no service instance there is no socket or message store, so the user is sent to
            // log in and no receiver is registered.
            Log.i(TAG, " myService = null , so go to login!");
            Intent intent_chat_activity = new Intent(this, LoginActivity.class);
            startActivity(intent_chat_activity);
            return;

        }
        // The receiver gets broadcasts whose action is ACTION_MAIN and reads their
        // "serviceMsgSocketConnection" extra.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "Message from service..");
                // "socketIsDisconnected" disables sending and locks the visitor drawer closed.
                // "socketIsConnected" re-enables sending and restores the drawer's default lock
                // mode. A null or any other value is ignored.
                String messageReceivedFromService = intent.getStringExtra("serviceMsgSocketConnection");
                // Get extra data included in the Intent
                if (messageReceivedFromService != null && messageReceivedFromService.equals("socketIsDisconnected")) {

                    QuabeRoService.getInstance().showToast(getString(R.string.service_toast_no_connection), true);
                    Log.i(TAG, "deactivate button actions..");
                    disableSendButton();
                    DrawerLayout drawer = findViewById(
                            R.id.drawer_layout_visitor_info);
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else if (messageReceivedFromService != null && messageReceivedFromService.equals("socketIsConnected")) {
                    enableSendButton();
                    DrawerLayout drawer = findViewById(
                            R.id.drawer_layout_visitor_info);
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
                }
            }
        };
        // RECEIVER_NOT_EXPORTED means only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // These steps run in order inside one try. If an earlier step throws, the later ones,
        // including unregistering the receiver, are skipped and the exception is only logged.
        try {
            mSocket.off("updatechat", onUpdateChat); // remove specific listener
            mSocket.off("agent_serve_dialog", otherOperatorTookDialog); // remove specific listener

            final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout_visitor_info);
            // Closes the visitor drawer so it is not still open when the user comes back.
            drawerLayout.closeDrawer(Gravity.RIGHT);

            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Log.i(TAG, " exeption:" + e);
        }
        // Cleared outside the try, so the next onResume registers the listeners again even if
        // removal failed.
        isOnUpdateChatRunning = false;
        try {
            QuabeRoService.getInstance().setActiveChatSessionId(null);
        } catch (Exception exceptionn) {
            Log.i(TAG, "exceptionnn:" + exceptionn);
        }


    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout_visitor_info);
        // Back first closes the visitor drawer at the END edge; only a second press leaves the
        // screen.
        if (drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawer(GravityCompat.END);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat_acticity, menu);
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Which items are enabled depends only on the socket state reported by the service. If
        // reading it throws, both flags stay false and every action is disabled.
        MenuItem unblockVisitorBtn = menu.findItem(R.id.action_unblock_visitor);
        MenuItem blockVisitorBtn = menu.findItem(R.id.action_block_visitor);
        MenuItem closeActionBtn = menu.findItem(R.id.action_close_chat);
        MenuItem visitorInfoBtn = menu.findItem(R.id.action_visitor_info);

        boolean isInternetConnected = false;
        boolean isSocketConnected = false;

        try {
            isInternetConnected = QuabeRoService.getInstance().getIsInternetAvailable();
            isSocketConnected = QuabeRoService.getInstance().getIsSocketConnected();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }


        // Check if we have a socket connection...
        if (isSocketConnected) {
            Log.i(TAG, "Internet is here...");
            blockVisitorBtn.setEnabled(true);
            unblockVisitorBtn.setEnabled(true);
            closeActionBtn.setEnabled(true);
            visitorInfoBtn.setEnabled(true);
            // While connected, exactly one of block and unblock stays enabled, chosen from the
            // blocked flag; close and visitor info stay enabled.
            boolean isBlocked = isVisitorBlocked();
            if (isBlocked) {
                Log.i(TAG, "We enable unblock Menu");
                unblockVisitorBtn.setEnabled(true);
                blockVisitorBtn.setEnabled(false);
            } else {
                Log.i(TAG, "We enable block Menu");
                unblockVisitorBtn.setEnabled(false);
                blockVisitorBtn.setEnabled(true);
            }
        } else {
            Log.i(TAG, "No internet :( ");
            blockVisitorBtn.setEnabled(false);
            unblockVisitorBtn.setEnabled(false);
            closeActionBtn.setEnabled(false);
            visitorInfoBtn.setEnabled(false);

        }
        super.onPrepareOptionsMenu(menu);
        // Returning true shows the menu. invalidateOptionsMenu after a block or unblock makes this
        // method run again with the updated flag.
        return true;
    }

    /**
     * Reads the blocked flag that the service keeps as item 10 of the visitor info. Only a value
     * of exactly "1" counts as blocked, since matches requires the whole string to match. Null
     * info, a null flag or any other value counts as not blocked, and a failing service call is
     * recorded and treated as null info.
     */
    private boolean isVisitorBlocked() {
        List<String> visitorInfo = null;
        try {
            visitorInfo = QuabeRoService.getInstance().getVisitorInfo(cur_sessionId);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        Log.i(TAG, "Check if visitor info != null");
        if (visitorInfo != null) {
            String blockedStatus = visitorInfo.get(10);
            Log.i(TAG, "Visitor isBlocked [SERVER]:" + blockedStatus);
            if (blockedStatus == null) {
                return false;
            } else if (blockedStatus.matches("1")) {
                return true;
            }
            return false; //not blocked by default
        }
        Log.i(TAG, "We have a null visitor info");
        return false; // for null visitorInfos
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        Boolean toastDuration = true;

        //noinspection SimplifiableIfStatement

        if (id == R.id.action_unblock_visitor) {

            //unblock visitor..
            String clientId = QuabeRoService.getInstance().getClientId(cur_sessionId);

            // The unblock event carries the client id wrapped in brackets as one string; for
            // example, client id 42 gives "[42]". After the emit, the local flag is cleared and
            // the menu rebuilt, and any Throwable from these steps shows the error toast. This
            // branch has no return, so execution continues through the later id checks to
            // super.onOptionsItemSelected.
            try {
                Log.i(TAG, "***" + clientId + "***");

                mSocket.emit("unblockvisitors", "[" + clientId + "]");
                QuabeRoService.getInstance().showToast(getString(R.string.chat_activity_toast_unblock_visitor), toastDuration);
                QuabeRoService.getInstance().setIsBlockedToBlock(cur_sessionId, false);
                this.invalidateOptionsMenu();
            } catch (Throwable erro) {
                QuabeRoService.getInstance().showToast(getString(R.string.chat_activity_toast_unblock_visitor_error), toastDuration);
            }
        }
        if (id == R.id.action_block_visitor) {
            // The dialog layout holds the reason field. Its text is read only when OK is tapped,
            // then sent with the client id and session id.
            final View alertDialogView = getLayoutInflater().inflate(R.layout.layout_dialog_block_visitor, null);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.chat_activity_block_dialog_title)
                    .setView(alertDialogView)
                    .setPositiveButton(R.string.dialog_action_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            String reasonToBlock = ((EditText) alertDialogView.findViewById(R.id.block_visitor_reason)).getText().toString();
                            String clientId = QuabeRoService.getInstance().getClientId(cur_sessionId);
                            // The visitor is marked blocked locally right after the emit, without
                            // waiting for the server, and the menu is rebuilt so unblock becomes
                            // the enabled item.
                            mSocket.emit("blockvisitor", clientId, cur_sessionId, reasonToBlock);
                            QuabeRoService.getInstance().showToast(getString(R.string.chat_activity_toast_visitor_blocked), true);
                            QuabeRoService.getInstance().setIsBlockedToBlock(cur_sessionId, true);
                            ChatActivity.this.invalidateOptionsMenu();


                        }
                    }).setNegativeButton(R.string.dialog_action_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            }).show();

            return true;
        }


        if (id == R.id.action_visitor_info) {

            DrawerLayout drawer = findViewById(
                    R.id.drawer_layout_visitor_info);

            // Any exception from opening the drawer is ignored.
            try {
                drawer.openDrawer(Gravity.END);
            } catch (Exception exc) {
            }

            return true;
        }


        // On confirmation, the close event carries the dialog id from the service and the session
        // id. The local list and the service's active-chat entry are then cleared and the activity
        // finishes.
        if (id == R.id.action_close_chat) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.chat_activity_close_dialog_title)
                    .setMessage(R.string.chat_activity_close_dialog_message)
                    .setPositiveButton(R.string.dialog_action_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // continue with delete
                            String dialogId = QuabeRoService.getInstance().getDialogId(cur_sessionId);
                            mSocket.emit("close_dialog", dialogId, cur_sessionId);
                            mMessages.clear();
                            mAdapter.notifyDataSetChanged();
                            QuabeRoService.getInstance().deleteActiveChat(cur_sessionId);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.dialog_action_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .show();


            return true;
        }
        // navigateUpFromSameTask goes to the parent activity declared for this one in the
        // manifest.
        if (id == android.R.id.home) {

            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        DrawerLayout drawer = findViewById(R.id.drawer_layout_visitor_info);
        // Any item tap closes the drawer at the START edge and is reported as handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The tint goes to the send_button view looked up by id, while the icon is set on the item
     * argument; every caller in this class passes that same button. Enabled uses the accent color
     * with the original icon; disabled uses the chat background color with a gray copy of the
     * icon.
     */
    public void setImageButtonEnabled(Context ctxt, boolean enabled, ImageButton item, int iconResId) {

        ImageButton sendBtn = findViewById(R.id.send_button);

        if (enabled) {
            sendBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
        } else {
            sendBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorChatBackground)));

        }
        Drawable originalIcon = ctxt.getResources().getDrawable(iconResId);
        Drawable icon = enabled ? originalIcon : convertDrawableToGrayScale(originalIcon);
        item.setImageDrawable(icon);
    }

    /**
     * mutate gives this drawable its own state, so the color filter does not spread to other
     * drawables loaded from the same resource. SRC_IN with gray paints every visible pixel gray
     * and keeps the alpha, so the icon keeps its shape. Null input returns null.
     */
    public static Drawable convertDrawableToGrayScale(Drawable drawable) {
        if (drawable == null)
            return null;
        Drawable res = drawable.mutate();
        res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        return res;
    }


    /**
     * The icon is greyed first whenever the service says this chat's send button is inactive,
     * whatever the message. A message is emitted only if it is not empty or whitespace-only and
     * the internet, socket and chat-active flags are all true. Otherwise a toast names the first
     * failing check, in the order internet, socket, chat-active; a blank message that passes every
     * check does nothing.
     */
    private void attemptSend() {
        EditText mInputMessageView = findViewById(R.id.message_input);
        String message = mInputMessageView.getText().toString();


        boolean isInternetConnected = QuabeRoService.getInstance().getIsInternetAvailable();
        boolean isSocketConnected = QuabeRoService.getInstance().getIsSocketConnected();
        boolean isChatSendButtonActive = QuabeRoService.getInstance().getCurActiveChatSendButtonIsActive(cur_sessionId);

        Log.i(TAG, " sendButton onClickListener: sessionid:" + cur_sessionId + " isChatSendButtonActive:" + isChatSendButtonActive + " isInternetAvailable:" + isInternetConnected);


        if (!isChatSendButtonActive) {
            ImageButton im = findViewById(R.id.send_button);
            setImageButtonEnabled(getApplicationContext(), false, im, R.drawable.ic_baseline_send_24_white);

        }

        if (!message.matches("\\s*") && isInternetConnected && isChatSendButtonActive && isSocketConnected) {
            // The event carries the session id, a literal 0 and the input text. The same text is
            // then shown locally as "Operator" and stored in the service, so it reappears when
            // onResume replays stored messages.
            mSocket.emit("agentsendchat", cur_sessionId, 0, mInputMessageView.getText().toString());
            addMessage("Operator", message, cur_sessionId);
            QuabeRoService.getInstance().setMessage("Operator", message, cur_sessionId);

            // The input is cleared only after an emit, so unsent text stays in the box.
            mInputMessageView.setText("");

        } else if (!isInternetConnected) {
            QuabeRoService.getInstance().showToast(getString(R.string.chat_activity_toast_cannot_read_no_internet), true);
        } else if (!isSocketConnected) {
            QuabeRoService.getInstance().showToast(getString(R.string.chat_activity_toast_cannot_send_message_no_connection), true);
        } else if (!isChatSendButtonActive) {
            QuabeRoService.getInstance().showToast(getString(R.string.chat_activity_toast_visitor_left), true);
        }
    }

    private void openShortcuts() {
        // onActivityResult checks for request code 1 to pick up the returned shortcut.
        startActivityForResult(new Intent(ChatActivity.this, ShortcutsActivity.class), 1);
    }

    /**
     * Unlike onUpdateChat, this listener is not posted to the UI thread. The first argument is the
     * session id taken by another operator. matches treats cur_sessionId as a regular expression
     * that must cover the whole id, so an id with no regex characters behaves like equals. For the
     * open session it shows a toast, finishes this screen and opens MainActivity.
     */
    private Emitter.Listener otherOperatorTookDialog = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            String sessionId = args[0].toString();
            Log.i(TAG, "otherOperatorTookDialog (agent_serve_dialog) Close dialog with sessionId:" + sessionId + ", cur_sessionId: " + cur_sessionId);

            if (sessionId.matches(cur_sessionId)) {

                QuabeRoService.getInstance().showToast(getString(R.string.chat_activity_toast_dialog_served_by_other), true);
                Intent intent_chat_activity = new Intent(ChatActivity.this, MainActivity.class);
                ChatActivity.this.finish();
                startActivity(intent_chat_activity);

            }

        }
    };


    /**
     * Expects at least seven arguments: 0 is the session id, 2 the message text, 5 the sender name
     * and 6 an HTML box value. The work is posted to the UI thread because addMessage touches
     * views and the adapter.
     */
    private Emitter.Listener onUpdateChat = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {


            ChatActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.i(TAG, " onUpdateChat ,     message:" + args[2].toString());


                    String username = args[5].toString(); // to onoma tou sender tou minymatos..
                    String message = args[2].toString(); // message
                    String session_id = args[0].toString(); //to sessionId tou minymatos
                    Object jsonwebchatHtmlBox = args[6];

                    // Only messages for the open session are shown. Plain text is shown when the
                    // HTML box is null or empty and the text does not start with "command:";
                    // otherwise only the four visitor gone, returned, blocked and unblocked
                    // commands are shown. Other commands, and text that arrives with a non-empty
                    // HTML box, are dropped.
                    if ((jsonwebchatHtmlBox == null || jsonwebchatHtmlBox.toString().equals("")) && !message.startsWith("command:") && cur_sessionId.equals(session_id)) {
                    /*
                    Plain message of the open chat
                     */
                        addMessage(username, message, session_id);
                    } else {
                    /*
                    * Edoo xeiizetai ean einai visitor has gone, returned kai blocked!
                    * */
                        if (message.startsWith("command:visitor_has_gone") && cur_sessionId.equals(session_id)) {
                            addMessage(username, message, session_id);

                        } else if (message.startsWith("command:visitor_has_returned") && cur_sessionId.equals(session_id)) {

                            addMessage(username, message, session_id);

                        } else if (message.startsWith("command:visitor_has_blocked") && cur_sessionId.equals(session_id)) {
                            addMessage(username, message, session_id);

                        } else if (message.startsWith("command:visitor_has_unblocked") && cur_sessionId.equals(session_id)) {

                            addMessage(username, message, session_id);

                        }


                    }


                }
            });
        }
    };

    /**
     * Appends one entry to mMessages, notifies the adapter of an insertion at the last index, then
     * scrolls there. The builder code is 1 for the four command notices, and 0 or 3 for text,
     * chosen by the username check below.
     */
    private void addMessage(String username, String message, String sessionId) {
        Log.i("#5", "user :" + username + " | message: " + message);

        // Each command's text is replaced by a localized notice, and the send button follows the
        // visitor: gone and blocked disable it, returned and unblocked enable it. These branches
        // do not update the last text read.
        if (message.startsWith("command:visitor_has_gone")) {
            String visitorHasLeftString = this.getString(R.string.command_message_visitor_left);
            mMessages.add(new Message.Builder(1).username(username).message(visitorHasLeftString).sessionId(sessionId).build());

            ImageButton im = findViewById(R.id.send_button);
            setImageButtonEnabled(getApplicationContext(), false, im, R.drawable.ic_baseline_send_24_white);


        } else if (message.startsWith("command:visitor_has_returned")) {

            String visitorHasReturnedString = this.getString(R.string.command_message_visitor_return);
            mMessages.add(new Message.Builder(1).username(username).message(visitorHasReturnedString).sessionId(sessionId).build());

            ImageButton im = findViewById(R.id.send_button);
            setImageButtonEnabled(getApplicationContext(), true, im, R.drawable.ic_baseline_send_24_white);

        } else if (message.startsWith("command:visitor_has_blocked")) {

            String visitorHasBeenBlockedString = this.getString(R.string.command_message_visitor_blocked);
            mMessages.add(new Message.Builder(1).username(username).message(visitorHasBeenBlockedString).sessionId(sessionId).build());
            ImageButton im = findViewById(R.id.send_button);
            setImageButtonEnabled(getApplicationContext(), false, im, R.drawable.ic_baseline_send_24_white);


        } else if (message.startsWith("command:visitor_has_unblocked")) {

            String visitorHasBeenUnblockedString = this.getString(R.string.command_message_visitor_unblocked);
            mMessages.add(new Message.Builder(1).username(username).message(visitorHasBeenUnblockedString).sessionId(sessionId).build());
            ImageButton im = findViewById(R.id.send_button);
            setImageButtonEnabled(getApplicationContext(), true, im, R.drawable.ic_baseline_send_24_white);

        } else {

            // The marker {{newline}} becomes a line break; for example, "Hi{{newline}}there" is
            // shown on two lines.
            String messageWithEnters = message.replace("{{newline}}", "\n");

            if (username == "Operator") {
                mMessages.add(new Message.Builder(0).username(username).message(messageWithEnters).sessionId(sessionId).build());
            } else {
                mMessages.add(new Message.Builder(3).username(username).message(messageWithEnters).sessionId(sessionId).build());
            }
            //epeidi giati pairno stin othoni to minyma shmainei oti to diavasa!

            Log.i(TAG, "to apothikeuo sto lastTextRead, gia na xero oti to exo diavasei");
            // The raw message, before the newline replacement, is stored as the session's last
            // text read, because showing it counts as reading it.
            QuabeRoService.getInstance().setLastTextRead(sessionId, message);


        }

        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }

    /**
     * Jumps without animation, unlike the delayed smooth scroll in the layout listener.
     */
    private void scrollToBottom() {
        mMessagesView.scrollToPosition(mAdapter.getItemCount() - 1);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the shortcuts screen, request code 1, is used. Its
        // "RETURNED_SHORTCUT_TEXT" extra replaces whatever is in the input box rather than being
        // appended.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String shortcut = data.getStringExtra("RETURNED_SHORTCUT_TEXT");
            Log.i("chat-activity", "shortcut is: " + shortcut);
            EditText mInputMessageView = findViewById(R.id.message_input);
            mInputMessageView.setText(shortcut, TextView.BufferType.EDITABLE);
        }
    }


    /**
     * Greys the send button and its icon. The click listener stays attached, so attemptSend's own
     * checks are what stop sending.
     */
    private void disableSendButton() {
        ImageButton im = findViewById(R.id.send_button);
        setImageButtonEnabled(getApplicationContext(), false, im, R.drawable.ic_baseline_send_24_white);

    }

    /**
     * Restores the accent tint and the original icon; called from onResume and when the service
     * broadcasts a restored connection.
     */
    private void enableSendButton() {
        ImageButton im = findViewById(R.id.send_button);
        setImageButtonEnabled(getApplicationContext(), true, im, R.drawable.ic_baseline_send_24_white);

    }
}

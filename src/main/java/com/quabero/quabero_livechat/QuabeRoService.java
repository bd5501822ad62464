/*
 * Runs a long-lived Android service that keeps one Socket.IO connection to the chat server for a
 * logged-in agent, and holds the active chats, their messages, the shortcuts, the credit texts and
 * the agent status in memory for the app's activities, which reach it through the static instance.
 * The constructor builds the socket and one listener per server event. onCreate sets up the
 * background looper, the alert sound and the stored read markers. Each onStartCommand posts a
 * message whose handler registers the listeners once and, while the saved "stayConnected" flag is
 * true, connects with the saved credentials. On each "connect" the service emits "agentconnect",
 * and the server's replies fill the chat list, the message list and the notifications, which
 * activities learn about through local and global broadcasts.
 */
package com.quabero.quabero_livechat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.quabero.quabero_livechat.chat_activity.ChatActivity;
import com.quabero.quabero_livechat.chat_activity.Message;
import com.quabero.quabero_livechat.login.LoginActivity;
import com.quabero.quabero_livechat.shortcuts.Shortcut;
import com.quabero.quabero_livechat.visitors_and_chats.ActiveChat;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs in the foreground under notification id 2. onCreate publishes the single running object in
 * a static field, so other components call its methods directly instead of binding.
 */
public class QuabeRoService extends Service {

    // The system property "chat.server.url" points the app at another server, such as the stub.
    static final String CHAT_SERVER_URL = System.getProperty("chat.server.url", "https://www.chat-server.example");

    // most important variables
    private int siteId;
    /**
     * 0 means invisible and any other value is shown as online in the sticky notification. It is
     * set from argument 1 of "sendagentid" and from this agent's entry in "updateagents".
     */
    private int agentStatus;
    /**
     * Plan name from argument 12 of "sendagentid". The three premium names pick the credits text,
     * and setAgentStatus compares it with "free". The "updateSitePlan" listener does not write
     * this field.
     */
    private String sitePlan;
    /**
     * Matched against each entry's "agentid" in onUpdateAgentsFunction to find this agent's own
     * status. It stays null until "sendagentid" arrives, and then nothing matches.
     */
    private String agentId;
    /**
     * Handler on the background HandlerThread. onStartCommand posts to it and
     * ServiceHandler.handleMessage does the socket setup.
     */
    private ServiceHandler mServiceHandler;
    /**
     * Looper of that background thread, kept so onDestroy can quit it.
     */
    private Looper mServiceLooper;
    /**
     * Set in onCreate and returned by getInstance. It is null until the first onCreate, and
     * listeners and other classes call back through it.
     */
    private static QuabeRoService instance = null;
    /**
     * Remaining chats. The premium plans reset it to 30, and "setchatsleft" overwrites it. A value
     * below 1 on the "free" plan makes setAgentStatus warn before going online.
     */
    private int leftChats;
    /**
     * Sent as the fourth value of "agentconnect". Both automatic connect paths in this class pass
     * 1.
     */
    private int forceConnect;
    /**
     * Plays the chosen alert sound. It is created in onCreate, rebuilt by
     * setSelectedNotificationSound and by playRingtone when null, and released in onDestroy.
     */
    private MediaPlayer mPlayer;

    /**
     * Subfolder of the cache directory that holds the serialized read-marker map.
     */
    private String subFolder = "/userdata";
    /**
     * Name of the file, inside that subfolder, that holds the serialized lastTextRead map.
     */
    private String fileLastTextRead = "quabero.set";

    /**
     * The toast shown last. showToast cancels it before showing a new one, so rapid messages
     * replace each other instead of queueing.
     */
    private Toast toast;

    // sounds
    private int selectedNotificationSoundRawFile;

    // login credentials:
    private String username = "";
    /**
     * Login credentials kept in memory. onConnect resends them on every "connect" event, so
     * automatic reconnections log the agent in again without user action.
     */
    private String password = "";
    /**
     * Device ANDROID_ID read in connectWithServer and sent with "agentconnect".
     */
    private String android_id ="";
    /**
     * Tells the server where the connection was started from, for example
     * "UserPreferToStayConnected" from the start handler. It is sent as the seventh "agentconnect"
     * value.
     */
    private String fromWhere = "";

    // versionCode:
    private int versionCode = BuildConfig.VERSION_CODE;
    /**
     * Only logged. versionCode is the value sent with "agentconnect".
     */
    private String versionName = BuildConfig.VERSION_NAME;

    // Boolean variables true or false
    private boolean isUserLoggedIn = false;
    /**
     * Set true by closeSocket and false by onConnect. The disconnect listener clears the chat list
     * only when this is false, so a disconnection the service started itself keeps the chats.
     */
    private boolean socketIsClosedByUs = false;
    /**
     * Last known network state. connectivityChanged compares against it so that the "network
     * available" toast appears only on a change from down to up.
     */
    private boolean isInternetAvailable = true;
    /**
     * Set by isInForeground. It gates the network-available toast, so no toast is shown while the
     * app is in the background.
     */
    private boolean appInForeground = true;
    /**
     * Reread from preferences ("activateRingtone", default true) each time a notification is
     * built, so a changed setting applies to the next notification.
     */
    private boolean userPreferRingtones;
    /**
     * Reread from preferences ("activateVibration", default true) for each notification.
     */
    private boolean userPreferVibration;
    /**
     * Set true in onConnect and false only in onConnectError, so it can differ from
     * mSocket.connected() after an ordinary disconnect. isSocketConnectedWithServer reads the live
     * socket instead.
     */
    private boolean isSocketConnected = false;

    // messages - active chats
    private List<Message> allMessages = new ArrayList<>();
    /**
     * One entry per session id. Every add goes through existInAllActiveChat. Lookups by session,
     * client and dialog id scan this list in order.
     */
    private List<ActiveChat> allActiveChats = new ArrayList<>();

    /**
     * Rebuilt in full on each "sendshortcuts" event and emptied by stopSelfService.
     */
    private List<Shortcut> agentShortcuts = new ArrayList<>();
    /**
     * Maps a session id to the last plain text the operator has read there. It is rewritten to the
     * cache file on every change and loaded in onCreate. The sendactivechats listener compares it
     * with the newest text to mark chats read or unread.
     */
    private HashMap lastTextRead = new HashMap();
    /**
     * Session currently open on screen, or null. Incoming messages for it raise no notification
     * and don't mark the chat unread.
     */
    private String activeChatSessionId = null;
    /**
     * Push token, filled asynchronously in onCreate. It is sent as the empty string if
     * "agentconnect" goes out before the token arrives.
     */
    private String fcmToken = "";
    /**
     * Holds "Premium Plan", "Premium Plan (1-month free)" or "Left Chats: n", whichever was set
     * last.
     */
    private String agentsLeftCreditsMessage = null;   // agent premium / or lite
    /**
     * Shown as "(Left Chats: n )", with negative counts displayed as 0.
     */
    private String agentsLeftAiBotCreditsMessage = null;
    /**
     * Raw AI bot chat count, which may be negative. It comes from the "more_setting" JSON at login
     * and from "setaichatsleft".
     */
    private int leftAiBotChats;
    /**
     * Set by the "aiBotStatus" event and by setAiBotStatus.
     */
    private int aiBotStatus;


    /**
     * One preferences file holds the credentials ("userName", "userPass"), "stayConnected", the
     * sound position and the ringtone and vibration switches.
     */
    private static final String PREFS_FILE_NAME = "QuabeRoFile";
    private static final String TAG = "QuabeRoService";

    // notifications
    private static final String CHANNEL_ID = "QuabeRo_ChannelId";
    /**
     * Set only on API 26 and above in onStartCommand. The notification builders change its
     * vibration pattern there when the user wants vibration.
     */
    private NotificationChannel mNotificationChannel;
    /**
     * Builder of the sticky notification with id 2. updateLoginStickyNotification reuses it, so
     * the icon and click intent set in onStartCommand stay on every update.
     */
    NotificationCompat.Builder mBuilder;

    /**
     * The single socket this service creates, in the constructor. Every listener and emit in this
     * class goes through it.
     */
    private Socket mSocket;

    // socket listeners
    private Emitter.Listener getActiveChatsFromServer;
    private Emitter.Listener onUpdateChat;
    private Emitter.Listener getAgentInfo;
    private Emitter.Listener onConnect;
    private Emitter.Listener onDisconnect;
    private Emitter.Listener onConnectError;
    private Emitter.Listener getAgentShortcuts;
    private Emitter.Listener getAgentLeftCredits;
    private Emitter.Listener getAgentLeftAiBotCredits;
    private Emitter.Listener getAiBotStatus;
    private Emitter.Listener informDrawerPlanInfo;
    private Emitter.Listener updateAgents;
    private Emitter.Listener onSendVisitorDetails_addToActiveChats;
    private Emitter.Listener onAgentConnectResponse;
    private Emitter.Listener userMustDisconnect;
    private Emitter.Listener sendAdminMessage;
    private Emitter.Listener newVisitor;
    private Emitter.Listener notificationsMustClose;

    /**
     * Builds the socket and the listener objects only. Registration happens later in
     * ServiceHandler, so no event is handled before the first start request.
     */
    public QuabeRoService() {
        try {
            // Reconnection stays on with a 15 s delay and a 20 s connect timeout. Each automatic
            // reconnect fires "connect" again, which makes onConnect resend the login.
            final IO.Options options = new IO.Options();
            options.reconnection = true;
            options.reconnectionDelay = 15000;     // 15 sec
            options.timeout = 20000;               // 20 sec
            mSocket = IO.socket(CHAT_SERVER_URL, options);
        } catch (URISyntaxException e) {
            // A malformed server URL makes the service's creation fail instead of leaving a null
            // socket.
            throw new RuntimeException(e);
        }

        // notification channel
        mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

        // *** client side
        getActiveChatsFromServer = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.i(TAG, "on sendactivechats!     server send us all active chats");
                // Clears chats and messages first, so the payload replaces local state. An Integer
                // payload therefore leaves both lists empty.
                deleteAllActiveChats();
                if (args[0] instanceof Integer) {
                    // Server sent an Integer instead of an array: nothing to add
                } else {
                    try {
                        JSONArray activeChatsArray = new JSONArray(args[0].toString());
                        // Sessions already met in this payload, so only the first row of a session
                        // creates a chat and asks for visitor details.
                        List<String> sessiIds = new ArrayList<String>();
                        // Last plain text per session. Later rows overwrite earlier ones, so after
                        // the loop each entry holds the session's newest non-command text.
                        Map<String, String> lastTexts = new HashMap<String, String>();
                        for (int i = 0; i < activeChatsArray.length(); i++) {
                            JSONObject serverActiveChat = activeChatsArray.getJSONObject(i);
                            String clientname = serverActiveChat.getString("clientname");
                            // org.json returns the text "null" for a JSON null, which is shown as
                            // "Visitor".
                            if (clientname.equals("null")) {
                                clientname = "Visitor";
                            }
                            if (!sessiIds.contains(serverActiveChat.getString("sesid"))) {  // first message of this session
                                sessiIds.add(serverActiveChat.getString("sesid"));
                                // Starts at the current time, so a date that fails to parse leaves
                                // the chat stamped with now.
                                Calendar date = new GregorianCalendar();
                                try {
                                    String receivedDate = serverActiveChat.getString("date");
                                    Log.i(TAG, " date from json:" + receivedDate);
                                    // Splits the date string at "T" into a date part and a time
                                    // part, then by "-" and ":" into year, month, day, hour and
                                    // minute. Seconds are not read.
                                    String date1 = receivedDate.split("T")[0];  // date part
                                    String date2 = receivedDate.split("T")[1];  // time part
                                    Log.i(TAG, "date1:" + date1);
                                    Log.i(TAG, "date2:" + date2);
                                    // parse to GregorianCalendar
                                    String year = date1.split("-")[0];
                                    String month = date1.split("-")[1];
                                    String day = date1.split("-")[2];
                                    String hour = date2.split(":")[0];
                                    String minutes = date2.split(":")[1];
                                    date.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
                                    // Calendar months count from 0, so month 1 of the string
                                    // becomes 0.
                                    date.set(Calendar.MONTH, Integer.parseInt(month) - 1);
                                    date.set(Calendar.YEAR, Integer.parseInt(year));
                                    date.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
                                    date.set(Calendar.MINUTE, Integer.parseInt(minutes));
                                    // Adds the zone's raw offset, without daylight saving, to the
                                    // parsed clock time. With an offset of 7,200,000 ms a parsed
                                    // 10:15 becomes 12:15.
                                    int zone_offset = date.get(Calendar.ZONE_OFFSET);
                                    Log.i(TAG, " date - zone_offset:" + zone_offset);
                                    Log.i(TAG, "date before add..:" + date.toString());
                                    date.add(Calendar.MILLISECOND, zone_offset);
                                    Log.i(TAG, "date after:" + date.toString());
                                } catch (Exception e) {
                                    Log.i(TAG, " exception in date.. : " + e.toString());
                                }

                                // The chat takes the visitor's name here, before a row written by
                                // an agent renames clientname to "Operator" further down.
                                ActiveChat activeChat = new ActiveChat(serverActiveChat.getString("sesid"), clientname, serverActiveChat.getString("clientid"), serverActiveChat.getString("dialogid"), "", date);
                                if (existInAllActiveChat(serverActiveChat.getString("sesid")) == false) {
                                    allActiveChats.add(activeChat);
                                }
                                // The reply arrives as "sendvisitordetails" and fills this chat
                                // through onSendVisitorDetails_addToActiveChats.
                                mSocket.emit("askvisitordetails", serverActiveChat.getString("sesid"), serverActiveChat.getString("clientid"));
                            }

                            // Rows with an agent id above 0 are shown as "Operator", which
                            // addMessage stores as type 0. Visitor rows become type 3.
                            if (Integer.parseInt(serverActiveChat.getString("agent")) > 0) {
                                clientname = "Operator";
                            }

                            // Commands are replayed in row order, so the chat's controls end in
                            // the state of the session's last gone or returned command.
                            if (serverActiveChat.getString("text").startsWith("command:visitor_has_gone")) {
                                setCurActiveChatSendButtonIsActive(serverActiveChat.getString("sesid"), false);
                            }
                            if (serverActiveChat.getString("text").startsWith("command:visitor_has_returned")) {
                                setCurActiveChatSendButtonIsActive(serverActiveChat.getString("sesid"), true);
                            }

                            // close_dialog rows are dropped. Other command rows are still added as
                            // messages.
                            if (serverActiveChat.getString("text").startsWith("command:close_dialog") == false) {
                                addMessage(clientname, serverActiveChat.getString("text"), serverActiveChat.getString("sesid"));
                            }

                            // Only plain texts are candidates for the read check below.
                            if (serverActiveChat.getString("text").startsWith("command:") == false) {
                                lastTexts.put(serverActiveChat.getString("sesid"), serverActiveChat.getString("text"));
                            }
                        }
                        // Equal stored and newest text marks the chat read, and a difference marks
                        // it unread. Sessions with no stored text keep ActiveChat's own default. A
                        // missing chat throws inside the try and is only logged.
                        for (Object key : lastTexts.keySet()) {    // check if operator has read last text for all active chats..
                            Log.i(TAG, " lastTexts - session:" + key + " :: " + lastTexts.get(key) + " lastTextRead:" + lastTextRead.get(key));
                            try {
                                if (lastTextRead.get(key) != null) {
                                    if (lastTextRead.get(key).equals(lastTexts.get(key))) {
                                        getActiveChat((String) key).setDialogToRead();
                                        Log.i(TAG, " session:" + key + " setDialogToRead (from lastTextRead)");
                                    } else {
                                        getActiveChat((String) key).setDialogToUnRead();
                                        Log.i(TAG, " session:" + key + " setDialogToUnread  (from lastTextRead)");
                                    }
                                } else {
                                    Log.i(TAG, "(lastTextRead.get(key) = null! (session)");
                                }
                            } catch (Exception e) {
                                Log.i(TAG, " exception session lasttexts: " + e.toString());
                            }
                        }

                        // delete - remove sessions from lastTextRead - if no longer available
                        String session = "";
                        for (Object key : lastTextRead.keySet()) {
                            Log.i(TAG, " sessions lasttextread::: -  key: " + key + " text:" + lastTextRead.get(key));
                            if (!lastTexts.containsKey(key) && key != null) {  // session is no longer available
                                session = key.toString();
                            }
                        }
                        if (!session.equalsIgnoreCase("")) {
                            lastTextRead.remove(session);
                            writeFileLastTextRead();
                        }

                    } catch (JSONException e) {
                        Log.i(TAG, "message: " + e.toString());
                    }
                }
            }
        };

        // Handles "updatechat". Its arguments are session id, dialog id (may be null), text, user
        // id, an argument only logged, display name and an insights marker (may be null).
        onUpdateChat = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.i(TAG, " on updatechat ! socket:: UpdateChat args::" + args[0] + " " + args[1] + " " + args[2] + " " + args[3] + " " + args[4] + " " + args[5] + " " + args[6]);
                String sessionId = args[0].toString();

                String dialogId = "0";
                // "0" marks a missing dialog id. onUpdateChatFunction copies a dialog id into the
                // chat only when it is not "0".
                if (args[1] != null){ dialogId = args[1].toString(); }

                String message = args[2].toString();
                String userId = args[3].toString();
                String username = args[5].toString();
                if (args[6] == null) {
                    args[6] = ""; // onUpdateChatFunction expects an empty String when there are no insights
                }
                String isInsights = args[6].toString();
                onUpdateChatFunction(sessionId, dialogId, message, userId, username, isInsights);
            }
        };

        // agent info from server after login
        getAgentInfo = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.i(TAG, "  on sendagentid!");
                FirebaseCrashlytics.getInstance().log(" getAgentInfo 0:" + args[0].toString());
                FirebaseCrashlytics.getInstance().log("1:" + args[1].toString());
                FirebaseCrashlytics.getInstance().log("2:" + args[2].toString());
                FirebaseCrashlytics.getInstance().log("3:" + args[3].toString());
                FirebaseCrashlytics.getInstance().log("4:" + args[4].toString());
                FirebaseCrashlytics.getInstance().log("5:" + args[5].toString());
                FirebaseCrashlytics.getInstance().log("6:" + args[6].toString());
                FirebaseCrashlytics.getInstance().log("7:" + args[7].toString());
                FirebaseCrashlytics.getInstance().log("8:" + args[8].toString());
                FirebaseCrashlytics.getInstance().log(" 9:" + args[9].toString());
                FirebaseCrashlytics.getInstance().log(" 10:" + args[10].toString());
                FirebaseCrashlytics.getInstance().log(" 11:" + args[11].toString());
                FirebaseCrashlytics.getInstance().log(" 12:" + args[12].toString());
                FirebaseCrashlytics.getInstance().log(" 13:" + args[13].toString());
                FirebaseCrashlytics.getInstance().log(" 14:" + args[14].toString());
                FirebaseCrashlytics.getInstance().log(" 15:" + args[15].toString());

                // A non-numeric site id or status throws NumberFormatException here, before the
                // logged-in flag is set.
                siteId = Integer.parseInt(args[9].toString());
                agentStatus = Integer.parseInt(args[1].toString());
                sitePlan = args[12].toString();
                agentId = args[20].toString();
                leftChats = 30;

                // connectivityChanged updates the sticky notification only while this is true.
                isUserLoggedIn = true;
                FirebaseCrashlytics.getInstance().setCustomKey("is-user-login", "true");

                // Other plan names leave the credits text as it was, until "setchatsleft" sets it.
                if (sitePlan.contentEquals("premium")) {
                    agentsLeftCreditsMessage = "Premium Plan";
                } else if (sitePlan.contentEquals("premium-free")) {
                    agentsLeftCreditsMessage = "Premium Plan";
                } else if (sitePlan.contentEquals("premium-trial")) {
                    agentsLeftCreditsMessage = "Premium Plan (1-month free)";
                }

                // Parsing the 'more_setting' JSON object:
                String more_setting = args[32].toString();
                Log.i(TAG, "*** I have the more_setting JSON: " + more_setting);
                JSONObject more_setting_obj = null;

                // 1st I parse it into a JSONObject
                try {
                    // A parse failure leaves the object null, so the AI bot fields keep their
                    // previous values.
                    more_setting_obj = new JSONObject(more_setting);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 2nd I get the values of the JSONObject
                if (more_setting_obj != null) {
                    String chats_left_string = "";

                    try {
                        // read "ai_chat_left" as number and as text
                        leftAiBotChats = more_setting_obj.getInt("ai_chat_left");
                        chats_left_string = more_setting_obj.getString("ai_chat_left");
                        if(leftAiBotChats < 0){
                            chats_left_string = "0";
                        }
                        agentsLeftAiBotCreditsMessage = "(Left Chats: " + chats_left_string + " )";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        leftAiBotChats = 0;
                    }
                }


                Log.i(TAG, "on sendagentid (server) siteId:" + siteId + " agentStatus:" + agentStatus + " sitePlan:" + sitePlan + " agentid:" + agentId);
                // Tells the UI the new status through the "agent-status" local broadcast.
                sendMessageAgentStatus();
                final String notificationText;
                if (agentStatus == 0) {
                    notificationText = getString(R.string.sticky_notification_invisible);
                } else {
                    notificationText = getString(R.string.sticky_notification_online);
                }

                // update the sticky notification only if it does not already show the connected state
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
                    if (notifications.length == 0) {
                        Log.i(TAG, "notifications.length == 0 ");
                        updateLoginStickyNotification(getString(R.string.sticky_notification_title), notificationText + "  -  " + getString(R.string.sticky_notification_connected));
                    }
                    for (StatusBarNotification notification : notifications) {
                        if (notification.getId() != 2 || !notification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(getString(R.string.sticky_notification_connected))) {
                            updateLoginStickyNotification(getString(R.string.sticky_notification_title), notificationText + "  -  " + getString(R.string.sticky_notification_connected));
                        }
                    }
                } else {
                    // Below API 23 the shown notifications can't be queried, so the sticky is
                    // always reposted.
                    updateLoginStickyNotification(getString(R.string.sticky_notification_title), notificationText + "  -  " + getString(R.string.sticky_notification_connected));
                }

            }
        };

        // Fires on the first connection and on each automatic reconnection. Both go through
        // onConnect, which sends the login again.
        onConnect = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.i(TAG, "[***] socket onConnect!");
                FirebaseCrashlytics.getInstance().log("socket on Connect!");
                onConnect();
            }
        };

        // Clears the chat list only when closeSocket did not start the disconnection. Messages are
        // kept either way.
        onDisconnect = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.i(TAG, "socket.onDisconnect just called! ");
                FirebaseCrashlytics.getInstance().setCustomKey("app_socket_connected", "false");
                if (socketIsClosedByUs == false) {
                    allActiveChats.clear();
                }
            }
        };

        // Tells activities, through global ACTION_MAIN broadcasts, to disable the send button and
        // show the socket as disconnected.
        onConnectError = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.i(TAG, " socket onConnectError..");
                isSocketConnected = false;
                Log.i(TAG, "Socket is NOT connected..");
                Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("serviceMsgSendButton", "deactivateButton");
                getInstance().sendBroadcast(intent);
                intent = new Intent(Intent.ACTION_MAIN).putExtra("serviceMsgSocketConnection", "socketIsDisconnected");
                getInstance().sendBroadcast(intent);
            }
        };

        // shortcuts of the agent
        getAgentShortcuts = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.i(TAG, "[quabeRo Server] Send Shortcuts...");

                try {
                    // Cleared before parsing. A missing "id", "text", "type" or "owner" throws,
                    // the exception is swallowed, the list keeps the shortcuts added so far and no
                    // update broadcast is sent.
                    agentShortcuts.clear();
                    JSONArray shortcuts = new JSONArray(args[0].toString());
                    JSONArray reverseShortCutsArray = new JSONArray();
                    for (int i = shortcuts.length() - 1; i >= 0; i--) {
                        reverseShortCutsArray.put(shortcuts.get(i));
                    }

                    for (int i = 0; i < shortcuts.length(); i++) {
                        JSONObject operatorShortcut = reverseShortCutsArray.getJSONObject(i);
                        Shortcut localVisitorShortcut = new Shortcut(operatorShortcut.getString("id"), operatorShortcut.getString("text"), operatorShortcut.getString("type"), operatorShortcut.getString("owner"));
                        agentShortcuts.add(localVisitorShortcut);
                        Log.i(TAG, "*************");
                        Log.i(TAG, "" + operatorShortcut);
                        Log.i(TAG, "*************");
                        // "title" is only logged, so a shortcut without it is still kept.
                        Log.i(TAG, "My shortcut has id:" + operatorShortcut.getString("id") + " title:" + operatorShortcut.optString("title") + " text: " + operatorShortcut.getString("text") + "type: " + operatorShortcut.getString("type"));
                    }

                    // Local broadcast that lets the UI reload the shortcut list.
                    Intent intent = new Intent("update-shortcuts");
                    intent.putExtra("update-shortcuts", "true");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                } catch (JSONException e) {
                }
            }
        };

        // Handles "setchatsleft". The toast compares against the previous leftChats before it is
        // overwritten, so it shows when the count reaches 0 from a non-zero value and not again
        // for repeated zeros. args[0] must be an Integer for the cast below.
        getAgentLeftCredits = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.i(TAG, "on setchtsleft !   we get the left chats:" + args[0].toString());
                String leftCreditsString = args[0].toString();

                agentsLeftCreditsMessage = "Left Chats: " + leftCreditsString;
                if ((leftCreditsString.contentEquals("0"))&&(leftChats!=0)){
                    showToast(getString(R.string.service_toast_no_more_chats), true);
                }

                leftChats = (Integer) args[0];
            }
        };

        // Ai Bot left chats
        getAgentLeftAiBotCredits = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                leftAiBotChats = (int) args[0];
                String leftCreditsString = Integer.toString(leftAiBotChats);

                if (leftAiBotChats <= 0) {
                    showToast(getString(R.string.service_toast_no_more_ai_bot_chats), true);
                    leftCreditsString = "0";
                }
                agentsLeftAiBotCreditsMessage = "(Left Chats: " + leftCreditsString + " )";
            }
        };

        // Ai Bot status
        getAiBotStatus = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                aiBotStatus = (int) args[0];
                Log.i(TAG, "[***] I had the Ai-botStatus | [status] -> " + aiBotStatus);
            }
        };

        // agent-left credits (premium / or lite plan message)
        informDrawerPlanInfo = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String newSitePlan = args[0].toString();
                Log.i(TAG, "on updateSitePlan ! we have a new plan! New sitePlan:" + newSitePlan);
                if (newSitePlan.contentEquals("premium")) {
                    agentsLeftCreditsMessage = "Premium Plan";
                    leftChats = 30;
                } else if (newSitePlan.contentEquals("premium-trial")) {
                    agentsLeftCreditsMessage = "Premium Plan (1-month free)";
                    leftChats = 30;
                } else if (newSitePlan.contentEquals("premium-free")) {
                    agentsLeftCreditsMessage = "Premium Plan";
                    leftChats = 30;
                }
            }
        };

        // update agent status (online/offline) - from quabeRo Server
        updateAgents = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String updatedAgentsJSON = args[0].toString();   // args[0] is agents' json
                Log.i(TAG, "socket: on updateagents !   update agents:" + updatedAgentsJSON);
                onUpdateAgentsFunction(updatedAgentsJSON);
            }
        };

        // Handles "sendvisitordetails". The values are positional and each null becomes "": phone
        // 3, email 4, notes 5, OS 6, browser 7, country code 8, page 9, name 13, country name 17,
        // city 18.
        onSendVisitorDetails_addToActiveChats = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.i(TAG, " quabeRoService: on sendvisitordetails ! ");

                String sessionId = args[0].toString();
                args[1].toString();
                String phone = args[3] != null ? args[3].toString() : "";
                String email = args[4] != null ? args[4].toString() : "";
                String notes = args[5] != null ? args[5].toString() : "";
                String visitorOs = args[6] != null ? args[6].toString() : "";
                String visitorBrowser = args[7] != null ? args[7].toString() : "";
                String countryCode = args[8] != null ? args[8].toString() : "";
                String visitorPage = args[9] != null ? args[9].toString() : "";
                String countryName = args[17] != null ? args[17].toString() : "";
                String name = args[13] != null ? args[13].toString() : "";
                String visitorCity = args[18] != null ? args[18].toString() : "";


                Log.i(TAG, "(onsendvisitordetails) sessionid:" + sessionId);
                // Details for a session with no ActiveChat are dropped.
                if (getActiveChat(sessionId) != null) {
                    getActiveChat(sessionId).setVisitorDetails(countryCode, countryName, visitorOs, visitorCity,
                            visitorPage, visitorBrowser, notes, phone, email, name);
                }
            }
        };

        // Passes the server's login answer to activities as the "serviceMsg" extra of a global
        // broadcast.
        onAgentConnectResponse = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String serverResponse = args[0].toString();
                Log.i(TAG, " 'on agentconnectresponse! agent connect,  server response is: " + serverResponse);
                Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("serviceMsg", serverResponse);
                getInstance().sendBroadcast(intent);
            }
        };

        // Handles "mustdisconnect". userMustDisconnect logs out, stops the service and opens
        // LoginActivity with the cause as an extra key.
        userMustDisconnect = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.i(TAG, "on mustdisconnect! ");
                Log.i(TAG, "on mustdisconnect! Another agent connected and this user must disconnect i admin ton ekane kicked off");
                userMustDisconnect("INFORM_ABOUT_OTHER_CONNECTION");
            }
        };

        // Only the message "infoAndLogoutFromAndroiApp" is acted on. Any other admin message is
        // ignored.
        sendAdminMessage = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String adminMessage = args[0].toString();
                if (adminMessage.equals("infoAndLogoutFromAndroiApp")) {
                    userMustDisconnect("INFO_AND_LOGOUT_FROM_ANDROID_APP");
                }
            }
        };

        // Handles "newvisitor". An empty name is passed, so the text is message part a, a space,
        // then part b.
        newVisitor = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.i(TAG, " new visitor!!!");
                Log.i("#6", "quabeRoService -> createNewVisitorNotification()");
                createNewVisitorNotification("");
            }
        };

        // Handles "agent_serve_dialog". It cancels the session's chat notification, which
        // createNotification posts with tag sessionId and id 0, then drops the session's chat,
        // messages and read marker.
        notificationsMustClose = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String sessionId = args[0].toString();

                Log.i(TAG, "on agent_serve_dialog !  notificationsMustClose (agent_serve_dialog)   -  Close chat notifications with sessionId:" + sessionId);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(sessionId, 0);
                deleteActiveChat(sessionId);
            }
        };

    }

    @Override
    public void onCreate() {

        // get notification token
        FirebaseApp.initializeApp(this);
        // The token arrives asynchronously, so fcmToken stays empty until this listener runs.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener( new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        fcmToken = newToken;
                        Log.i( "newToken", newToken );
                    }
                });

        Log.i(TAG, "************ onCreate in QuabeRo service just called! *************");

        // Read failures are only logged, and the map then starts empty.
        try {
            // Retrieve from private file the last texts
            readFileLastTextRead();
        } catch (Exception e) {
            Log.i(TAG, " exception in readFileLastTextRead.." + e);
        }

        // getInstance returns this object from here on, before the handler and sound are ready.
        instance = this;

        // Start up the thread running the service. Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("QuabeRoService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        // Messages posted to this handler run on the background thread, not on the main thread.
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // Seeds the stored state, so the first connectivityChanged can tell whether the network
        // just came back.
        isInternetAvailable = isInternetAvailable();

        /// sounds ////////
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Positions 0 to 7 map to the eight raw sounds. Any other value leaves
        // selectedNotificationSoundRawFile at its default 0.
        int spinnerPosition = prefs.getInt("selected_notification_sound_position", 0);  // 0-7
        Log.i(TAG, " spinnerPosition:" + spinnerPosition);

        switch (spinnerPosition) {
            case 0:
                selectedNotificationSoundRawFile = R.raw.incoming_sound1;
                break;
            case 1:
                selectedNotificationSoundRawFile = R.raw.incoming_sound2;
                break;
            case 2:
                selectedNotificationSoundRawFile = R.raw.incoming_sound3;
                break;
            case 3:
                selectedNotificationSoundRawFile = R.raw.incoming_sound4;
                break;
            case 4:
                selectedNotificationSoundRawFile = R.raw.incoming_sound5;
                break;
            case 5:
                selectedNotificationSoundRawFile = R.raw.incoming_sound6;
                break;
            case 6:
                selectedNotificationSoundRawFile = R.raw.incoming_sound7;
                break;
            case 7:
                selectedNotificationSoundRawFile = R.raw.incoming_sound8;
                break;
        }

        // One player is prepared once and reused for every alert.
        mPlayer = MediaPlayer.create(this, selectedNotificationSoundRawFile);

        // message from service  -> init userInfo ..
        Intent intent_service = new Intent("onwc-service");
        intent_service.putExtra("message", "service_created");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent_service);
        Log.i(TAG, " service just send onwc-service message...");
    }

    /**
     * Posts one message per start request, carrying startId, then puts the service in the
     * foreground with notification id 2. START_STICKY asks the system to restart the service after
     * it is killed, and the handler then reconnects if "stayConnected" is set.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service onStartCommand in QuabeRo service just called!");

        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        android.os.Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is registered before the first notification is posted on API 26 and
            // above.
            mNotificationChannel = createNotificationChannel();
            // setTimeoutAfter asks the system to cancel the "service started" notification after
            // 2000 ms.
            mBuilder.setContentTitle(getString(R.string.sticky_notification_title))
                    .setContentText(getString(R.string.sticky_notification_service_started))
                    .setSmallIcon(R.drawable.ic_chat_bubble_outline_black_24dp)
                    .setAutoCancel(true)
                    .setTimeoutAfter(2000);
            // The same builder is passed in either slot. Only the target of setContentIntent
            // differs.
            startLoginActivityOnStickyNotificationClick(mBuilder, null);
            startForeground(2, mBuilder.build());

        } else {
            mBuilder.setContentTitle(getString(R.string.sticky_notification_title))
                    .setContentText(getString(R.string.sticky_notification_service_started))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(R.drawable.ic_chat_bubble_outline_black_24dp)
                    .setAutoCancel(true);
            startLoginActivityOnStickyNotificationClick(null, mBuilder);
            startForeground(2, mBuilder.build());
        }

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    /**
     * The off calls mirror the on calls in ServiceHandler one for one, so an event added there
     * needs a matching off line here. Listeners are removed before closeSocket, so the disconnect
     * listener does not run for this closing.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy in QuabeRo service just called!");
        // The listeners are removed, the socket closed and the looper and player released.
        super.onDestroy();
        try {
            Log.i(TAG, "onDestroy in QuabeRo service called, will call mSocket.offf now..");
            mSocket.off("agentconnectresponse", onAgentConnectResponse);
            mSocket.off("sendactivechats", getActiveChatsFromServer);
            mSocket.off("updatechat", onUpdateChat);
            mSocket.off("sendvisitordetails", onSendVisitorDetails_addToActiveChats);
            mSocket.off("sendagentid", getAgentInfo);
            mSocket.off("disconnect", onDisconnect);
            mSocket.off("connect_error", onConnectError);
            mSocket.off("connect", onConnect);
            mSocket.off("sendshortcuts", getAgentShortcuts);
            mSocket.off("mustdisconnect", userMustDisconnect);
            mSocket.off("agent_serve_dialog", notificationsMustClose);
            mSocket.off("setchatsleft", getAgentLeftCredits);
            mSocket.off("setaichatsleft", getAgentLeftAiBotCredits);
            mSocket.off("aiBotStatus", getAiBotStatus);
            mSocket.off("updateSitePlan", informDrawerPlanInfo);
            mSocket.off("updateagents", updateAgents);
            mSocket.off("sendAdminMessage", sendAdminMessage);
            mSocket.off("newvisitor", newVisitor);
            closeSocket();
        } catch (Exception e) {
            Log.i(TAG, " exeptionn:" + e);
        }
        // Quits the background looper, so start messages still queued are not handled.
        mServiceLooper.quit();
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    /**
     * Reposting id 2 with the shared builder replaces the foreground notification's text. Each
     * update again asks the system to cancel it after 2000 ms.
     */
    private void updateLoginStickyNotification(String tittle, String content) {
        mBuilder.setContentTitle(tittle);
        mBuilder.setContentText(content);
        mBuilder.setTimeoutAfter(2000);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(2, mBuilder.build());
    }

    /**
     * Used by stopSelfService below API 26, where stopForeground is not called.
     */
    private void stopLoginStickyNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel("", 2);
    }

    /**
     * Chat notifications are posted with the session id as tag and id 0, so the tag alone selects
     * one. The switch has only a default branch.
     */
    public void closeNotification(String notificationTag) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        switch (notificationTag) {
            default:
                notificationManager.cancel(notificationTag, 0);
                break;
        }
    }

    /**
     * Clears chats, messages and shortcuts, marks the agent logged out, saves "stayConnected" as
     * false, closes the socket, removes the sticky notification and stops. Saving the flag before
     * stopping keeps a sticky restart from connecting again by itself.
     */
    public void stopSelfService() {
        Log.i(TAG, "on stopSelfService (disconnected)");
        FirebaseCrashlytics.getInstance().log("on stopSelfService...");
        deleteAllActiveChats();
        isUserLoggedIn = false;
        FirebaseCrashlytics.getInstance().setCustomKey("is-user-login", "false");
        agentShortcuts.clear();
        saveUserWillToStayDisconnectedToPreferences();
        closeSocket();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "stopForeground(true) is called!");
            stopForeground(true);
        } else {
            // remove the sticky notification on older versions
            stopLoginStickyNotification();
        }

        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * Returns null before the first onCreate.
     */
    public static QuabeRoService getInstance() {
        return instance;
    }

    /**
     * Returns the service's single socket. Callers that emit on it share the connection and
     * listeners set up here.
     */
    public Socket getSocket() {
        return mSocket;
    }


    /**
     * Socket callbacks do not run on the main thread, so the toast is posted to the main looper.
     * The cancel sits in a try because toast is null before the first call.
     */
    public void showToast(final String toastMessage, final Boolean longToast) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try{
                    toast.cancel();
                }catch (Exception e){}
                if (longToast) {
                    toast = Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT);
                }
                toast.show();
            }
        });
    }

    /**
     * Site id from argument 9 of "sendagentid". It stays 0 until that event arrives.
     */
    public int getSiteId() {
        return siteId;
    }

    /**
     * Agent id from argument 20 of "sendagentid", or null before that event arrives.
     */
    public String getAgentId() {
        return agentId;
    }

    /**
     * Posts one notification per session, with tag sessionId and id 0, so a new message replaces
     * that session's previous one. A message containing "{{fileuploaded:" is shown as "Sent file".
     */
    public void createNotification(String clientname, String message, String sessionId) {
        Log.i(TAG, "In Create Notification sessionid:" + sessionId);
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        userPreferRingtones = prefs.getBoolean("activateRingtone", true);
        userPreferVibration = prefs.getBoolean("activateVibration", true);
        String messageBody = message;
        if (message.indexOf("{{fileuploaded:") != -1) {   // if customer sent a file
            messageBody = "Sent file";
        }
        String pre_key = this.getString(R.string.new_chat_notification_message);
        String key = pre_key + " " + clientname;
        Log.i("#5", key);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_textsms_black_24dp)
                .setContentTitle(key)
                .setContentText(messageBody)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        // The action is the current time, so this intent differs from earlier ones and
        // getPendingIntent returns a new PendingIntent carrying this session's extras instead of
        // an earlier one.
        Intent intentResultOnClick = new Intent(this, ChatActivity.class).putExtra("EXTRA_SESSION_ID", sessionId).putExtra("EXTRA_CLIENT_NAME", clientname).setAction(Long.toString(System.currentTimeMillis()));
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ChatActivity.class);
        stackBuilder.addNextIntent(intentResultOnClick);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(resultPendingIntent);


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Below API 26 the service plays the sound itself. From API 26 on, the channel controls
        // sound.
        if ((userPreferRingtones == true) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {   // play the sound ourselves only below API 26
            playRingtone();
        }
        if (userPreferVibration == true) {
            // The pattern waits 500 ms and then vibrates for 500 ms. From API 26 on it is set on
            // the channel object, and below that on the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotificationChannel.setVibrationPattern(new long[]{500, 500});
            } else {  // Vibration long on notification
                notificationBuilder.setVibrate(new long[]{500, 500});
            }
        }

        notificationManager.notify(sessionId, 0, notificationBuilder.build());
    }

    // creates new visitor notification
    public void createNewVisitorNotification(String newVisitor) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        userPreferRingtones = prefs.getBoolean("activateRingtone", true);
        userPreferVibration = prefs.getBoolean("activateVibration", true);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_baseline_person_add_24)
                .setContentTitle(getString(R.string.new_visitor_notification_header))
                .setContentText(getString(R.string.new_visitor_notification_message_a) + newVisitor + " " + getString(R.string.new_visitor_notification_message_b))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        Intent intent = new Intent(this, MainActivity.class).setAction(Long.toString(System.currentTimeMillis()));
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the previous new-visitor notification before the new one is posted.
        notificationManager.cancel("new-visitor", 0);  // remove last notification..
        if ((userPreferRingtones == true) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {   // play the sound ourselves only below API 26
            playRingtone();
        }
        if (userPreferVibration == true) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotificationChannel.setVibrationPattern(new long[]{500, 500});
            } else {  // Vibration long on notification
                notificationBuilder.setVibrate(new long[]{500, 500});
            }
        }
        notificationManager.notify("new-visitor", 0, notificationBuilder.build());
    }

    /**
     * Rebuilds the player if it is null. Failures are only logged, so a sound error never stops a
     * notification.
     */
    public void playRingtone() {

        try {
            if (mPlayer == null) {
                mPlayer = MediaPlayer.create(this, selectedNotificationSoundRawFile);
            }
            Log.i(TAG, " selectedNotificationSoundRawFile:" + selectedNotificationSoundRawFile);
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, " exceipiton in play ringtone:" + e);

        }
    }

    /**
     * Releases the old player before creating one for the new sound. mPlayer must be set, as
     * onCreate does.
     */
    public void setSelectedNotificationSound(int rawFile) {
        selectedNotificationSoundRawFile = rawFile;
        mPlayer.release();
        mPlayer = MediaPlayer.create(this, selectedNotificationSoundRawFile);
        Log.i(TAG, " set soundRawFile:" + rawFile);

    }

    /**
     * Stores the credentials that onConnect sends. If the socket is down, connect() is called and
     * the "connect" listener logs in. If it is up, the login is sent only when emitAgain is true.
     * With the socket up and emitAgain false, nothing is sent.
     */
    public void connectWithServer(String userName, String userPass, int forceConnectStatus, String fromWhere, boolean emitAgain) {
        Log.i(TAG, "connectWithServer called! username:" + userName);
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i(TAG, "ANDROID_ID:" + android_id + " versionName:" + versionName + " versionCode:" + versionCode + " fromWhere:" + fromWhere);
        this.username = userName;
        this.password = userPass;
        this.forceConnect = forceConnectStatus;
        this.android_id = android_id;
        this.fromWhere = fromWhere;

        Log.i(TAG, " emitAGain:" + emitAgain + " connected:" + mSocket.connected());
        if (emitAgain == true) {
            if (mSocket.connected() == true) {
                onConnect();
            }
        }

        if (mSocket.connected() == false) {
            Log.i(TAG, "socket not connected, so will call connect now");
            mSocket.connect();
        }


    }

    /**
     * Returns the live list, so the caller sees later changes and its own edits change the
     * service's messages.
     */
    public List<Message> returnAllMessages() {
        return this.allMessages;
    }

    /**
     * Stores the message as type 0, the type addMessage gives to operator messages.
     */
    public void setMessage(String u, String m, String s) {
        this.allMessages.add(new Message.Builder(0).username(u).message(m).sessionId(s).build());
    }

    // operator messages get type 0, all others type 3
    private void addMessage(String u, String m, String s) {
        if (u == "Operator") {
            this.allMessages.add(new Message.Builder(0).username(u).message(m).sessionId(s).build());
        } else {
            this.allMessages.add(new Message.Builder(3).username(u).message(m).sessionId(s).build());
        }
    }

    /**
     * Type 1 entries record chat commands such as a visitor leaving or being blocked.
     */
    private void addChatLog(String u, String m, String s) {
        this.allMessages.add(new Message.Builder(1).username(u).message(m).sessionId(s).build());
    }

    /**
     * Linear scan of the chat list for the session.
     */
    public boolean existInAllActiveChat(String sessionId) {
        for (int i = 0; i < allActiveChats.size(); i++) {
            if (allActiveChats.get(i).hasSessionId(sessionId) == true) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ActiveChat> getAllActiveChats() {
        return this.allActiveChats;
    }

    /**
     * First chat with the session, or null. Callers must check for null.
     */
    public ActiveChat getActiveChat(String sessionId) {
        for (ActiveChat activeChat : allActiveChats) {
            if (activeChat.hasSessionId(sessionId)) {
                return activeChat;
            }
        }
        return null;
    }

    /**
     * Returns null for an unknown session.
     */
    public String getDialogId(String sessionId) {
        for (ActiveChat activeChat : allActiveChats) {
            if (activeChat.hasSessionId(sessionId)) {
                return activeChat.getDialogId();
            }
        }
        return null;
    }

    /**
     * Returns null for an unknown session.
     */
    public String getClientId(String sessionId) {
        for (ActiveChat activeChat : allActiveChats) {
            if (activeChat.hasSessionId(sessionId)) {
                return activeChat.getClientId();
            }
        }
        return null;
    }

    /**
     * Stops after the first match, because removing from the list inside a for-each and then
     * continuing would throw ConcurrentModificationException. Messages are removed through the
     * iterator for the same reason. The read marker is dropped and the file rewritten.
     */
    public void deleteActiveChat(String sessionId) {
        for (ActiveChat activeChat : allActiveChats) {
            if (activeChat.getSessionId().equals(sessionId)) {
                allActiveChats.remove(activeChat);
                break;
            }
        }

        // remove all messages of the session using the iterator
        for (ListIterator<Message> it = allMessages.listIterator(); it.hasNext(); ) {
            Message a = it.next();
            if (a.getcSessionId().equals(sessionId)) {
                it.remove();
            }
        }

        lastTextRead.remove(sessionId);
        writeFileLastTextRead();
    }

    /**
     * lastTextRead is not touched, so read states survive a reload of the chat list.
     */
    public void deleteAllActiveChats() {
        allActiveChats.clear();
        allMessages.clear();
    }

    /**
     * Returns eleven values in the fixed order the comments show, or null for an unknown session.
     */
    public List<String> getVisitorInfo(String sessionId) {
        List<String> visitorData = new ArrayList<>();
        for (ActiveChat activeChat : allActiveChats) {
            if (activeChat.hasSessionId(sessionId)) {
                visitorData.add(activeChat.getVisitorOs());   // 0
                visitorData.add(activeChat.getVisitorBrowser());  // 1
                visitorData.add(activeChat.getCountryCode());          // 2
                visitorData.add(activeChat.getCountryName());       // 3
                visitorData.add(activeChat.getVisitorCity());            // 4
                visitorData.add(activeChat.getVisitorPage());             // 5
                visitorData.add(activeChat.getNotes());            // 6
                visitorData.add(activeChat.getPhone());             // 7
                visitorData.add(activeChat.getEmail());               // 8
                visitorData.add(activeChat.getName());              // 9
                visitorData.add(activeChat.getIsBlocked());          // 10
                return visitorData;
            }
        }
        return null;
    }

    /**
     * Returns the live shortcut list, which "sendshortcuts" clears and refills.
     */
    public List<Shortcut> returnAgentShortcuts() {
        return agentShortcuts;
    }

    /**
     * Changes only the in-memory credentials. Nothing is sent until onConnect runs.
     */
    public void setUserCredentials(String userName, String userPass) {
        this.username = userName;
        this.password = userPass;
    }

    /**
     * commit writes synchronously, so the flag is on disk before the socket closes and the service
     * stops.
     */
    private void saveUserWillToStayDisconnectedToPreferences() {
        SharedPreferences sharedPref = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("stayConnected", false);
        editor.commit();
    }

    /**
     * Stored under "isRingtoneEnabled" with a synchronous commit.
     */
    public void saveRingtoneUserPrefernces(boolean userPrefersRingtone) {
        SharedPreferences sharedPref = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isRingtoneEnabled", userPrefersRingtone);
        editor.commit();
    }

    /**
     * A new chat starts with dialog id "0", which onUpdateChatFunction replaces with the first
     * real id. The visitor details are requested right away.
     */
    public void addNewActiveChatInListIfNeeded(String sessionId, String userId, String username) {

        // add the chat only if it doesn't already exist
        if (this.existInAllActiveChat(sessionId) == false) {
            ActiveChat activeChat = new ActiveChat(sessionId, username, userId, "0", "");
            allActiveChats.add(activeChat);
            mSocket.emit("askvisitordetails", sessionId, userId);
        }
    }

    /**
     * Asks the server for visitor details. The reply arrives as "sendvisitordetails".
     */
    public void askVisitorDetails(String sessionId, String userId) {
        mSocket.emit("askvisitordetails", sessionId, userId);
    }

    /**
     * A network that is still connecting counts as available. No active network counts as
     * unavailable.
     */
    private boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public int returnAgentStatus() {
        return agentStatus;
    }

    /**
     * Example: status 0, new status 1, plan "free", leftChats 0 shows the warning toast, and the
     * status still becomes 1 and the sticky notification says online. The sticky is reposted only
     * when the status actually changes, which is why the comparison comes before the assignment.
     */
    public void setAgentStatus(int agentStatusNew) {

        Log.i(TAG, " agentStatus:" + agentStatusNew + " sitePlan:" + sitePlan + " leftchats:" + leftChats);
        if (agentStatus == 0 && agentStatusNew == 1 && sitePlan.equals("free") && leftChats < 1) {
            showToast(getString(R.string.service_toast_0_available_chats), true);
        }
        final String notificationText;
        if (agentStatusNew == 0) {
            notificationText = getString(R.string.sticky_notification_invisible);
        } else {
            notificationText = getString(R.string.sticky_notification_online);
        }
        if (agentStatus != agentStatusNew) {
            updateLoginStickyNotification(getString(R.string.sticky_notification_title), notificationText + "  -  " + getString(R.string.sticky_notification_connected));
        }
        agentStatus = agentStatusNew;
    }

    /**
     * The open chat screen reports its session here. Null means no chat is open.
     */
    public void setActiveChatSessionId(String sessionId) {
        activeChatSessionId = sessionId;
    }

    public String getActiveChatSessionId() {
        return activeChatSessionId;
    }

    /**
     * True only when the given session is the one open on screen.
     */
    private boolean isOperatorNowInChatWith(String sessionId) {
        return (activeChatSessionId != null && activeChatSessionId.equals(sessionId));
    }

    /**
     * cancelAll also removes the sticky notification.
     */
    public void removeAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }


    // last read messages - operator has seen last message
    public void setLastTextRead(String sessionId, String lastText) {
        lastTextRead.put(sessionId, lastText);
        writeFileLastTextRead();
    }

    /**
     * Saves the whole map by Java serialization. The folder is the external app cache when storage
     * is mounted, otherwise the internal cache. readFileLastTextRead uses the same rule, so a
     * change in mount state between runs makes it look in the other folder. Write errors are only
     * logged.
     */
    private void writeFileLastTextRead() {
        File folder;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            folder = new File(getApplicationContext().getExternalCacheDir() + subFolder);  // External app-specific cache directory
        } else {
            folder = new File(getApplicationContext().getCacheDir().getAbsolutePath() + subFolder);  // Internal cache directory
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }

        File file = new File(folder, fileLastTextRead);

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(lastTextRead);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                }
                fos.close();
                if (oos != null) {
                    oos.flush();
                }
                oos.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * A missing folder means nothing was saved yet. Any read or cast failure leaves the map as it
     * was.
     */
    private void readFileLastTextRead() {
        File folder;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            folder = new File(getApplicationContext().getExternalCacheDir() + subFolder);  // External app-specific cache directory
        } else {
            folder = new File(getApplicationContext().getCacheDir().getAbsolutePath() + subFolder);  // Internal cache directory
        }
        if (!folder.exists()) {
            // folder will be created by the save method..
            return;
        }

        File file = new File(folder, fileLastTextRead);

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            lastTextRead = (HashMap) ois.readObject();
            Log.i(TAG, "read sessions: count of hash map::" + lastTextRead.size() + " " + lastTextRead);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Empties the map and writes the empty map to the file.
     */
    public void clearLastTextRead() {
        lastTextRead.clear();
        writeFileLastTextRead();
    }

    /**
     * Marks the dialog of the given session as read (true) or unread (false).
     *
     * @param sessionId
     * @param status
     */
    public void setGivenDialogReadout(String sessionId, boolean status) {
        // Every chat with that session id is updated, not only the first.
        for (ActiveChat activeChat : allActiveChats) {
            if (activeChat.hasSessionId(sessionId)) {
                if (status) {
                    activeChat.setDialogToRead();
                } else {
                    activeChat.setDialogToUnRead();
                }
            }
        }
    }

    /**
     * Returns whether the dialog of the given session is read; true if the session is unknown.
     *
     * @param sessionId
     * @return
     */
    public boolean isGivenDialogRead(String sessionId) {
        for (ActiveChat activeChat : allActiveChats) {
            if (activeChat.hasSessionId(sessionId)) {
                return activeChat.isDialogRead();
            }
        }
        return true;
    }

    /**
     * Unknown sessions are ignored.
     */
    private void setCurActiveChatSendButtonIsActive(String sessionId, boolean boolCurActiveChatSendButtonIsActive) {
        for (ActiveChat activeChat : allActiveChats) {
            if (activeChat.hasSessionId(sessionId)) {
                activeChat.setAreChatControlsActive(boolCurActiveChatSendButtonIsActive);
            }
        }
    }

    /**
     * Returns true for an unknown session, so its controls count as enabled.
     */
    public boolean getCurActiveChatSendButtonIsActive(String sessionId) {
        for (ActiveChat activeChat : allActiveChats) {
            if (activeChat.hasSessionId(sessionId)) {
                return activeChat.getAreChatControlsActive();
            }
        }
        return true;
    }

    /**
     * Marks blocked or unblocked every chat of the given session.
     */
    public void setIsBlockedToBlock(String sessionId, boolean isBlocked) {
        for (ActiveChat activeChat : allActiveChats) {
            if (activeChat.hasSessionId(sessionId)) {
                if (isBlocked) {
                    activeChat.setIsBlockedToBlock();
                } else {
                    activeChat.setIsBlockedToUnblock();
                }
            }
        }
    }

    /**
     * Matches by client id, so all sessions of the same visitor are unblocked together.
     */
    public void setIsBlockedToUnblock(String clientId) {
        for (ActiveChat ac : allActiveChats) {
            if (ac.hasClientId(clientId)) {
                ac.setIsBlockedToUnblock();
            }
        }
    }

    public String getAgentsLeftCreditsMessage() {
        return agentsLeftCreditsMessage;
    }

    public String getAgentsLeftAiBotCreditsMessage() { return agentsLeftAiBotCreditsMessage; }

    public int getLeftAiBotChats(){ return leftAiBotChats; }

    public int getAiBotStatus(){ return aiBotStatus; }

    public void setAiBotStatus( int AiBotStatus ){ this.aiBotStatus = AiBotStatus; }

    /**
     * Counts left on the plan, 30 under the premium plans until "setchatsleft" reports otherwise.
     */
    public int getAgentsLeftChats() {
        return leftChats;
    }

    /**
     * Tells the server the agent has started serving the session.
     */
    public void informServerForNewChat(String sessionId) {
        mSocket.emit("agentstartchat", sessionId);
    }

    /**
     * A plain message with empty insights is stored, gets its chat created if needed, and, unless
     * that chat is open, raises a notification and marks the chat unread. Gone, returned, blocked
     * and unblocked commands are stored as type 1 and switch the chat's controls. Other commands
     * and messages with insights only go through the dialog id check.
     */
    public void onUpdateChatFunction(String sessionId, String dialogId, String message, String userId, String username, String insights) {
        Log.i(TAG, "(onupdatechat) dialogid:" + dialogId + " isInsights:" + insights + " message:" + message);
        if (insights.equalsIgnoreCase("") && message.startsWith("command:") == false) {   // ordinary chat message
            Log.i(TAG, "[Service]UpdateChat isInsights:" + insights + " username:" + username + " message:" + message + "  sessionId:" + sessionId);
            addMessage(username, message, sessionId);   // add message in allMessages
            Log.i(TAG, "[compare] activeChatSessionId: " + activeChatSessionId + "\n sessionId: " + sessionId);
            addNewActiveChatInListIfNeeded(sessionId, userId, username);

            if (isOperatorNowInChatWith(sessionId) == false) {  // notify only if the operator is not in this chat
                createNotification(username, message, sessionId);
                setGivenDialogReadout(sessionId, false);
            }
        }

        if (message.startsWith("command:visitor_has_gone") || message.startsWith("command:visitor_has_returned")) {
            // disable the chat controls when the visitor has gone, enable them when he returns
            addChatLog(username, message, sessionId);
            if (message.startsWith("command:visitor_has_gone")) {
                setCurActiveChatSendButtonIsActive(sessionId, false);
            }
            if (message.startsWith("command:visitor_has_returned")) {
                setCurActiveChatSendButtonIsActive(sessionId, true);
            }

        }
        // Blocking disables the chat's controls, and unblocking below enables them again.
        if (message.startsWith("command:visitor_has_blocked")) {
            addChatLog(username, message, sessionId);
            setCurActiveChatSendButtonIsActive(sessionId, false);
        }
        if (message.startsWith("command:visitor_has_unblocked")) {
            addChatLog(username, message, sessionId);
            setCurActiveChatSendButtonIsActive(sessionId, true);
        }

        // Copies the first real dialog id into a chat still holding "0". An id that is already set
        // is never overwritten.
        if ((!dialogId.equals("0")) && (getActiveChat(sessionId) != null && getActiveChat(sessionId).getDialogId().equals("0"))) {
            getActiveChat(sessionId).setDialogId(dialogId);
        }
    }


    // after internet connectivity loss or at the beginning...
    private void onConnect() {
        FirebaseCrashlytics.getInstance().setCustomKey("app_socket_connected", "true");
        socketIsClosedByUs = false;
        Log.i(TAG, "will call emit(agentconnect, username:" + username + " forceConnect:" + forceConnect + " fcmToken:" + fcmToken);
        String operatingSystem = "androidapp";
        mSocket.emit("agentconnect", operatingSystem, username, password, forceConnect, android_id, versionCode, fromWhere, fcmToken);
        isSocketConnected = true;
        Log.i(TAG, "Socket is connected..");
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("serviceMsgSendButton", "activateButton");
        getInstance().sendBroadcast(intent);
        intent = new Intent(Intent.ACTION_MAIN).putExtra("serviceMsgSocketConnection", "socketIsConnected");
        getInstance().sendBroadcast(intent);
    }


    /**
     * Acts only on the entry whose "agentid" equals this agent's id. "online" sets status 1 and
     * any other value 0, then the status is broadcast. Invalid JSON is only logged.
     */
    public void onUpdateAgentsFunction(String updatedAgents) {
        Log.i(TAG, "on onUpdateAgentsFunction !   update agents:" + updatedAgents);
        try {
            JSONArray arrayOfAgents = new JSONArray(updatedAgents);
            // online agents status
            for (int i = 0; i < arrayOfAgents.length(); i++) {
                JSONObject agent = arrayOfAgents.getJSONObject(i);
                if (agent.getString("agentid").equals(agentId)) {
                    if (agent.getString("status").equals("online")) {
                        setAgentStatus(1);
                    } else {
                        setAgentStatus(0);
                    }

                    sendMessageAgentStatus();
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, " jsonexception: " + e.toString());
        }
    }

    /**
     * Sends the status as a string under the action and extra "agent-status".
     */
    private void sendMessageAgentStatus() {
        Intent intent = new Intent("agent-status");
        intent.putExtra("agent-status", Integer.toString(agentStatus));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The logout emit goes out while the socket is still open, before stopSelfService closes it. A
     * service context needs FLAG_ACTIVITY_NEW_TASK to start an activity, and the cause string
     * becomes the extra's key.
     */
    public void userMustDisconnect(String cause) {
        Log.i(TAG, " call userMustDisconnect().. ");
        try {
            mSocket.emit("operatorAndroidLogout", "1");  // inform server that operator is logged out
            QuabeRoService.getInstance().setIsUserLoggedIn(false);
        } catch (Exception e) {
            Log.e(TAG, "Exception in quabeRoService (userMustDisconnect): " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        removeAllNotifications();
        QuabeRoService.getInstance().stopSelfService();
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(cause, "user_must_disconnect");
        startActivity(intent);
    }


    /**
     * Registers the channel with high importance. Registering an existing channel id again does
     * not change its importance.
     */
    private NotificationChannel createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // A registered channel keeps its vibration, so the pattern is set before registering.
            channel.setVibrationPattern(new long[]{500, 500});
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            return channel;
        }
        return null;
    }

    /**
     * Clicking the sticky notification opens LoginActivity on top of MainActivity's declared
     * parents. The intent goes to whichever builder argument is not null.
     */
    private void startLoginActivityOnStickyNotificationClick(NotificationCompat.Builder mBuilder, NotificationCompat.Builder notification) {

        // Create an Intent for the activity you want to start
        Intent notificationIntent = new Intent(this, LoginActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
        if (mBuilder != null) {
            mBuilder.setContentIntent(resultPendingIntent);
        } else {
            notification.setContentIntent(resultPendingIntent);
        }
    }

    /**
     * The flag is set before disconnecting, so a disconnect listener still registered sees a
     * disconnection the service started and keeps the chat list.
     */
    public void closeSocket() {
        Log.i(TAG, "CloseSocket()");
        socketIsClosedByUs = true;
        mSocket.disconnect();
    }


    // connect with the credentials saved in the preferences;
    // fromWhere tells the server where the connection was started from
    public void connectWithServer(String fromWhere) {
        Log.i(TAG, "connectWithServer() -???- called!");
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        String buffer_username = prefs.getString("userName", "");
        String buffer_password = prefs.getString("userPass", "");
        // Always forces the connection. emitAgain is false, so an already connected socket sends
        // nothing.
        connectWithServer(buffer_username, buffer_password, 1, fromWhere, false);   // 1 - forceConnect
    }

    /**
     * Reads the socket's live state, unlike getIsSocketConnected.
     */
    public boolean isSocketConnectedWithServer() {
        if (this.mSocket.connected() == true) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The sticky notification, shown only while logged in, says connected or no internet, using
     * the current status text. On loss the chat list (not the messages) is cleared. Either way a
     * global broadcast reports the network as up or down.
     */
    public void connectivityChanged() {
        String notificationText;
        if (agentStatus == 0) {
            notificationText = getString(R.string.sticky_notification_invisible);
        } else {
            notificationText = getString(R.string.sticky_notification_online);
        }
        if (isInternetAvailable()) {
            Log.i(TAG, "internet available!");
            // The toast shows only when the network was down before and the app is in the
            // foreground.
            if (isInternetAvailable == false && appInForeground == true) {
                showToast(getString(R.string.service_toast_network_available), true);
            }
            isInternetAvailable = true;


            if (isUserLoggedIn == true) {
                updateLoginStickyNotification(getString(R.string.sticky_notification_title), notificationText + "  -  " + getString(R.string.sticky_notification_connected));
            }

            Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("serviceMsgInternetConnection", "networkIsUp");
            getInstance().sendBroadcast(intent);

        } else {
            Log.i(TAG, "service is running!!  internet NOT available!");
            isInternetAvailable = false;
            if (isUserLoggedIn == true) {
                updateLoginStickyNotification(getString(R.string.sticky_notification_title), notificationText + "  -  " + getString(R.string.sticky_notification_no_internet));
            }
            allActiveChats.clear();
            Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("serviceMsgInternetConnection", "networkIsDown");
            getInstance().sendBroadcast(intent);
        }
    }

    /**
     * Recorded for connectivityChanged, which shows its toast only in the foreground.
     */
    public void isInForeground(boolean boolIsInForeground) {
        appInForeground = boolIsInForeground;
    }

    public boolean getIsInternetAvailable() {
        return isInternetAvailable;
    }

    public boolean getIsUserLoggedIn() {
        return isUserLoggedIn;
    }

    /**
     * Also called from userMustDisconnect before the service stops.
     */
    public void setIsUserLoggedIn(boolean userIsLoggedIn) {
        isUserLoggedIn = userIsLoggedIn;
    }

    /**
     * Returns the flag set by onConnect and onConnectError, not the live socket state.
     */
    public boolean getIsSocketConnected(){return isSocketConnected;}


    /**
     * Runs on the background HandlerThread. One message is posted per onStartCommand, and the first
     * one registers the socket listeners built in the constructor.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // "stayConnected" is reread on every start request, so stopSelfService's false value
            // stops later automatic logins.
            SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
            boolean stay_connected = prefs.getBoolean("stayConnected", false);

            // Asks for the active chat list on every start request. The reply is handled by
            // getActiveChatsFromServer.
            mSocket.emit("sendactivechats");
            // A later start request finds the listeners in place, so each event is still handled
            // once.
            if (!mSocket.hasListeners("agentconnectresponse")) {
                // All eighteen listeners are registered together, and one event name is checked
                // for the whole group.
                mSocket.on("agentconnectresponse", onAgentConnectResponse);
                mSocket.on("sendactivechats", getActiveChatsFromServer);
                mSocket.on("updatechat", onUpdateChat);
                mSocket.on("sendvisitordetails", onSendVisitorDetails_addToActiveChats);
                mSocket.on("sendagentid", getAgentInfo);
                mSocket.on("disconnect", onDisconnect);
                mSocket.on("connect_error", onConnectError);
                mSocket.on("connect", onConnect);
                mSocket.on("sendshortcuts", getAgentShortcuts);
                mSocket.on("mustdisconnect", userMustDisconnect);
                mSocket.on("agent_serve_dialog", notificationsMustClose);
                mSocket.on("setchatsleft", getAgentLeftCredits);
                mSocket.on("setaichatsleft", getAgentLeftAiBotCredits);
                Log.i(TAG, "[***] Before socket.on(aiBotStatus)");
                mSocket.on("aiBotStatus", getAiBotStatus);
                mSocket.on("updateSitePlan", informDrawerPlanInfo);
                mSocket.on("updateagents", updateAgents);
                mSocket.on("sendAdminMessage", sendAdminMessage);
                mSocket.on("newvisitor", newVisitor);
            }

            // Reconnects with the saved credentials only while "stayConnected" is true;
            // stopSelfService() sets it to false. The listeners above must be in place first, or a
            // quick connection would pass before "connect" is heard.
            if (stay_connected) {
                String buffer_username = prefs.getString("userName", "");
                String buffer_password = prefs.getString("userPass", "");
                connectWithServer(buffer_username, buffer_password, 1, "UserPreferToStayConnected",false);   // 1 means forceConnectStatus
            }

            // Only logs. The connection result itself arrives through the listeners.
            if (mSocket.connected()) {
                Log.i(TAG, "Houston... socket is connected!");
            }
        }
    }


}

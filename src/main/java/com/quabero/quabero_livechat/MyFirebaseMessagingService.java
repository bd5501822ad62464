/*
 * Handles incoming FCM data messages: it reads keys from the data map and dispatches on "emitid"
 * to QuabeRoService for new visitor notices, chat updates, closing a served dialog's notification,
 * forced disconnects and agent list updates. Most branches do nothing when the service instance is
 * null; the chat-update branch relies on a catch instead. Any other emitid value is ignored.
 */
package com.quabero.quabero_livechat;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives FCM data messages and routes them to QuabeRoService by the "emitid" value.
 * Unrecognized values are ignored.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private String TAG = "myFirebaseMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "on data message received!");

        // Each value comes from the data map, and a key that is absent yields null.
        String sessionId = remoteMessage.getData().get("socketSession");
        String emitId = remoteMessage.getData().get("emitid");

        String fullName = remoteMessage.getData().get("clientName");
        String textMessage = remoteMessage.getData().get("data");



        String agents = "";
        // Defaults used when an updatechat or updateagents payload leaves out a key: the dialog id
        // is "0" and the other fields are empty.
        String dialogId = "0";
        String isInsight = "";
        String customerId = "";
        Log.i(TAG," sessionid:" + sessionId + "  emitid:" + emitId);

        // equals is called on emitId, so a message without "emitid" throws before any branch is
        // reached.
        if (emitId.equals("newvisitor")) {
            Log.i(TAG," emitid = newvisitor");

            Log.i("#6","FMC -> createNewVisitorNotification()");

            if (QuabeRoService.getInstance() != null)
                QuabeRoService.getInstance().createNewVisitorNotification("");
        }

        else if (emitId.equals("updatechat")) {
            Log.i(TAG," emitid = updatechat");


            if ( remoteMessage.getData().get("dialogid") != null) {
                dialogId = remoteMessage.getData().get("dialogid");
            }


            Log.i(TAG,"(MyFCMService) dialogid:" + dialogId);


            if ( remoteMessage.getData().get("isInsights") != null) {
                isInsight = remoteMessage.getData().get("isInsights");
            }

            if ( remoteMessage.getData().get("clientId") != null) {
                customerId = remoteMessage.getData().get("clientId");
            }


            // A null service, or a failure inside the call, is caught and logged.
            try {

                QuabeRoService.getInstance().onUpdateChatFunction(sessionId, dialogId, textMessage, customerId, fullName, isInsight);

            } catch(Exception e) {
                Log.i(TAG," exception:::: " + e);
            }

        }
        else if (emitId.equals("agent_serve_dialog")) {
            Log.i(TAG," emitid = agent_serve_dialog");
            if (QuabeRoService.getInstance() != null)
                QuabeRoService.getInstance().closeNotification(sessionId);
        }
        else if (emitId.equals("mustdisconnect")) {

            // "kickedoff" in any letter case maps to KICKED_OFF and every other reason maps to
            // INFORM_ABOUT_OTHER_CONNECTION; a missing "reasson" key throws at equalsIgnoreCase.
            String reasson = remoteMessage.getData().get("reasson");
            if (reasson.equalsIgnoreCase("kickedoff")) {


                if (QuabeRoService.getInstance() != null)
                    QuabeRoService.getInstance().userMustDisconnect("KICKED_OFF");

            }
            else {
                if (QuabeRoService.getInstance() != null)
                    QuabeRoService.getInstance().userMustDisconnect("INFORM_ABOUT_OTHER_CONNECTION");
            }

        }
        else if (emitId.equals("updateagents")) {
            Log.i(TAG," emitid = updateagents");


            if ( remoteMessage.getData().get("agents") != null) {
                agents = remoteMessage.getData().get("agents");
            }


            Log.i(TAG,"(MyFCMService) agents:" + agents);

            if (QuabeRoService.getInstance() != null)
                QuabeRoService.getInstance().onUpdateAgentsFunction(agents);
        }
    }

    /**
     * Only calls the superclass; the new token is not passed anywhere else here.
     */
    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
    }
}

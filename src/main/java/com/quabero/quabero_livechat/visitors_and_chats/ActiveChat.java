/*
 * Holds one live chat: its session, client and dialog ids, the visitor's name and country code,
 * the chat's date, and visitor details that setVisitorDetails fills in later. The two constructors
 * differ only in where the date comes from. Both turn a null dialog id into "0" and start with
 * chat controls active. The read, blocked and controls flags are changed only through their
 * setters.
 */
package com.quabero.quabero_livechat.visitors_and_chats;

import com.quabero.quabero_livechat.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ActiveChat {

    private String sessionId;
    private String countryCode;
    private String countryName;
    private String name;
    private String clientId;
    private String dialogId;
    /**
     * Either the calendar the caller passes in or the moment of construction. The adapter reads
     * year, month, day, hour and minute from it to build the row's time label.
     */
    private Calendar chatDate;

    private String visitorCity;
    private String visitorOs;
    private String visitorBrowser;
    private String page;
    private String notes;
    private String phone;
    private String email;
    /**
     * Kept as a string flag. The block and unblock setters store "1" and "0", but
     * setVisitorDetails stores whatever string it is given. It stays null until one of them runs.
     */
    private String blocked;
    /**
     * Defaults to false, so a newly built chat counts as unread until setDialogToRead is called.
     */
    private boolean isDialogRead;
    /**
     * Set to true by both constructors. Only setAreChatControlsActive turns it off.
     */
    private boolean areChatControlsActive;


    private static final String TAG = "ActiveChat";

    /**
     * Fields not passed here, such as city, OS, page, contact data and blocked, stay null until
     * setVisitorDetails runs.
     */
    public ActiveChat(String sessionId, String name, String clientId, String dialogId, String countryCode, Calendar chatDate){
        Log.i(TAG, "new ActiveChat sessionid:" + sessionId + " clientId:" + clientId + " dialogid" + dialogId + " countrycode:" + countryCode);
        this.areChatControlsActive = true;
        // The parameter is replaced before it is copied, so this path never stores a null dialog
        // id. setDialogId can still store one.
        if (dialogId == null) dialogId = "0";
        this.sessionId = sessionId;
        this.countryCode = countryCode;
        this.name = name;
        this.clientId = clientId;
        this.dialogId = dialogId;
        this.chatDate = chatDate;
    }

    /**
     * Same as the other constructor, but it stamps the chat with the current time in the device's
     * default time zone.
     */
    public ActiveChat(String sessionId, String name, String clientId, String dialogId, String countryCode){

        Log.i(TAG, "new ActiveChat sessionid:" + sessionId + " clientId:" + clientId + " dialogid" + dialogId + " countrycode:" + countryCode);
        this.areChatControlsActive = true;
        if (dialogId == null) dialogId = "0";
        this.sessionId = sessionId;
        this.countryCode = countryCode;
        this.name = name;
        this.clientId = clientId;
        this.dialogId = dialogId;
        this.chatDate = new GregorianCalendar();
    }

    public String getSessionId() { return sessionId; }

    public String getCountryCode() { return countryCode; }

    public String getCountryName() {return countryName; }

    public String getName() {
        return name;
    }

    public String getClientId() {
        return clientId;
    }

    public String getDialogId() {return dialogId; }

    public String getVisitorCity() {return visitorCity;}

    public String getVisitorOs() {return visitorOs;}

    public String getVisitorBrowser() {return visitorBrowser;}

    public String getVisitorPage() {return page;}

    public String getNotes() {return notes;}

    public String getPhone() {return phone;}

    public String getEmail() {return email;}

    public String getIsBlocked() {return blocked;}

    public Calendar getChatDate() {
        return chatDate;
    }

    /**
     * The stored id is the receiver of equals, so a null argument simply gives false.
     */
    public boolean hasSessionId(String sessionId){
        if (this.sessionId.equals(sessionId)) return true;
        return false;
    }

    public boolean hasClientId(String clientId){
        if (this.clientId.equals(clientId)) return true;
        return false;
    }

    public void setDialogToRead() {
        this.isDialogRead = true;
    }

    public void setDialogToUnRead() {
        this.isDialogRead = false;
    }

    public boolean isDialogRead() {
        return this.isDialogRead;
    }

    public void setIsBlockedToBlock() {
        this.blocked = "1";
    }

    public void setIsBlockedToUnblock() {
        this.blocked = "0";
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    /**
     * Overwrites all ten fields as given, including the country code set at construction. A null
     * argument replaces the stored value with null.
     */
    public void setVisitorDetails(String countryCode, String countryName, String visitorOs, String visitorCity,
                                  String page, String visitorBrowser, String notes, String phone, String email,
                                  String blocked){
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.visitorOs = visitorOs;
        this.visitorCity = visitorCity;
        this.page = page;
        this.visitorBrowser = visitorBrowser;
        this.notes = notes;
        this.phone = phone;
        this.email = email;
        this.blocked = blocked;
    }

    /**
     * Writes a log line on every call, and the adapter binds rows often.
     */
    public boolean getAreChatControlsActive(){
        Log.i("DBUG", "in ActiveChats we return controls (activation status)");
        return this.areChatControlsActive;
    }

    public void setAreChatControlsActive(boolean areActive){
        Log.i(TAG, "ActiveChat has controls active:>>>>");
        this.areChatControlsActive = areActive;
    }

}

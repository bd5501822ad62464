/*
 * Binds a list of Visitor objects to RecyclerView rows and turns a tap on a row into opening or
 * starting a chat. Each row shows the page title, the name and a status label colored by status
 * value. It also shows a flag drawable looked up by country code and, when the stored preference
 * allows, time online and visit count. The click handler asks the singleton QuabeRoService about
 * connectivity, then either confirms a new chat, reports the chat limit, reopens an existing chat
 * or reports that the visitor is served elsewhere.
 */
package com.quabero.quabero_livechat.visitors_and_chats;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.quabero.quabero_livechat.Log;
import com.quabero.quabero_livechat.QuabeRoService;
import com.quabero.quabero_livechat.R;
import com.quabero.quabero_livechat.chat_activity.ChatActivity;

import java.util.List;

public class VisitorsAdapter extends RecyclerView.Adapter<VisitorsAdapter.ViewHolder>{
    private static final String PREFS_FILE_NAME = "QuabeRoFile";
    private static final String TAG = "VisitorsAdapter";

    /**
     * Held by reference, so changes the caller makes to this list show up on the next bind.
     */
    private List<Visitor> mDataSet;
    private Context context;
    private boolean userPreferMoreVisitorInfo;

    // Provide a suitable constructor (depends on the kind of dataset)
    public VisitorsAdapter(List<Visitor> mDataSet,Context context) {
        this.mDataSet = mDataSet;
        this.context = context;
    }


    /**
     *  Called each time a new item view has to be created.
     */
    // Create new views (invoked by the layout manager)
    @Override public VisitorsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view, inflate the layout
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_visitor, parent, false);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Refreshed only when a holder is created, so recycled rows keep the last value read until
        // new holders appear; a missing key counts as true.
        userPreferMoreVisitorInfo = prefs.getBoolean("activateMoreVisitorInfo", true);

        ViewHolder viewHolder = new ViewHolder(itemLayoutView);
        return viewHolder;
    }

    /**
     * In onBindViewHolder(ViewHolder, int) we need to update the contents of the ViewHolder inflated in
     * onCreateViewHolder(ViewGroup, int).
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final Visitor currentVisitor = mDataSet.get(position);


        holder.pageTitle.setText(currentVisitor.getPage());
        holder.visitorName.setText(currentVisitor.getName());
        holder.visitorStatus.setText(currentVisitor.getStatus());

        if (userPreferMoreVisitorInfo) {
            holder.constraintLayout.setVisibility(View.VISIBLE);
            // If parseInt rejects timeOn, including when it is null, it throws here and the bind
            // fails.
            holder.visitorOnline.setText(onlineTimeToDisplay(Integer.parseInt(currentVisitor.getTimeOn())));
            holder.visitorVisits.setText(currentVisitor.getVisits());
        } else {
            holder.constraintLayout.setVisibility(View.GONE);
        }
        // The country code is used as a drawable name in this package; getIdentifier returns 0
        // when no such drawable exists.
        int flagId = context.getResources().getIdentifier(currentVisitor.getCountryCode(),"drawable", "com.quabero.quabero_livechat");
        holder.visitorFlag.setImageResource(flagId);

        // A status outside these cases leaves the label's background and text color as the view
        // already had them, which on a recycled row come from its earlier bind.
        switch (currentVisitor.getStatus()) {
            case "served" :
                holder.visitorStatus.setBackgroundResource(R.color.statusServed);
                holder.visitorStatus.setTextColor(Color.parseColor("#ffffff"));
                break;
            case "incoming":
                holder.visitorStatus.setBackgroundResource(R.color.statusIncoming);
                holder.visitorStatus.setTextColor(Color.parseColor("#ffffff"));
                break;
            case "idle":
                holder.visitorStatus.setBackgroundResource(R.color.statusIdle);
                holder.visitorStatus.setTextColor(Color.parseColor("#888888"));
                break;
            case "clicked":
                holder.visitorStatus.setBackgroundResource(R.color.statusClicked);
                holder.visitorStatus.setTextColor(Color.parseColor("#996633"));
                break;
            case "blocked":
                holder.visitorStatus.setBackgroundResource(R.color.statusBlocked);
                holder.visitorStatus.setTextColor(Color.parseColor("#ffffff"));
                break;
            case "triggered":
                holder.visitorStatus.setBackgroundColor(Color.parseColor("#fee188"));
                holder.visitorStatus.setTextColor(Color.parseColor("#777777"));
                break;
            case "online":
                holder.visitorStatus.setBackgroundResource(R.color.statusOnline);
                holder.visitorStatus.setTextColor(Color.parseColor("#ffffff"));
                break;

            default:
                break;


        }

        // The listener captures the visitor from this bind, so a recycled row acts on the visitor
        // bound to it most recently.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // test for internet connection
                if (!QuabeRoService.getInstance().getIsInternetAvailable() || !QuabeRoService.getInstance().getIsSocketConnected() ) {

                    // Needs both internet and the service's socket; if either is down, only this
                    // toast is shown.
                    QuabeRoService.getInstance().showToast(v.getContext().getString(R.string.service_toast_no_connection),true);

                 } else {  // Internet is Available.

                Context context = v.getContext();
                Intent intent = new Intent(context, ChatActivity.class);

                // visitorId goes to the active-chat list only and is not put in the intent.
                final String sessionId =  currentVisitor.getSessionId();
                final String OS = currentVisitor.getOs();
                final String Browser = currentVisitor.getBrowser();
                final String country_code = currentVisitor.getCountryCode();
                final String country_name = currentVisitor.getCountryName();
               final  String name = currentVisitor.getName();
               final String page = currentVisitor.getPage();
               final String url = currentVisitor.getUrl();
                final String visitorId = currentVisitor.getVisitorId();
                final String status = currentVisitor.getStatus();
                final String city = currentVisitor.getCity();

                intent.putExtra("EXTRA_SESSION_ID", sessionId);
                intent.putExtra("EXTRA_CLIENT_OS", OS);
                intent.putExtra("EXTRA_CLIENT_BROWSER", Browser);
                intent.putExtra("EXTRA_CLIENT_COUNTRY_CODE", country_code);
                intent.putExtra("EXTRA_CLIENT_COUNTRY_NAME", country_name);
                intent.putExtra("EXTRA_CLIENT_CITY", city);
                intent.putExtra("EXTRA_CLIENT_NAME", name);
                intent.putExtra("EXTRA_CLIENT_PAGE", page);
                intent.putExtra("EXTRA_CLIENT_URL", url);
                intent.putExtra("EXTRA_CLIENT_STATUS", status);


                  // Except if the chat has already started , or if the status is "served": start a new chat.
                  if (!QuabeRoService.getInstance().existInAllActiveChat(sessionId) && !status.contentEquals("served") && QuabeRoService.getInstance().getAgentsLeftChats() != 0) {


                      // Reached when the session has no active chat, its status is not "served"
                      // and the remaining-chats count is not zero. Nothing happens until OK is
                      // pressed, and Cancel does nothing.
                      new AlertDialog.Builder(v.getRootView().getContext(),R.style.LoginFailDialogStyle)
                              .setTitle(R.string.visitor_adapter_alert_dialog_start_chat_title)
                              .setMessage(R.string.visitor_adapter_alert_dialog_start_chat_message)
                              .setPositiveButton(R.string.dialog_action_ok, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {

                                      // On OK, the server is notified first, then the session is
                                      // added to the local active list, then ChatActivity is
                                      // started with the prepared extras.
                                      QuabeRoService.getInstance().informServerForNewChat(sessionId);

                                      QuabeRoService.getInstance().addNewActiveChatInListIfNeeded(sessionId, visitorId ,name );

                                      context.startActivity(intent);
                                  }
                              })
                              .setNegativeButton(R.string.dialog_action_cancel, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      // Do nothing
                                  }
                              })
                              .show();


                  } else if (QuabeRoService.getInstance().getAgentsLeftChats() == 0 && !QuabeRoService.getInstance().existInAllActiveChat(sessionId))  {
                      // No chats left and no existing chat for this session: only a message is
                      // shown and no chat starts.
                      new AlertDialog.Builder(v.getRootView().getContext(),R.style.LoginFailDialogStyle)
                              .setTitle("")
                              .setMessage(R.string.visitor_adapter_alert_dialog_max_chat_limit_message)
                              .setPositiveButton(R.string.dialog_action_ok, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      // Do nothing
                                  }
                              })
                              .show();
                  } else if (QuabeRoService.getInstance().existInAllActiveChat(sessionId)) {
                      // DON'T start new chat, just continue the existent chat.
                      context.startActivity(intent);
                  } else {// SERVED
                      // Reached only when the session is not active, chats remain and the status
                      // is "served"; for example "served" with 3 chats left lands here. An active
                      // session with 0 chats left skips the first two branches and reopens its
                      // chat instead.
                      Log.i("VisitorsAdapter","** Visitor is already served ***");
                      new AlertDialog.Builder(v.getRootView().getContext(),R.style.LoginFailDialogStyle)
                              .setTitle("")
                              .setMessage(R.string.visitor_adapter_alert_dialog_served_by_other_operator_message)
                              .setPositiveButton(R.string.dialog_action_ok, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      // Do nothing
                                  }
                              })
                              .show();
                  }
                 }  // Internet is Available END
                } // onClick END
        });


    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    // Replaces the data set shown by the RecyclerView.
    public void setDataset(List<Visitor> mDataSet) {
      // Swaps only the reference; no change notification is sent from here.
      this.mDataSet = mDataSet;
    }

    // It provides a reference to the views for each data item.
    // Complex data items may need more than one view per item, and
    // we provide access to all the views for a data item in a view holder.
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are found once per holder, so each bind only sets their contents.
         */
        private final TextView
                visitorName,
                visitorOnline,
                visitorVisits,
                pageTitle,
                visitorStatus;
        private final ImageView visitorFlag;
        private final ConstraintLayout constraintLayout;

        public ViewHolder(View v) {
            super(v);
                visitorName = v.findViewById(R.id.visitorName);
                pageTitle = v.findViewById(R.id.pageTitle);
                visitorStatus = v.findViewById(R.id.visitorStatus);
                visitorFlag = v.findViewById(R.id.visitorFlag);
                visitorOnline = v.findViewById(R.id.online_time);
                visitorVisits = v.findViewById(R.id.visits);
                // Container whose visibility follows the more-visitor-info preference in
                // onBindViewHolder.
                constraintLayout = v.findViewById(R.id.more_visitor_info);
        }
    }

    /**
     *  Convert seconds to an hours and minutes display text (whole days are dropped).
     */
    private String onlineTimeToDisplay(int timeOnInSeconds) {
        // Supposing that we have this: int num = 90072; ( days hours minutes seconds is : 1 1 1 12)
        int hours=0, mins=0,secs=0;
        // Whole days are removed first, then hours and minutes are taken out, and leftover seconds
        // are dropped. For example, 7500 s: 7500 % 86400 = 7500, hours 2, remainder 300, mins 5,
        // giving "2h 5min".
        secs = timeOnInSeconds % 86400;
        hours = secs / 3600;
        secs = secs % 3600;
        mins = secs/60;
        secs = secs % 60;           //value stored in secs not required further
        String display="";

        // A zero hours or minutes part is left out, so 3600 s gives "1h " with a trailing space.
        if(hours > 0) {
            display = display + hours + "h ";
        }
        if(mins > 0) {
            display = display + mins + "min";
        }

        // Under a full minute, such as 45 s, nothing was appended and display still refers to the
        // starting literal, so this test holds and "1 min" is returned. Exact multiples of a day,
        // such as 86400 s, also end here.
        if(display=="")
            return "1 min";
        else
            return display;
    }
} // Class END

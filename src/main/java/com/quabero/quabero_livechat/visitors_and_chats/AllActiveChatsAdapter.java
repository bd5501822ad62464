/*
 * Binds each ActiveChat to an item_active_chat row showing the name, a time label (with a date
 * prefix when the chat is not from today), a flag found by country code, and two badges. The
 * badges' visibility is asked from QuabeRoService by session id, not read from the ActiveChat. The
 * fragment swaps the list with setDataset and then calls notifyDataSetChanged itself. Tapping a
 * row opens ChatActivity for that session.
 */
package com.quabero.quabero_livechat.visitors_and_chats;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quabero.quabero_livechat.Log;
import com.quabero.quabero_livechat.QuabeRoService;
import com.quabero.quabero_livechat.R;
import com.quabero.quabero_livechat.chat_activity.ChatActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class AllActiveChatsAdapter extends RecyclerView.Adapter<AllActiveChatsAdapter.ViewHolder> {

    private static final String TAG = "VisitorsAdapter";
    /**
     * The same list object the fragment passes in, not a copy, so changes the fragment makes to it
     * show up on the next bind.
     */
    private List<ActiveChat> mDataSet;
    /**
     * Used only for the resource lookup that finds the flag drawable.
     */
    private Context context;


    //This inner class describes an item view and metadata about its place within the RecyclerView.
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView visitorName;
        private final ImageView visitorFlag;
        private final TextView visitorStatus;
        private final TextView visitorLeftStatus;
        private final TextView chatDate;

        public ViewHolder(View v) {
            super(v);
            visitorName = v.findViewById(R.id.visitorName);
            visitorFlag = v.findViewById(R.id.visitorFlag);
            visitorStatus = v.findViewById(R.id.active_chat_status);
            visitorLeftStatus = v.findViewById(R.id.active_chat_left_status);
            chatDate = v.findViewById(R.id.active_chat_date);
        }

    }


    public AllActiveChatsAdapter(List<ActiveChat> dataSet, Context mcontext) {
        mDataSet = dataSet;
        context = mcontext;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_active_chat, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Captured as final so the click listener opens the chat that was bound at this position.
        final ActiveChat currentVisitor = mDataSet.get(position);

        viewHolder.visitorName.setText(currentVisitor.getName()); //name
        Calendar chatCal = currentVisitor.getChatDate();
        int chatY = chatCal.get(Calendar.YEAR);
        int chatMonth = chatCal.get(Calendar.MONTH);
        int chatDay = chatCal.get(Calendar.DAY_OF_MONTH);

        int hourOfDay = chatCal.get(Calendar.HOUR_OF_DAY);
        int minutes = chatCal.get(Calendar.MINUTE);

        //these are Strings!!!
        String hourOfDayST = Integer.toString(hourOfDay);
        String minutesST = Integer.toString(minutes);
        // Hours are not padded, and minutes are padded only from 1 to 9. For example 9:05 gives
        // "9" and "05", shown as "9:05", and midnight gives "00:00".
        if (hourOfDayST.equalsIgnoreCase("0")) hourOfDayST = "00";
        if (minutesST.equalsIgnoreCase("0")) minutesST = "00";
        if (minutes < 10 && minutes > 0){
            minutesST = "0" + minutesST;
        }

        Log.i(TAG, "minST:" + minutesST);
        //additionally show date if it is not today
        String chatDateDate = "";
        // Today is taken from a new calendar in the device's default zone. The date prefix is
        // added only when year, month or day differ. For day 3 with MONTH value 2, the prefix is
        // "3/3/" and then the year and a space, since Calendar.MONTH counts from zero.
        Calendar todayCal = new GregorianCalendar();
        int nowY = todayCal.get(Calendar.YEAR);
        int nowMonth = todayCal.get(Calendar.MONTH);
        int nowDay = todayCal.get(Calendar.DAY_OF_MONTH);
        if ((nowY == chatY) && (nowMonth == chatMonth) && (nowDay == chatDay)){
            Log.i(TAG, "date: simerini!");
        }
        else{
            chatDateDate = chatDay + "/" + (chatMonth+1) + "/" + chatY + " ";
            Log.i(TAG, " oxi simerini - date:" + chatDateDate);
            Log.i(TAG, " now date:" + todayCal.toString());
        }

        viewHolder.chatDate.setText(chatDateDate + hourOfDayST + ":" + minutesST);

        String sessionIdOfActiveChat = currentVisitor.getSessionId();

        // The unread badge is shown only while the service reports this session's dialog as not
        // read.
        boolean readDialog = QuabeRoService.getInstance().isGivenDialogRead(sessionIdOfActiveChat);

        if (readDialog) {
            viewHolder.visitorStatus.setVisibility(View.GONE);
        }
        else{
            viewHolder.visitorStatus.setVisibility(View.VISIBLE);
        }

        // The second badge is shown whenever the service reports the chat's send controls as
        // inactive.
        boolean areChatControlsActive = QuabeRoService.getInstance().getCurActiveChatSendButtonIsActive(sessionIdOfActiveChat);

        if (areChatControlsActive){
            viewHolder.visitorLeftStatus.setVisibility(View.GONE);
        }
        else{
            viewHolder.visitorLeftStatus.setVisibility(View.VISIBLE);
        }

        String country = currentVisitor.getCountryCode();

        // The flag drawable is looked up by the country code as its resource name. An unknown or
        // empty code gives id 0; the service stores "" for a missing code.
        int id = context.getResources().getIdentifier(country, "drawable", "com.quabero.quabero_livechat");
        viewHolder.visitorFlag.setImageResource(id);


        // Set the onClick listener for the card
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            // The blocked extra is the ActiveChat's string flag, which may be "1", "0", another
            // string set from visitor details, or null.
            public void onClick(View view) {
                final Context context = view.getContext();
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("EXTRA_SESSION_ID", currentVisitor.getSessionId());
                intent.putExtra("EXTRA_CLIENT_NAME", currentVisitor.getName());
                intent.putExtra("EXTRA_VISITOR_IS_BLOCKED", currentVisitor.getIsBlocked());
                context.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Only swaps the reference. The caller must call a notify method afterwards, as the fragment
     * does after each call.
     */
    public void setDataset(List<ActiveChat> dataSet){
        mDataSet = dataSet;
    }


}

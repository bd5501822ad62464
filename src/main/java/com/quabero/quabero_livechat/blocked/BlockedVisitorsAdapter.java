/*
 * Binds the blocked visitor list into RecyclerView rows that show a name and reason, each with an
 * unblock button. The list is kept by reference, not copied, so its owner changes it in place and
 * then notifies this adapter. Unblocking asks for confirmation first. It then emits an unblock
 * event on the service socket, tells the service which client id was unblocked, and shows a toast.
 */
package com.quabero.quabero_livechat.blocked;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quabero.quabero_livechat.Log;
import com.quabero.quabero_livechat.QuabeRoService;
import com.quabero.quabero_livechat.R;

import io.socket.client.Socket;

import java.util.List;

public class BlockedVisitorsAdapter extends RecyclerView.Adapter<BlockedVisitorsAdapter.ViewHolder> {
    /**
     * Taken from the service each time a row view is created, but only when the service's socket
     * is non-null, so it keeps the last non-null socket seen.
     */
    private Socket mSocket;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final Activity mActivity;
        private final TextView blockedVisitorName;
        private final TextView blockedVisitorReason;
        private final Button unblockButton;

        public ViewHolder(View itemView, Activity activity) {
            super(itemView);

            mActivity = activity;
            blockedVisitorName = itemView.findViewById(R.id.blocked_visitor_name);
            blockedVisitorReason = itemView.findViewById(R.id.blocked_visitor_reason);
            unblockButton = itemView.findViewById(R.id.blocked_visitor_unblock_action);
        }
    }

    private Context context;
    private List<BlockedVisitor> blockedVisitorList;

    public BlockedVisitorsAdapter(Context context, List<BlockedVisitor> blockedVisitorList) {
        this.context = context;
        this.blockedVisitorList = blockedVisitorList;
    }

    @Override
    public BlockedVisitorsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_blocked_visitor, parent, false);
        if (QuabeRoService.getInstance().getSocket() != null) {
            mSocket = QuabeRoService.getInstance().getSocket();
        }
        // The context given to the constructor must be an Activity, or this cast throws
        // ClassCastException.
        Activity activity = (Activity) this.context;
        BlockedVisitorsAdapter.ViewHolder viewHolder = new BlockedVisitorsAdapter.ViewHolder(view, activity);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final BlockedVisitorsAdapter.ViewHolder holder, final int position) {

        Log.i("BlockedVisitorAdapter", "position:" + position);
        // Name and id are read at bind time and captured by the listeners below, so a click acts
        // on the visitor this row showed when it was last bound.
        final String currentBlockedVisitorName = blockedVisitorList.get(position).getBlockedName();
        final String currentBlockedClientId = blockedVisitorList.get(position).getBlockedClientId();
        String reason = blockedVisitorList.get(position).getReason();

        holder.blockedVisitorName.setText(currentBlockedVisitorName);
        holder.blockedVisitorReason.setText(reason);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("ManageBlockedVisitors", "Clicked blocked visitor name: " + currentBlockedVisitorName);
            }
        });
        holder.unblockButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // While the socket is not connected the tap does nothing, so no unblock can be
                // sent offline.
                if (QuabeRoService.getInstance().getIsSocketConnected()) {
                    new AlertDialog.Builder(view.getContext())
                            .setTitle(R.string.block_fragment_unblock_dialog_title)
                            .setMessage(R.string.block_fragment_unblock_dialog_message)
                            .setPositiveButton(R.string.dialog_action_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Log.i("BlockedVisitorsAdaptor", "Unblock visitor actions...");
                                    // The client id is sent wrapped in brackets as a one-element
                                    // array string, e.g. id abc gives "[abc]".
                                    mSocket.emit("unblockvisitors", "[" + currentBlockedClientId + "]");

                                    // The row is not removed here; the adapter's list only changes
                                    // when its owner replaces the contents after a new server
                                    // reply.
                                    QuabeRoService.getInstance().setIsBlockedToUnblock(currentBlockedClientId);
                                    QuabeRoService.getInstance().showToast(view.getContext().getString(R.string.blocked_visitors_toast_visitor_unblocked), true);
                                }
                            })
                            .setNegativeButton(R.string.dialog_action_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Canceled.
                                    Log.i("BlockedVisitorsAdaptor", "Keep visitor banned...");
                                }
                            }).show();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count follows the shared list, so it is 0 until the first reply has been copied in.
        return blockedVisitorList.size();
    }
}

/*
 * Shows each shortcut in a list for management, with an icon and colour that mark it as global or
 * private. Rows whose owner field is "1" also get a menu. The menu's edit item starts
 * AddShortcutActivity with the shortcut's text, id and type as extras. Its delete item asks for
 * confirmation before emitting a deleteshortcut event on the service socket. Edit and delete are
 * enabled only if the service reports a connected socket when the menu opens. The list is held by
 * reference, and callers replace it through setAgentShortcuts.
 */
package com.quabero.quabero_livechat.shortcuts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quabero.quabero_livechat.Log;
import com.quabero.quabero_livechat.QuabeRoService;
import com.quabero.quabero_livechat.R;

import io.socket.client.Socket;

import java.util.List;

public class ManageShortcutsAdapter extends RecyclerView.Adapter<ManageShortcutsAdapter.ViewHolder> {

        /**
         * Backing list, read by position in onBindViewHolder and getItemCount; stored as the
         * reference passed in.
         */
        private List<Shortcut> agentShortcuts;
        /**
         * Expected to be an Activity, because onCreateViewHolder casts it to one for each holder.
         */
        private Context context;
        /**
         * Fetched again from the service each time a holder is created; the delete dialog emits on
         * it.
         */
        private Socket mSocket;

        /**
         * Holds the row's views so binding does not search the layout again.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {
            private static final String TAG = "ManageShortcutsAdapter";
            private final TextView shortcutText;
            private final Activity mActivity;
            private final ImageView shortcutIcon;
            private final View shortcutIconBackground;
            private final ImageView menuViewOption;

            public ViewHolder(View view, Activity activity) {
                super(view);

                mActivity = activity;
                shortcutText = view.findViewById(R.id.shortcut_text);
                menuViewOption = view.findViewById(R.id.manage_shortcuts_item_menu);
                shortcutIcon = view.findViewById(R.id.shortcut_icon_drawable);
                shortcutIconBackground = view.findViewById(R.id.shortcut_icon);
            }
        }

        public ManageShortcutsAdapter(Context context, List<Shortcut> agentShortcuts) {
            this.context = context;
            this.agentShortcuts = agentShortcuts;
        }

        @Override
        public ManageShortcutsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_shortcut_manage, viewGroup, false);
            if (QuabeRoService.getInstance().getSocket() != null) {
                mSocket = QuabeRoService.getInstance().getSocket();
            }
            // The cast requires the adapter to be built with an Activity context; any other
            // context type throws ClassCastException here.
            Activity mActivity = (Activity)context;
            ManageShortcutsAdapter.ViewHolder vh = new ManageShortcutsAdapter.ViewHolder(v, mActivity);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ManageShortcutsAdapter.ViewHolder holder, final int position) {
            Log.i("shortcutAdapter", "position:" + position);
            // The four values go into final locals so the listeners below keep this bind's values,
            // even after the holder is reused for another row.
            final String currentShortcut = agentShortcuts.get(position).getText();
            final String currentShortcutId = agentShortcuts.get(position).getId();
            final String currentShortcutType = agentShortcuts.get(position).getType();
            final String currentShortcutOwner = agentShortcuts.get(position).getOwner();
            holder.shortcutText.setText(currentShortcut);
            // Any type other than "global" gets the person icon and the second colour.
            if (currentShortcutType.equals("global")) {
                holder.shortcutIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_language_24));
                holder.shortcutIconBackground.setBackgroundColor(context.getResources().getColor(R.color.colorTriadicFirstLight));
            } else {
                holder.shortcutIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_person_outline_24));
                holder.shortcutIconBackground.setBackgroundColor(context.getResources().getColor(R.color.colorTriadicSecondLight));
            }
            // A plain tap on the row only logs; editing goes through the row menu.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("ManageShortcuts", "Clicked shortcut to edit: " + currentShortcut);
                }
            });
            // Only owner "1" shows the menu. Other rows hide the button with INVISIBLE, which
            // keeps its space so the rows line up.
            if (currentShortcutOwner.equals("1")) {
                holder.menuViewOption.setVisibility(View.VISIBLE);
                holder.menuViewOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currentShortcutOwner.equals("1")) {
                            // The popup is anchored to this holder's menu button.
                            PopupMenu popup = new PopupMenu(context, holder.menuViewOption);
                            popup.inflate(R.menu.menu_manage_shortcuts);

                            //registering popup with OnMenuItemClickListener
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.manage_shortcuts_edit:
                                            Log.i("ManageShortcutsAdapter", "Edit shortcut with id: " + currentShortcutId);
                                            Intent myIntent = new Intent(context, AddShortcutActivity.class);
                                            myIntent.putExtra("oldShortcutText", currentShortcut);
                                            myIntent.putExtra("oldShortcutId", currentShortcutId);
                                            myIntent.putExtra("oldShortcutType", currentShortcutType);
                                            // NO_HISTORY drops the edit screen from the back stack
                                            // once the user leaves it.
                                            myIntent.setFlags(myIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            context.startActivity(myIntent);
                                            break;
                                        case R.id.manage_shortcuts_delete:
                                            new AlertDialog.Builder(context)
                                                    .setTitle(R.string.manage_shortcuts_delete_shortcut_dialog_header)
                                                    .setMessage(R.string.manage_shortcuts_delete_shortcut_dialog_message)

                                                    .setPositiveButton(R.string.dialog_action_ok, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            // continue with delete
                                                            Log.i("ManageShortcutsAdapter", "Delete shortcut: " + "with id: " + currentShortcutId + " & position: " + position);

                                                            // Only the event is sent; this callback does not
                                                            // change the list or its rows.
                                                            mSocket.emit("deleteshortcut", currentShortcutId);
                                                        }
                                                    })

                                                    .setNegativeButton(R.string.dialog_action_cancel, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            // do nothing
                                                        }
                                                    })
                                                    .show();
                                            break;
                                    }
                                    // Returning false reports the click as not consumed by this
                                    // listener.
                                    return false;
                                }
                            });
                            //displaying the popup
                            popup.show();
                            MenuItem editMenuItem = popup.getMenu().findItem(R.id.manage_shortcuts_edit);
                            MenuItem deleteMenuItem = popup.getMenu().findItem(R.id.manage_shortcuts_delete);
                            // Checked after show, so the enabled state reflects the connection
                            // when the menu opens, not when the row was bound.
                            if(QuabeRoService.getInstance().getIsSocketConnected()) {
                                editMenuItem.setEnabled(true);
                                deleteMenuItem.setEnabled(true);
                            }
                            else {
                                editMenuItem.setEnabled(false);
                                deleteMenuItem.setEnabled(false);
                            }
                        }
                    }
                });
            } else {
                holder.menuViewOption.setVisibility(View.INVISIBLE);
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
                // One row per entry; an empty list shows no rows.
                return agentShortcuts.size();
        }

        /**
         * Only swaps the reference; rows refresh only after the caller calls a notify method.
         */
        public void setAgentShortcuts(List<Shortcut> agentShortcuts) {
            this.agentShortcuts = agentShortcuts;
        }

        /**
         * Removes the entry and its row, then rebinds from that position on, so later rows get
         * their new positions. For example, removing position 2 of five items rebinds from
         * position 2 with a count equal to the new size, 4.
         */
        private void removeShortcutFromRecyclerView(int position) {
            agentShortcuts.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, agentShortcuts.size());
        }

}

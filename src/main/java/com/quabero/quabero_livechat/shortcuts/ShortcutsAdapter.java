/*
 * Binds each shortcut's text to a row and turns a tap into a choice. The tapped text goes back as
 * the hosting activity's RESULT_OK result under the extra RETURNED_SHORTCUT_TEXT, and that
 * activity finishes.
 */
package com.quabero.quabero_livechat.shortcuts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quabero.quabero_livechat.Log;
import com.quabero.quabero_livechat.R;

import java.util.List;

public class ShortcutsAdapter extends RecyclerView.Adapter<ShortcutsAdapter.ViewHolder> {

        /**
         * Read by position during binding; stored as the reference passed in.
         */
        private List<Shortcut> agentShortcuts;
        /**
         * Must be an Activity, because onCreateViewHolder casts it so each holder can set the
         * result and finish.
         */
        private Context context;

        public static class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView shortcutText;
            /**
             * The activity whose result a tap on this row sets.
             */
            private final Activity mActivity;

            public ViewHolder(View view, Activity activity) {
                super(view);

                mActivity = activity;
                shortcutText = view.findViewById(R.id.shortcut_to_use_text);
            }
        }

        public ShortcutsAdapter(Context context, List<Shortcut> agentShortcuts) {
            this.context = context;
            this.agentShortcuts = agentShortcuts;
        }

        @Override
        public ShortcutsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_shortcut_use, viewGroup, false);
            Activity mActivity = (Activity)context;
            ShortcutsAdapter.ViewHolder vh = new ShortcutsAdapter.ViewHolder(v, mActivity);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ShortcutsAdapter.ViewHolder holder, int position) {
            Log.i("shortcutAdapter", "position:" + position);
            // Final so the click listener keeps this bind's text even after the holder is bound to
            // another row.
            final String currentShortcut = agentShortcuts.get(position).getText();
            holder.shortcutText.setText(currentShortcut);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("RETURNED_SHORTCUT_TEXT", currentShortcut);
                    // The result is set before finish so the caller receives it.
                    holder.mActivity.setResult(Activity.RESULT_OK, returnIntent);
                    holder.mActivity.finish();
                }
            });
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
                return agentShortcuts.size();
        }

}

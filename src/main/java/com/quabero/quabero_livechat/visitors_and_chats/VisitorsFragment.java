/*
 * Shows the live list of website visitors in a RecyclerView and keeps it in step with a Socket.IO
 * connection taken from QuabeRoService. On each resume the fragment attaches the "updateclients"
 * listener, asks the server for the current visitors with "askclients" and marks the mobile app as
 * active; each pause reverses this and unregisters both broadcast receivers. Incoming visitor
 * payloads are parsed on the UI thread into the shared visitorsData list, sorted and handed to the
 * adapter. A global broadcast receiver reacts to socket reconnects and disconnects by
 * re-subscribing or graying out the list, and a local "agent-status" broadcast flips the
 * online/offline badge in the action bar.
 */
package com.quabero.quabero_livechat.visitors_and_chats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quabero.quabero_livechat.ItemDecoration;
import com.quabero.quabero_livechat.Log;
import com.quabero.quabero_livechat.QuabeRoService;
import com.quabero.quabero_livechat.R;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorsFragment extends Fragment{

    // Keys for storing activity state.
    private static final String KEY_LAYOUT_MANAGER = "layoutManager";

    /**
     * Used both as the log tag and as the root view's tag.
     */
    private static final String TAG = "VisitorsFragment";

    protected RecyclerView mRecyclerView;
    protected VisitorsAdapter mAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;

    /**
     * The same list object is passed to the adapter and cleared and refilled in place by
     * onUpdateVisitors, so the adapter only needs a notify call after each update.
     */
    private List<Visitor> visitorsData = new ArrayList<>();
    /**
     * Taken from QuabeRoService on resume and on reconnect; it stays null until the service
     * exists, which is why onPause checks it.
     */
    private Socket mSocket;
    /**
     * Rebuilt on every onResume and unregistered in onPause, so onPause always removes the
     * instance created by the latest resume.
     */
    protected BroadcastReceiver mReceiver;

    /**
     * Set only in onCreateOptionsMenu; until then mMessageReceiver would hit null views, which its
     * catch block absorbs.
     */
    private ImageView       online_offline_icon;
    private TextView        online_offline_text;

    protected LayoutManagerType mCurrentLayoutManagerType;
    /**
     * Supplied from outside through setViewPager and used only to update the visitors tab title
     * with the visitor count.
     */
    private ViewPager mViewPager;

    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "visitorsFragment - onCreate called!");

        // Needed so that onCreateOptionsMenu is called and the status badge and menu items are
        // shown.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.layout_visitors, container, false);

        rootView.setTag(TAG);

        mRecyclerView = rootView.findViewById(R.id.visitors_list);

        mLayoutManager = new LinearLayoutManager(getActivity());

        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;

        // A restored Bundle without the key gives null here, but setRecyclerViewLayoutManager
        // installs a linear manager regardless of the value passed.
        if (savedInstanceState != null) {
            // Restore saved layout manager type.
            mCurrentLayoutManagerType = (LayoutManagerType) savedInstanceState
                    .getSerializable(KEY_LAYOUT_MANAGER);
        }
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);

        // Constructed with visitorsData itself, so later in-place edits of that list are what the
        // adapter shows.
        mAdapter = new VisitorsAdapter(visitorsData, getActivity());
        mRecyclerView.addItemDecoration(new ItemDecoration(getActivity()));
        mRecyclerView.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause()..");

        // Turn off mobileappisactive flag
        try {
            if (mSocket != null) {
                // Sends 0 to tell the server the app is no longer in the foreground; onResume and
                // the reconnect handler send 1.
                mSocket.emit("mobileappisactive", 0);
                mSocket.off("updateclients", onUpdateVisitors);
            }
            // Any exception from these steps, for example a receiver that was never registered, is
            // swallowed so pausing does not crash.
            getActivity().unregisterReceiver(mReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);


        } catch (Exception e) {}

    }

    @Override
    public void onResume() {
        super.onResume();

        // check connectionwhen visiting the fragment
        if (QuabeRoService.getInstance() != null && !QuabeRoService.getInstance().getIsSocketConnected()) {

            // Hides the spinner and resets alpha to 1 before the line below lowers it to 0.4, so
            // the disconnected look wins.
            endAnimation();

            // gray out screen to warn user that something is wrong
            mRecyclerView = getView().findViewById(R.id.visitors_list);
            // Alpha levels used across the fragment: 0.4 means no socket connection, 0.6 means
            // waiting for the first visitor list, 1 means normal.
            mRecyclerView.setAlpha(0.4f);
        }
        else {

            // SOCKET ok, so free from gray wrapping..
            mRecyclerView = getView().findViewById(R.id.visitors_list);
            mRecyclerView.setAlpha(1);

        }

        /* =========== SET TO OFFLINE/ONLINE Socket Listeners ============
         this is needed cause if the visitors fragment is not the main one shown
         and the service receives a status update then TabFragment's txt will update
         but this fragment will not. So we need this listener for this fragment as well :) */

        // Listen to local broadcast intents
        LocalBroadcastManager.getInstance(getContext()).registerReceiver (mMessageReceiver, new IntentFilter("agent-status"));

        Log.i(TAG, "onResume before re-socket.on");

        // change actionbar title
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle("");

        /* ======= INITIALIZE  socket cycle for visitors fragment =========== */
        if (QuabeRoService.getInstance() != null) {

            // The listener is attached even when the socket is down, so a later "updateclients"
            // event is still handled.
            Log.i(TAG, "onResume QuabeRoService != null!! ");

            mSocket = QuabeRoService.getInstance().getSocket();
            // Paired with the off() call in onPause; without that removal each resume would add
            // another copy of the listener.
            mSocket.on("updateclients", onUpdateVisitors);


            int siteid = QuabeRoService.getInstance().getSiteId();
            Log.i(TAG, "onResume QuabeRoService != null!!  siteid:" + siteid);

            // if the siteid is 0 (not already set in service) sleep for 0.5sec to get the siteid ...
            if (siteid == 0) {
                try {
                    Log.i(TAG, " arxi tis sleep..");
                    // Blocks the calling thread for 500 ms and then reads the site id once more;
                    // if it is still 0 the request below goes out with 0.
                    Thread.sleep(500);
                    siteid = QuabeRoService.getInstance().getSiteId();
                    Log.i(TAG, " arxi tis sleep 2 ..");
                } catch (Exception e) {Log.i(TAG, " exception::: " + e);}
            }

            Log.i(TAG, " meta tin sleep .. siteid:" + siteid);

            // The request, spinner and active flag are sent only when both internet and socket are
            // up; otherwise the list keeps its previous content.
            if (QuabeRoService.getInstance().getIsInternetAvailable() && QuabeRoService.getInstance().getIsSocketConnected()) {
                Log.i(TAG, " onResume... to QuabeRoService.getInstance().getIsInternetAvailable " + QuabeRoService.getInstance().getIsInternetAvailable() + " ara start animation..");
                Log.i(TAG, "askclients, siteid:" + siteid );
                mSocket.emit("askclients", siteid);

                Log.i(TAG, "before start animation, ");
                // The spinner started here is hidden by endAnimation when the first
                // "updateclients" payload arrives.
                startAnimation();


                mSocket.emit("mobileappisactive", 1);

            }
        }

        /* ======== SOCKET RECONNECT WATCHER CODE ================ */
        // catch if the socket reconnects..
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);

        // Handles the connection broadcasts sent by the service with Intent.ACTION_MAIN and a
        // "serviceMsgSocketConnection" extra; other extras or a missing one are ignored.
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String socketConnMsg = intent.getStringExtra("serviceMsgSocketConnection");

                if (socketConnMsg != null && socketConnMsg.equals("socketIsConnected")) {

                    Log.i(TAG, "Socket reconnected...");

                    // SOCKET Reconnected, so free from gray wrapping..
                    mRecyclerView = getView().findViewById(R.id.visitors_list);
                    mRecyclerView.setAlpha(1);

                    // Either branch only logs; the listener setup below runs in both cases.
                    if (QuabeRoService.getInstance().isSocketConnectedWithServer()) {
                        Log.i(TAG, "Socket is not connected! Connect socket first...");

                    }
                    else {
                        Log.i(TAG, "Socket is connected! Connect move on...");

                    }

                    // ESTABLISH EVENT LISTENERS regardless..
                    int siteid = QuabeRoService.getInstance().getSiteId();
                    mSocket = QuabeRoService.getInstance().getSocket();
                    // Re-attaching is needed because the service may hand out a different socket
                    // after reconnecting, and the listener was bound to the old one.
                    mSocket.on("updateclients", onUpdateVisitors);

                    mSocket.emit("askclients", siteid);
                    mSocket.emit("mobileappisactive", 1);

                } else if (socketConnMsg != null && socketConnMsg.equals("socketIsDisconnected")) {

                    // Besides the toast, only the list's alpha changes; the listener stays
                    // attached for when the socket reconnects.
                    QuabeRoService.getInstance().showToast(getString(R.string.service_toast_no_connection), true);
                    // gray out screen to warn user that something is wrong
                    mRecyclerView = getView().findViewById(R.id.visitors_list);
                    mRecyclerView.setAlpha(0.4f);


                }
            }
        };

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app on Android versions
        // that enforce export flags.
        ContextCompat.registerReceiver(getActivity(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_visitors, menu);

        MenuItem closeAllChatsBtn = menu.findItem(R.id.action_close_all_chats);
        // This menu is shared with other screens; the close-all-chats action is hidden here.
        closeAllChatsBtn.setVisible(false);

        boolean isOnline = false;

        /* get online/offline status - item in actionbar, right corner ===== */
        MenuItem item = menu.findItem(R.id.online_offline_layout);
        ConstraintLayout item_layout = (ConstraintLayout) item.getActionView();

        Resources r = getResources();

        // Converts 12 dp to pixels rounded to the nearest whole pixel; at density 2.625 that is
        // 31.5 + 0.5 = 32 px of right padding.
        int pixels_final = (int) (12 * r.getDisplayMetrics().density + 0.5f);
        item_layout.setPadding(0, 0, pixels_final, 0);

        online_offline_icon = item_layout.findViewById(R.id.online_offline_icon);
        online_offline_text = item_layout.findViewById(R.id.online_offline_text);

        try {
            QuabeRoService quabeRoService = QuabeRoService.getInstance();
            int agentStatus = quabeRoService.returnAgentStatus();
            // Only status 1 counts as online; any other value, or an exception such as a missing
            // service instance, leaves the badge offline.
            if (agentStatus == 1) isOnline = true;
        } catch (Exception e) {
            Log.e(TAG, "Exception in ActivChatFragment: " + e.toString());

            // record the exception in firebase crashlytics
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);

        }

        Log.i("STATUS #1", "[VisitorsFragment] onCreateOptionsMenu - set status");

        if (isOnline) {
            online_offline_icon.setImageResource(R.drawable.green_circle);
            online_offline_text.setText(R.string.visitors_and_active_chats_agent_status_online);
        }
        else {
            online_offline_icon.setImageResource(R.drawable.gray_circle);
            online_offline_text.setText(R.string.visitors_and_active_chats_agent_status_offline);
        }

        /* ====== end get online/offline status */

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Set RecyclerView's LayoutManager to the one given.
     *
     * @param layoutManagerType Type of layout manager to switch to.
     */
    public void setRecyclerViewLayoutManager(LayoutManagerType layoutManagerType) {
        // Captures the first fully visible row so the list keeps its place after the manager is
        // replaced; with no manager yet it starts at row 0.
        final int scrollPosition;

        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerView.getLayoutManager() != null) {
            // Assumes the current manager is a LinearLayoutManager, which holds because this
            // method only ever installs that type.
            scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        } else {
            scrollPosition = 0;
        }

        mLayoutManager = new LinearLayoutManager(getActivity());
        // Whatever type is passed in, the recorded type is linear, so the value saved in
        // onSaveInstanceState is always LINEAR_LAYOUT_MANAGER.
        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.scrollToPosition(scrollPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save currently selected layout manager.
        savedInstanceState.putSerializable(KEY_LAYOUT_MANAGER, mCurrentLayoutManagerType);
        // The layout type stored above is read back in onCreateView on recreation.
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Receives server pushes of the full visitor list, where args[1] holds the JSON array of
     * visitors; args[0] is not read.
     */
    private Emitter.Listener onUpdateVisitors = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            // Skips the update when the fragment is detached, since there is no activity to post
            // UI work to.
            if (getActivity() != null) {

                // Runs on the UI thread because it edits visitorsData, which the adapter reads,
                // and changes view alpha and spinner visibility.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject visitorData;
                        JSONArray visitorsArr;
                        try {
                            Log.i(TAG, "  onUpdateVisitors .. ");
                            endAnimation();
                            // A non-array payload throws JSONException, which jumps to the outer
                            // catch; the list is then left uncleared and the adapter is refreshed
                            // with the old data.
                            visitorsArr = new JSONArray(args[1].toString());

                            // The list is rebuilt from scratch on each push, so visitors absent
                            // from the payload disappear.
                            visitorsData.clear();

                            // update visitors
                            for (int i = 0; i < visitorsArr.length(); i++) {
                                visitorData = visitorsArr.getJSONObject(i);

                                String countryName = "";
                                String city = "";
                                // countryname and city are optional: getString throws when a key
                                // is missing, and the empty-string default is kept.
                                try {
                                    countryName = visitorData.getString("countryname");
                                } catch (Exception e) {}
                                try {
                                    city = visitorData.getString("city");
                                } catch (Exception e) {}

                                if (countryName == null) countryName = "";

                                // Every other field is required; a missing one throws
                                // JSONException, so the adapter shows only the visitors parsed
                                // before that entry.
                                Visitor visitor = new Visitor(visitorData.getString("visits"),
                                                            visitorData.getString("title"),
                                                            visitorData.getString("url"),
                                                            visitorData.getString("name"),
                                                            visitorData.getString("ip"),
                                                            countryName,
                                                            city,
                                                            visitorData.getString("country"),
                                                            visitorData.getString("timeon"),
                                                            visitorData.getString("sessionid"),
                                                            visitorData.getString("status"),
                                                            visitorData.getString("browser"),
                                                            visitorData.getString("os"),
                                                            visitorData.getString("id")
                                );

                                visitorsData.add(visitor);
                                Log.i(TAG, "add visitor: " + Integer.toString(i) + " timeon: " + visitor.getTimeOn() + " status:" + visitor.getStatus()
                                + " country:" + visitorData.getString("country") + " countryName:" + countryName);

                            }

                            if (mViewPager != null) {
                                TabFragment.MyAdapter adapter = (TabFragment.MyAdapter) mViewPager.getAdapter();
                                if (adapter != null) {
                                    try {
                                        // The count is taken before sorting, which does not change
                                        // it; any failure in the tab adapter is ignored so the
                                        // list still refreshes.
                                        adapter.changeVisitorsTabTitle(visitorsData.size());
                                    } catch (Exception e) {}

                                }
                            }

                            // SORT THE VISITORS BY CREATION time (with sort by online status last)

                            Collections.sort(visitorsData, new Comparator<Visitor>() {
                                @Override
                                public int compare(Visitor visitor1, Visitor visitor2)
                                {
                                    try {
                                        // timeon values are compared as integers in ascending
                                        // order, equal values as equal. A non-numeric value makes
                                        // the pair compare as equal.
                                        return Integer.compare(Integer.parseInt(visitor1.getTimeOn()), Integer.parseInt(visitor2.getTimeOn()));
                                    } catch (Exception e) {
                                        return 0;
                                    }
                                }
                            });

                            // sort by status
                            final HashMap<String, Integer> statusHashMap = new HashMap<>();
                            // Lower rank sorts first: incoming chats on top, blocked visitors at
                            // the bottom.
                            statusHashMap.put("incoming", 1);
                            statusHashMap.put("served", 2);
                            statusHashMap.put("triggered", 3);
                            statusHashMap.put("clicked", 4);
                            statusHashMap.put("online", 5);
                            statusHashMap.put("idle", 6);
                            statusHashMap.put("blocked", 7);


                            // Collections.sort is stable, so visitors of equal status keep the
                            // timeon order from the first sort. Example: A(online, 30),
                            // B(incoming, 50), C(incoming, 10) becomes C, A, B after the first
                            // sort and C, B, A after this one.
                            Collections.sort(visitorsData, new Comparator<Visitor>() {
                                @Override
                                public int compare(Visitor visitor1, Visitor visitor2)
                                {
                                    try {


                                        // A status missing from the map makes get return null, and
                                        // unboxing it throws, so such a pair compares as equal and
                                        // stays in place.
                                        return statusHashMap.get(visitor1.getStatus()) > statusHashMap.get(visitor2.getStatus()) ? 1 :
                                                (statusHashMap.get(visitor1.getStatus()) < statusHashMap.get(visitor2.getStatus()) ? -1 :
                                                        0);
                                    } catch (Exception e) {
                                        return 0;
                                    }
                                }
                            });




                        } catch (JSONException e) {
                            Log.i(TAG, "message: " + e.toString());
                        }

                        // Reached after a successful parse and also after a JSONException, so the
                        // adapter always gets the current contents of visitorsData.
                        mAdapter.setDataset(visitorsData);
                        mAdapter.notifyDataSetChanged();
                    }
                });

            } // End if getActivity() != null

        }
    };

    /**
     * Receives local "agent-status" broadcasts registered in onResume, keeping this badge current
     * even while another tab was visible when the status changed.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String agentStatus = intent.getStringExtra("agent-status");
            Log.i("STATUS #1", "[VisitorsFragment] on messageReceiver (change agent status?) agentStatus:" + agentStatus);

            try {

                // Only the string "1" means online; a null extra or badge views not yet created
                // throw and are reported to Crashlytics instead of crashing.
                if (agentStatus.equals("1")) {
                    Log.i(TAG, "WE SET ICON TO ONLINE");
                    online_offline_icon.setImageResource(R.drawable.green_circle);
                    online_offline_text.setText(R.string.visitors_and_active_chats_agent_status_online);
                }
                else {
                    Log.i(TAG, "WE SET ICON TO OFFLINE");
                    online_offline_icon.setImageResource(R.drawable.gray_circle);
                    online_offline_text.setText(R.string.visitors_and_active_chats_agent_status_offline);

                }
            } catch (Exception e) {

                // record the exception in firebase crashlytics
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }

        }
    };

    private void startAnimation() {
        Log.i(TAG, " call startAnimation()..");

        mRecyclerView = getView().findViewById(R.id.visitors_list);
        // Dims the list to 0.6 while waiting for the first visitor list; endAnimation restores
        // full opacity.
        mRecyclerView.setAlpha(0.6f);

        ProgressBar loading_spinner = getView().findViewById(R.id.loading_spinner_visitors);

        loading_spinner.setVisibility(View.VISIBLE);
    }

    private void endAnimation() {
        Log.i(TAG, "endAnimation");

        // Exceptions are swallowed, so a call before the view exists, or after it is destroyed,
        // does nothing instead of crashing.
        try {
            mRecyclerView = getView().findViewById(R.id.visitors_list);
            mRecyclerView.setAlpha(1);

            ProgressBar loading_spinner = getView().findViewById(R.id.loading_spinner_visitors);
            loading_spinner.setVisibility(View.INVISIBLE);
        } catch (Exception e) {}

    }

    /**
     * Must be called before visitor updates arrive for the tab title count to be updated; until
     * then mViewPager is null and the title update is skipped.
     */
    public void setViewPager(ViewPager vp){
        mViewPager =vp;
    }
}

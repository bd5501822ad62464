/*
 * Shows the agent's blocked visitors. Each time the fragment resumes it sets the toolbar title and
 * asks the server for the list over the service socket. It also listens for the reply and
 * registers a receiver for connection messages from the service; onPause removes both. Replies
 * arrive on the socket thread, are parsed into a fresh list, and are copied on the main thread
 * into the list shared with the adapter. The list dims while the socket is disconnected and
 * returns to full opacity on reconnect.
 */
package com.quabero.quabero_livechat.blocked;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;

import com.quabero.quabero_livechat.ItemDecoration;
import com.quabero.quabero_livechat.Log;
import com.quabero.quabero_livechat.QuabeRoService;
import com.quabero.quabero_livechat.R;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockedVisitorsFragment extends Fragment {
    private static final String TAG = "BlockedVisitorsFragment";
    private Socket mSocket;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private BlockedVisitorsAdapter mBlockedVisitorsAdapter;
    //This is the data we will bind the adapter to
    private List<BlockedVisitor> blockedVisitors = new ArrayList<>();
    protected BroadcastReceiver mReceiver;

    public BlockedVisitorsFragment() {
        // Required empty public constructor
    }

    public static BlockedVisitorsFragment newInstance() {
        return new BlockedVisitorsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View myView = inflater.inflate(R.layout.fragment_blocked_visitors, container, false);
        myView.setTag("BlockedVisitorsFragment");

        mRecyclerView = myView.findViewById(R.id.blocked_visitors_recycler_view);
        mRecyclerView.setHasFixedSize(true);        //If it's true, it will improve UI performance

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        //Create new Adapter
        mBlockedVisitorsAdapter = new BlockedVisitorsAdapter(getContext(), blockedVisitors);
        mAdapter = mBlockedVisitorsAdapter;
        mRecyclerView.addItemDecoration(new ItemDecoration(getContext()));
        //Set the adapter to the recycler view
        mRecyclerView.setAdapter(mAdapter);

        return myView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host activity must contain a view with id toolbar, or this dereference throws.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.main_activity_fragment_blocked_visitors_title);

        if (QuabeRoService.getInstance() != null) {
            mSocket = QuabeRoService.getInstance().getSocket();
            mSocket.emit("askblockedvisitors");
            // Attaching in onResume and detaching in onPause keeps one listener on the event while
            // the fragment is visible, so each reply is handled once.
            mSocket.on("sendblockedvisitors", getBlockedVisitors);
        }
        // Any ACTION_MAIN broadcast reaches this receiver. Only the serviceMsgSocketConnection
        // extra decides what it does; other values or a missing extra are ignored.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String msg = intent.getStringExtra("serviceMsgSocketConnection");

                // A connected message restores full opacity. A disconnected one shows a toast and
                // dims the list to 0.4 alpha so it reads as stale.
                if (msg != null && msg.equals("socketIsConnected")) {
                    Log.i(TAG, "Socket reconnected...");
                    mRecyclerView = getView().findViewById(R.id.blocked_visitors_recycler_view);
                    mRecyclerView.setAlpha(1f);
                } else if (msg != null && msg.equals("socketIsDisconnected")) {
                    QuabeRoService.getInstance().showToast(getString(R.string.service_toast_no_connection), true);

                    mRecyclerView = getView().findViewById(R.id.blocked_visitors_recycler_view);
                    mRecyclerView.setAlpha(.4f);
                }
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(getActivity(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes only this listener, leaving any other handlers for the same event on the shared
        // socket in place.
        mSocket.off("sendblockedvisitors", getBlockedVisitors);

        try {
            // Unregisters from the same activity used for registration; any exception raised here
            // is ignored.
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the socket thread. It builds a new list from the first argument, a JSON array, then
     * puts it in the adapter's list and notifies the adapter on the main thread, because
     * RecyclerView and its data may only be touched there.
     */
    private Emitter.Listener getBlockedVisitors = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Log.i(TAG, "on send blocked visitors: we get the blocked ...");
            try {
                // A JSON error leaves the shown list as it was, and no notify is posted.
                final List<BlockedVisitor> received = new ArrayList<>();
                JSONArray data = new JSONArray(args[0].toString());
                // newest entries first
                JSONArray inverted = new JSONArray();
                // Example: data [a, b, c] gives inverted [c, b, a], so the last server entry shows
                // at the top.
                for (int i = data.length() - 1; i >= 0; i--) {
                    inverted.put(data.get(i));
                }
                for (int i = 0; i < data.length(); i++) {
                    // Each entry must carry all six string keys, clientid through agentemail; one
                    // missing key throws and the whole batch is dropped.
                    JSONObject jsonObj = inverted.getJSONObject(i);
                    BlockedVisitor blocked = new BlockedVisitor(jsonObj.getString("clientid"),
                            jsonObj.getString("name"),
                            jsonObj.getString("reason"),
                            jsonObj.getString("agentid"),
                            jsonObj.getString("agentname"),
                            jsonObj.getString("agentemail"));

                    // adding visitor to blocked list
                    received.add(blocked);
                    Log.i(TAG, "Blocked name:" + blocked.getBlockedName());
                    Log.i(TAG, "Blocked: " + jsonObj);
                }

                // The fresh list is built off the main thread and only swapped in inside this
                // post, so the adapter never sees a half-filled list.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        blockedVisitors.clear();
                        blockedVisitors.addAll(received);
                        mAdapter.notifyDataSetChanged();
                    }
                });

            } catch (JSONException e) {
                return;
            }
        }
    };
}

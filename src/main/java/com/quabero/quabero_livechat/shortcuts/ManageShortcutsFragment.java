/*
 * Hosts the manage-shortcuts list, filled from the service's shortcut list, plus a floating button
 * that opens AddShortcutActivity. Two receivers drive it. A local one, registered for the
 * fragment's whole life, fetches the list again on "update-shortcuts" broadcasts whose extra is
 * "true". A second one, registered in onResume and removed in onPause, dims the list and hides the
 * button when the service reports the socket disconnected, and restores them on reconnect.
 * onResume also sets the starting state from the service's connection flag and sets the toolbar
 * title.
 */
package com.quabero.quabero_livechat.shortcuts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quabero.quabero_livechat.ItemDecoration;
import com.quabero.quabero_livechat.Log;
import com.quabero.quabero_livechat.QuabeRoService;
import com.quabero.quabero_livechat.R;

import java.util.List;

public class ManageShortcutsFragment extends Fragment {

    private static final String TAG = "ManageShortcutsFragment";

    private RecyclerView mRecyclerView;
    /**
     * Same object as mManageShortcutsAdapter, held under the general adapter type for setAdapter.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private ManageShortcutsAdapter mManageShortcutsAdapter;
    /**
     * Filled from the service in onCreateView and fetched again on update broadcasts.
     */
    private List<Shortcut> shortcutsList;

    /**
     * Connection receiver, created anew in each onResume and unregistered in onPause.
     */
    protected BroadcastReceiver mReceiver;

    public ManageShortcutsFragment() {
        // Required empty public constructor
    }

    public static ManageShortcutsFragment newInstance() {
        ManageShortcutsFragment fragment = new ManageShortcutsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate rather than onResume, so update broadcasts are received while the
        // fragment is paused too. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("update-shortcuts"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver stops once the fragment is
        // destroyed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
    }

    // broadcast receiver of socket messages
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "[Broadcast Update DataSet]");
            // Broadcasts that arrive before onCreateView has built the adapter are ignored.
            if(mManageShortcutsAdapter != null) {
                String incomeUpdatedShortcuts = intent.getStringExtra("update-shortcuts");
                Log.i(TAG, " [Adapter Exist] ...update shortcuts:" +  incomeUpdatedShortcuts);
                // The extra is expected to be present, since equals is called on it; only the
                // value "true" leads to a refresh.
                if(incomeUpdatedShortcuts.equals("true")) {
                    Log.i(TAG, "[Update DataSet]");
                    shortcutsList = QuabeRoService.getInstance().returnAgentShortcuts();
                    // Rebinds every visible row, because the broadcast does not say which
                    // shortcuts changed.
                    mManageShortcutsAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView...");
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_manage_shortcuts, container, false);
        view.setTag(TAG);

        // RecyclerView
        mRecyclerView = view.findViewById(R.id.shortcuts_recycler_view);
        // The list's own size does not depend on its contents, so item changes skip a relayout of
        // the list itself.
        mRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // get agent shortcuts
        shortcutsList = QuabeRoService.getInstance().returnAgentShortcuts();
        mManageShortcutsAdapter = new ManageShortcutsAdapter(getContext(), shortcutsList);
        mAdapter = (RecyclerView.Adapter<ManageShortcutsAdapter.ViewHolder>) mManageShortcutsAdapter;
        // specify an adapter
        mRecyclerView.addItemDecoration(new ItemDecoration(getContext()));
        mRecyclerView.setAdapter(mAdapter);

        // add new shortcut
        FloatingActionButton fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(getContext(), AddShortcutActivity.class);
                startActivityForResult(myIntent, 1);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the service instance is null, the condition is false and the enable branch runs.
        if(QuabeRoService.getInstance() != null && !QuabeRoService.getInstance().getIsSocketConnected()) {
            disableAllActions();
        } else {
            enableAllActions();
        }
        // The host activity is expected to contain a view with id toolbar, since setTitle is
        // called on the lookup result.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.main_activity_fragment_manage_shortcuts_title);

        // catch broadcast for socket connection
        IntentFilter action = new IntentFilter(Intent.ACTION_MAIN);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String socketIsConnected = intent.getStringExtra("serviceMsgSocketConnection");
                if(socketIsConnected != null && socketIsConnected.equals("socketIsConnected")) {
                    Log.i(TAG, "Socket reconnected...");
                    enableAllActions();
                } else if (socketIsConnected != null && socketIsConnected.equals("socketIsDisconnected")) {
                    QuabeRoService.getInstance().showToast(getString(R.string.service_toast_no_connection), true);
                    Log.i(TAG, "Socket disconnected...");
                    disableAllActions();
                }
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(getActivity(), mReceiver, action, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering can throw if the receiver is not registered; the exception is swallowed so
        // pausing goes on.
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            // silently ignore a failed unregister
        }
    }

    /**
     * Needs the fragment's view to exist, since it finds its views through getView.
     */
    private void enableAllActions() {
        mRecyclerView = getView().findViewById(R.id.shortcuts_recycler_view);
        mRecyclerView.setAlpha(1.0f);
        FloatingActionButton fab = getView().findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
    }

    private void disableAllActions() {
        mRecyclerView = getView().findViewById(R.id.shortcuts_recycler_view);
        // Dims the list to 40% opacity, and GONE takes the button out of the layout entirely.
        mRecyclerView.setAlpha(0.4f);
        FloatingActionButton fab = getView().findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
    }

}

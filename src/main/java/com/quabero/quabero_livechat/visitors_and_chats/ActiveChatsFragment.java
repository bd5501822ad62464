/*
 * Keeps a RecyclerView of active chats, a chats-tab title and an online/offline badge in the
 * toolbar in step with QuabeRoService. The service owns the chat list. Every socket event, and
 * every resume, re-reads the list from the service, hands it to the adapter with setDataset,
 * redraws the rows and, for most paths, pushes the new count to the tab title. The tab title
 * update works only after the owner calls setViewPager. The close-all menu action tells the server
 * to close each dialog and then clears the service's list, the local list and the adapter.
 */
package com.quabero.quabero_livechat.visitors_and_chats;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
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
import java.util.List;

/**
 * Lists the active chats held by QuabeRoService. It listens to socket events only between
 * onResume and onPause, and watches broadcasts for connection state and agent status.
 */
public class ActiveChatsFragment extends Fragment {


    /**
     * Bundle key under which onSaveInstanceState stores the layout manager type. onCreateView
     * reads it back.
     */
    private static final String KEY_LAYOUT_MANAGER = "layoutManager";
    private static final String TAG = "ActiveChatsFragment";

    private enum LayoutManagerType { //Tipo do layout de gerenciamento
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    /**
     * setRecyclerViewLayoutManager sets this to LINEAR on every call, whatever value was restored.
     */
    protected LayoutManagerType mCurrentLayoutManagerType; //layout está configurado

    protected RecyclerView mRecyclerView; //lista que vai ter os vistantes

    protected AllActiveChatsAdapter allActiveChatsAdapter;
    protected RecyclerView.LayoutManager mLayoutManager; //é utilizado o gerenciador lista linear


    private TextView online_offline_text;
    private ImageView online_offline_icon;

    private ViewPager mViewPager; //usado para atualizar o título do tab de conversas

    /**
     * Holds the list object most recently returned by the service's getAllActiveChats. The adapter
     * is handed the same reference, so clearing it in closeAllActiveChats empties the rows too.
     */
    private List<ActiveChat> allActiveChats = new ArrayList<>();
    List<Visitor> visitorsData = new ArrayList<>();

    /**
     * Socket callbacks do not run on the UI thread, so the view work is posted with runOnUiThread.
     * The event's arguments are ignored, and the whole list is reloaded from the service.
     */
    private Emitter.Listener newActiveChatAdded = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //read service again
                    allActiveChats = QuabeRoService.getInstance().getAllActiveChats();
                    Log.i(TAG, "New Active Chat Added (on service, we are on ActiveChatsFragment) (on sendvisitordetails)");
                    allActiveChatsAdapter.setDataset(allActiveChats);
                    allActiveChatsAdapter.notifyDataSetChanged();
                    refreshChatsTabTitle();
                }
            });
        }
    };

    private Emitter.Listener deleteActiveChat = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The first event argument is taken as the session id of the chat that closed.
                    String sessionIdOfClosedChat = args[0].toString();

                    // The chat is removed from the service before the list is read back, so the
                    // reload no longer contains it.
                    QuabeRoService.getInstance().deleteActiveChat(sessionIdOfClosedChat);

                    allActiveChats = QuabeRoService.getInstance().getAllActiveChats();
                    allActiveChatsAdapter.setDataset(allActiveChats);
                    allActiveChatsAdapter.notifyDataSetChanged();
                    refreshChatsTabTitle();

                }
            });
        }
    };



    // reloads the active chats from the service on "updatechat"
    private Emitter.Listener onUpdateChat = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unlike the other two listeners, this one redraws the rows without refreshing
                    // the tab title.
                    allActiveChats = QuabeRoService.getInstance().getAllActiveChats();
                    allActiveChatsAdapter.setDataset(allActiveChats);
                    allActiveChatsAdapter.notifyDataSetChanged();
                }
            });
        }
    };


    /**
     * Null until the first onResume finds a service instance, which is why onPause checks it
     * before calling off.
     */
    private Socket mSocket;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Log.i(TAG, "onCreate after socket.on");

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.layout_visitors, container, false);
        rootView.setTag(TAG);

        mRecyclerView = rootView.findViewById(R.id.visitors_list);


        // Tipo de layout - lista linear - que fica configerado
        mLayoutManager = new LinearLayoutManager(getActivity());
        // Linear is the default; a saved type replaces it when the fragment is recreated.
        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        // Se já tenho um tipo armazenando o guarda pode usar
        if (savedInstanceState != null) {
            // Recupera qual era o layout antes de ser destruido
            mCurrentLayoutManagerType = (LayoutManagerType) savedInstanceState.getSerializable(KEY_LAYOUT_MANAGER);
        }
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);

        // Conectando o adapter a lista
        allActiveChatsAdapter = new AllActiveChatsAdapter(allActiveChats, getActivity());

        ItemDecoration itemDecoration = new ItemDecoration(getActivity());
        mRecyclerView.addItemDecoration(itemDecoration);

        // On first creation the adapter gets the still-empty list. onResume fills it from the
        // service.
        mRecyclerView.setAdapter(allActiveChatsAdapter);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause() before socket.off");
        // Removes the same three listener objects that onResume added, so resuming again does not
        // stack duplicate handlers on the socket.
        if (mSocket != null) {
            mSocket.off("sendvisitordetails", newActiveChatAdded);
            mSocket.off("agent_serve_dialog", deleteActiveChat);
            mSocket.off("updatechat", onUpdateChat);
        }

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);


        // unregisterReceiver throws for a receiver that is not registered. The empty catch lets
        // onPause finish in that case.
        try {
            this.getActivity().unregisterReceiver(mReceiver);
        }
        catch(Exception e){
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Dims the list to 40% opacity only when a service exists and reports its socket as
        // disconnected. With no service instance the list is shown at full opacity.
        if (QuabeRoService.getInstance() != null && !QuabeRoService.getInstance().getIsSocketConnected()){
            mRecyclerView = getView().findViewById(R.id.visitors_list);
            mRecyclerView.setAlpha(0.4f);
        }
        else {
            mRecyclerView = getView().findViewById(R.id.visitors_list);
            mRecyclerView.setAlpha(1);
        }

        // Receives the agent status changes that mMessageReceiver applies to the badge. onPause
        // unregisters it.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("agent-status"));

        Log.i(TAG, "onResume  ActiveChatsFragment before re-socket.on");
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ProgressBar loading_spinner = getView().findViewById(R.id.loading_spinner_visitors);
        loading_spinner.setVisibility(View.INVISIBLE);

        // Listeners and the list reload run only when a service instance exists. Otherwise mSocket
        // keeps its earlier value.
        if (QuabeRoService.getInstance() != null) {
            mSocket = QuabeRoService.getInstance().getSocket();

            mSocket.on("sendvisitordetails", newActiveChatAdded);
            mSocket.on("agent_serve_dialog", deleteActiveChat);

            mSocket.on("updatechat", onUpdateChat);

            allActiveChats = QuabeRoService.getInstance().getAllActiveChats();
            allActiveChatsAdapter.setDataset(allActiveChats);
            allActiveChatsAdapter.notifyDataSetChanged();


            // refresh the tab title now and once more after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshChatsTabTitle();
                }
            }, 200L);
            // Both this call and the delayed one do nothing when setViewPager was never called.
            refreshChatsTabTitle();
        }

        // Connection state arrives as broadcasts with action MAIN and a
        // "serviceMsgSocketConnection" extra.
        IntentFilter intentFilter = new IntentFilter("android.intent.action.MAIN");


        // A new receiver is built on every resume and replaces the reference that onPause
        // unregistered.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String lastMsgFromService = intent.getStringExtra("serviceMsgSocketConnection");
                // Only the two known values act. A missing extra or any other value leaves the
                // list as it is.
                if (lastMsgFromService != null && lastMsgFromService.equals("socketIsDisconnected")) {
                    Log.i(TAG, "Get order from service that socket disconnected...");

                    mRecyclerView = getView().findViewById(R.id.visitors_list);
                    mRecyclerView.setAlpha(0.4f);

                    // Besides dimming the list, the disconnect path asks the service to show a
                    // no-connection toast.
                    QuabeRoService.getInstance().showToast( getString(R.string.service_toast_no_connection), true);
                }
                else if (lastMsgFromService != null && lastMsgFromService.equals("socketIsConnected")) {
                    Log.i(TAG, "Get order from service that socket just connected...");

                    mRecyclerView = getView().findViewById(R.id.visitors_list);
                    mRecyclerView.setAlpha(1);
                }

            }
        };
        // Registered as not exported, so broadcasts from other apps are not delivered to it.
        ContextCompat.registerReceiver(this.getActivity(), mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_visitors, menu);

        // refreshChatsTabTitle calls invalidateOptionsMenu, which rebuilds the menu and runs this
        // check again, so the close-all item's visibility follows the current chat count.
        if (allActiveChats.size() <= 0){
            MenuItem item = menu.findItem(R.id.action_close_all_chats);
            item.setVisible(false);
        }


        ConstraintLayout contraintLayout = (ConstraintLayout) menu.findItem(R.id.online_offline_layout).getActionView();
        // Converts 12 dp to pixels, rounded to the nearest integer. At density 2.0 this is
        // 12*2+0.5 = 24.5, cut to 24. At density 2.625 it is 31.5+0.5, giving 32.
        int pixels = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
        contraintLayout.setPadding(0, 0,pixels , 0);

        online_offline_icon = contraintLayout.findViewById(R.id.online_offline_icon);
        online_offline_text = contraintLayout.findViewById(R.id.online_offline_text);

        // The agent counts as online only when the service returns 1. Any other value, or an
        // exception such as a missing service, leaves the badge offline, and the exception is
        // recorded to Crashlytics.
        boolean isAgentOnline = false;
        try {
            if (QuabeRoService.getInstance().returnAgentStatus() == 1) isAgentOnline = true;
        } catch (Exception e) {
            Log.e(TAG, "Exception in ActivChatFragment: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        //re-set text

        Log.i("STATUS #1", "[ActiveChatsFragment] onCreateOptionsMenu - set status");
        if (isAgentOnline){
            online_offline_icon.setImageResource(R.drawable.green_circle);
            online_offline_text.setText(R.string.visitors_and_active_chats_agent_status_online);
        }
        else{
            online_offline_icon.setImageResource(R.drawable.gray_circle);
            online_offline_text.setText(R.string.visitors_and_active_chats_agent_status_offline);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    //Here because onCreateOptionMenu is only called once...
    @Override
    public void onPrepareOptionsMenu (Menu menu) {
        MenuItem closeActiveChat = menu.findItem(R.id.action_close_all_chats);

        // Close-all is disabled only when a service exists and its socket is disconnected, because
        // the close requests are sent over that socket.
        if(QuabeRoService.getInstance() != null && !QuabeRoService.getInstance().getIsSocketConnected()){
            closeActiveChat.setEnabled(false);
        }
        else {
            closeActiveChat.setEnabled(true);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens a confirmation dialog first. Only the OK button calls closeAllActiveChats; cancel
        // just dismisses. Returning true marks the item as handled.
        if (id == R.id.action_close_all_chats) {

            //builder
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
            builder.setTitle(R.string.active_chats_fragment_dialog_close_all_chats_title)
                    .setMessage(R.string.active_chats_fragment_dialog_close_all_chats_message)
                    .setPositiveButton(R.string.dialog_action_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            closeAllActiveChats();

                        }
                    })
                    .setNegativeButton(R.string.dialog_action_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            builder.show();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Configura o layout manager (sempre lista linear) e mantém a posição de rolagem.
     **/
    public void setRecyclerViewLayoutManager(LayoutManagerType layoutManagerType) {
        // The position defaults to 0 when the RecyclerView has no layout manager yet, as on first
        // creation from onCreateView.
        int scrollPosition = 0;

        // Se o layout manager muda rola para a posição que estava
        if (mRecyclerView.getLayoutManager() != null) {
            // The cast holds because this method only ever installs a LinearLayoutManager. The
            // first fully visible row is carried over to the new manager.
            scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        mLayoutManager = new LinearLayoutManager(getActivity());
        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;


        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.scrollToPosition(scrollPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        //salva os dados antes da tela ser destruída - salva dados da recyclerview
        // salvar o tipo do layout manager
        savedInstanceState.putSerializable(KEY_LAYOUT_MANAGER, mCurrentLayoutManagerType);
        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Pushes the size of allActiveChats into the chats tab through TabFragment.MyAdapter, then
     * rebuilds the options menu. Any exception is swallowed, which covers a fragment that is no
     * longer attached to an activity.
     */
    private void refreshChatsTabTitle(){

        if (mViewPager != null) {
            Log.i(TAG, " mViewPager != null");
            TabFragment.MyAdapter mAdapter = (TabFragment.MyAdapter) mViewPager.getAdapter();
            if (mAdapter != null) {
                try {
                    mAdapter.changeChatsTabTitle(allActiveChats.size());
                    getActivity().invalidateOptionsMenu();
                }
                catch (Exception e) { }
            }
        }

    }

    private void closeAllActiveChats() {

        // Each chat's ids are read and sent before any list is cleared. Each close_dialog emit
        // carries the dialog id (possibly "0") and then the session id, and the chat's
        // notification is closed too.
        for (ActiveChat chat : allActiveChats){
            mSocket.emit("close_dialog",  chat.getDialogId(), chat.getSessionId());
            QuabeRoService.getInstance().closeNotification(chat.getSessionId());
        }

        //Clear - 1 - Clear from service
        try {
            // Clears the service's store first; a failure there is ignored and the local clear
            // still runs.
            QuabeRoService.getInstance().deleteAllActiveChats();
        } catch (Exception e) { }

        //Clear - 2 - Clear from here
        allActiveChats.clear();
        allActiveChatsAdapter.setDataset(allActiveChats);
        allActiveChatsAdapter.notifyDataSetChanged();
        // Runs after both lists are emptied, and refreshChatsTabTitle then sets the tab count to
        // 0.
        QuabeRoService.getInstance().clearLastTextRead();

        refreshChatsTabTitle();

    }

    /**
     * Supplied by the owning tab container. Without it refreshChatsTabTitle has no adapter to
     * update.
     */
    public void setViewPager(ViewPager vp){
        this.mViewPager = vp;
    }


    // Handling the received Messages (with BroadcastReceiver)
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String agentStatus = intent.getStringExtra("agent-status");
            Log.i("STATUS #1", "[ActiveChatsFragment] on messageReceiver (change agent status?) agentStatus:" + agentStatus);
            try {
                // Only "1" sets the badge to online. A missing extra makes agentStatus null, and
                // badge views not yet created by the menu are also null. Either case throws inside
                // the try, is recorded to Crashlytics, and leaves the badge as it was.
                if (agentStatus.equals("1")) {
                    Log.i(TAG, "WE SET ICON TO ONLINE");
                    online_offline_icon.setImageResource(R.drawable.green_circle);
                    online_offline_text.setText(R.string.visitors_and_active_chats_agent_status_online);
                } else {
                    Log.i(TAG, "WE SET ICON TO OFFLINE");
                    online_offline_icon.setImageResource(R.drawable.gray_circle);
                    online_offline_text.setText(R.string.visitors_and_active_chats_agent_status_offline);

                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };
    /**
     * Built anew in each onResume and unregistered in onPause.
     */
    private BroadcastReceiver mReceiver;
}

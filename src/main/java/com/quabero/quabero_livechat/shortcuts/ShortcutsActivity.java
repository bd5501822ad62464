/*
 * Shows the agent's shortcuts from the service in a plain list so the user can pick one. The pick
 * is handled by ShortcutsAdapter, which returns the chosen text as this activity's result and
 * closes it. The toolbar is made the action bar before the list is set up.
 */
package com.quabero.quabero_livechat.shortcuts;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quabero.quabero_livechat.ItemDecoration;
import com.quabero.quabero_livechat.QuabeRoService;
import com.quabero.quabero_livechat.R;

import java.util.List;

public class ShortcutsActivity extends AppCompatActivity {



    private String TAG = "ShortcutsActivity.java ";

    // Shortcuts Part
    private ShortcutsAdapter myShortcutsAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private int manageShortcutsMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcuts);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // RecyclerView
        mRecyclerView = findViewById(R.id.shortcuts_recycler_view);
        // The list's own size does not depend on its contents, so item changes skip a relayout of
        // the list itself.
        mRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // get agent shortcuts
        List<Shortcut> shortcutsList = QuabeRoService.getInstance().returnAgentShortcuts();
        // Passes this activity as the context; the adapter casts it to Activity to set the result
        // and finish.
        myShortcutsAdapter = new ShortcutsAdapter(this, shortcutsList);
        mAdapter = (RecyclerView.Adapter<ShortcutsAdapter.ViewHolder>) myShortcutsAdapter;
        // specify an adapter
        mRecyclerView.addItemDecoration(new ItemDecoration(this));
        // The decoration is added before the adapter is attached, so the first layout already uses
        // it.
        mRecyclerView.setAdapter(mAdapter);
    }

}

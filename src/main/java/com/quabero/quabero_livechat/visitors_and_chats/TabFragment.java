/*
 * Hosts two pages, a visitors list and an active-chats list, under a tab strip. onCreateView
 * inflates the layout and stores the TabLayout and ViewPager in static fields. It gives the pager
 * a MyAdapter built on the child fragment manager and links tabs and pages, so a swipe or a tab
 * tap moves the other. The selected page index is tracked by a page listener, saved under
 * "curChoice" and restored in onActivityCreated, which runs after onCreateView and so finds the
 * pager in place.
 */
package com.quabero.quabero_livechat.visitors_and_chats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quabero.quabero_livechat.Log;
import com.quabero.quabero_livechat.QuabeRoService;
import com.quabero.quabero_livechat.R;

public class TabFragment extends Fragment {
    private static String TAG = "TabFragment";

    /**
     * Page count returned by MyAdapter.getCount; getItem builds pages only for positions 0 and 1.
     */
    public static int int_items = 2 ;
    /**
     * Bumped on each onCreateView and onResume; being static, it is shared by every instance and
     * survives fragment recreation within the process.
     */
    public static int ii = 0 ;
    /**
     * Static, and overwritten by each onCreateView, so MyAdapter and the page fragments reach the
     * views of the most recently created instance.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    public TabFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ii = ii + 1;
         /*

        Inflate tab_layout and setup Views.

         */
        View v = inflater.inflate(R.layout.layout_tab, null);
         tabLayout = v.findViewById(R.id.tabs);
         viewPager = v.findViewById(R.id.container);

        // FragmentPagerAdapter calls getItem only when the child fragment manager holds no
        // fragment for that position's id, so existing page fragments are reused when the view is
        // rebuilt.
        viewPager.setAdapter(new MyAdapter (getChildFragmentManager()));
        // Attach the tabs to the pager again once the layout has been posted.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });

        // Selecting a tab only shows a warning toast when the service reports no internet; the
        // switch still happens. Any exception, such as getString failing on a detached fragment,
        // is logged and swallowed.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Handle tab select

                Log.i(TAG,"onTabSelected!");
                try {
                    if (!QuabeRoService.getInstance().getIsInternetAvailable()) {
                        QuabeRoService.getInstance().showToast(getString(R.string.visitors_and_chats_toast_no_internet),true);
                    }
                } catch (Exception e) {
                    Log.i(TAG,"exceptionnn::" + e);
                }

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });

        // Tab taps also set the pager item, so this records the index for both swipes and taps.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // saving selected position
                mCurSelectedPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {


            }

        });
        /* Keeps the selected tab in sync when swiping on the viewPager */
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Rebuilds the tab entries from getPageTitle, which replaces any label set earlier through
        // changeVisitorsTabTitle.
        tabLayout.setupWithViewPager(viewPager);
        return v;

    }

    @Override
    public void onResume() {
        ii = ii + 1;
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no saved state, the value already in the field is used, which is 0 for a new
        // instance; otherwise the saved "curChoice" wins, falling back to 0 when the key is
        // absent.
        int defaultIndex = 0;
        if (savedInstanceState != null) {
            int index = savedInstanceState.getInt("curChoice",defaultIndex);
            mCurSelectedPosition = index;
        }
        viewPager.setCurrentItem(mCurSelectedPosition);

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }
    int mCurSelectedPosition = 0;
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curChoice", mCurSelectedPosition);
    }


    class MyAdapter extends FragmentPagerAdapter {

        protected int numberChat = 0 ;
        public MyAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets the static pager through setViewPager; a position other than 0 or 1
            // returns null.
            switch (position) {
                case 0:
                    VisitorsFragment visitorsFragment = new VisitorsFragment();
                    visitorsFragment.setViewPager(viewPager);
                    return visitorsFragment;

                case 1:
                    ActiveChatsFragment fragment2 = new ActiveChatsFragment();
                    fragment2.setViewPager(viewPager);
                    return fragment2;

            }
            return null;
        }

        @Override
        public int getCount() {
            return int_items;
        }


        /**
         * Writes straight to the first tab: number 3 gives the visitors header plus " (3)", and 0
         * or less gives the bare header. Nothing is stored, so a later rebuild from getPageTitle
         * drops the count.
         */
        public void  changeVisitorsTabTitle(int number) {
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null) {

                if (number > 0 ) tab.setText(getResources().getString(R.string.tabs_header_visitors) + " (" + Integer.toString(number) + ")");
                else tab.setText(getResources().getString(R.string.tabs_header_visitors));

            }

        }

        /**
         * Also stores the count, so getPageTitle reuses it when tabs are rebuilt; that rebuilt
         * label has the form header plus " 2", without parentheses.
         */
        public void changeChatsTabTitle(int number) {
            this.numberChat = number;
            TabLayout.Tab tab = tabLayout.getTabAt(1);
            if (tab != null) {

                if (number > 0 ) tab.setText(getResources().getString(R.string.tabs_header_chats) + " (" + Integer.toString(number) + ")");
                else tab.setText(getResources().getString(R.string.tabs_header_chats));

            }
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            Log.i(TAG,"test getPageTitle : position:" + position);
            Log.i(TAG," test getPageTitle this.numberchats:" + this.numberChat);


            // Returns null while the fragment is detached, because getResources needs an attached
            // fragment; tab 0 never gets a count from here.
            if (getActivity() != null && isAdded()) {

                if (position == 0) {
                    return getResources().getString(R.string.tabs_header_visitors);
                } if (position == 1) {
                    if (this.numberChat  > 0) {
                        return getResources().getString(R.string.tabs_header_chats) + " " + Integer.toString(this.numberChat );
                    } else return getResources().getString(R.string.tabs_header_chats);
                }
            }
            return null;
        }
    }




}// Class END

/*
 * Hosts a swipeable set of endpoint pages with a tab strip, built by EndpointPagerAdapter from a
 * list of horizontal navigation entries. The arguments choose the list: type "horizontal" takes
 * the global horizontal list, otherwise entry tab_id of the tabbed navigation list supplies it. A
 * "click_home_screen" broadcast returns the pager to the first page; selecting a category tab is
 * reported to EventsTracker, and the strip is hidden when there are fewer than two tabs.
 */
package com.zalverel.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import com.zalverel.activity.EndpointPagerAdapter;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.ToolbarUtils;
import com.zalverel.views.HomePageViewPager;
import com.zalverel.views.ZalverelChromeClient;
import com.vrfitness.android.R;

import java.util.ArrayList;
import java.util.List;

public class WildcardFragment extends Fragment
        implements ZalverelChromeClient.ValueCallbackSettable {

    /**
     * Captured in onViewCreated and reused in onDestroy to unregister the receiver.
     */
    private Context mContext;

    /**
     * Starts empty, so without arguments or with an empty tabbed list the pager gets no pages.
     */
    private List<CommonFunctions.HorizontalNavigation> mHorizontalTab = new ArrayList<>();
    private HomePageViewPager mViewPager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wildcard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContext = getContext();

        if (getArguments() != null) {
            String type = getArguments().getString("type");

            if (type != null && type.equals("horizontal")) {
                mHorizontalTab = CommonFunctions.getHorizontalNavigationList();
            } else {
                List<CommonFunctions.TabbedNavigation> list =
                        CommonFunctions.getTabbedNavigationList();

                if (list.size() > 0) {
                    // Bundle.getInt returns 0 when tab_id is absent, so the first tabbed entry is
                    // used by default.
                    mHorizontalTab = list.get(getArguments().getInt("tab_id")).horizontalNavigationList;
                }
            }
        }

        // Registration is paired with the unregister call in onDestroy.
        if (mContext != null) {
            LocalBroadcastManager.getInstance(mContext)
                    .registerReceiver(clickingHomeScreenReceiver,
                            new IntentFilter("click_home_screen"));
        }

        init(view);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(clickingHomeScreenReceiver);

        super.onDestroy();
    }

    void init(View view) {
        mViewPager = (HomePageViewPager) view.findViewById(R.id.homepage_pager);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);

        // A value of 0 leaves the tab strip's layout background unchanged.
        int backgroundColor = ToolbarUtils.getBackgroundColor(mContext);
        if (backgroundColor != 0) {
            tabLayout.setBackgroundColor(backgroundColor);
        }

        // With dark action-bar text, normal and selected tab text and the indicator are all gray,
        // so the selected tab is not told apart by colour.
        if (SettingsUtils.isActionBarTextDark()) {
            tabLayout.setTabTextColors(Color.GRAY, Color.GRAY);
            tabLayout.setSelectedTabIndicatorColor(Color.GRAY);
        }

        EndpointPagerAdapter adapterViewPager =
                new EndpointPagerAdapter(getChildFragmentManager(), mHorizontalTab);

        mViewPager.enabled = true;
        // A limit equal to the tab count keeps every page alive; with four tabs, up to four pages
        // on each side are retained, so web views are not rebuilt when swiping.
        mViewPager.setOffscreenPageLimit(mHorizontalTab.size());
        mViewPager.setAdapter(adapterViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) { }

            // Only tabs of type "category" are reported to the tracker.
            public void onPageSelected(int position) {
                CommonFunctions.HorizontalNavigation tab = mHorizontalTab.get(position);

                if (tab.type.equals("category")) {
                    EventsTracker.getTracker().trackListOpen(tab);
                }
            }

            public void onPageScrollStateChanged(int state) { }
        });

        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setSmoothScrollingEnabled(true);
        // Tab titles come from the adapter attached above, so the adapter must be set before this
        // call.
        tabLayout.setupWithViewPager(mViewPager);

        // With zero or one tab there is nothing to switch between, so the strip is hidden.
        if (mHorizontalTab != null && mHorizontalTab.size() < 2) {
            tabLayout.setVisibility(View.GONE);
        }
    }

    private BroadcastReceiver clickingHomeScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Returns to the first tab whenever the home screen is clicked again.
            mViewPager.setCurrentItem(0);
        }
    };

    /**
     * Like WebFragment, no file-chooser callback is kept; the getter returns null and the setter
     * discards its argument.
     */
    @Override
    public ValueCallback onValueCallbackGet() {
        return null;
    }

    @Override
    public void onValueCallbackSet(ValueCallback callback) { }
}

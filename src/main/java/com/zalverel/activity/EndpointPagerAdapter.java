/*
 * Supplies one pager fragment per horizontal navigation tab, choosing a WebFragment or a
 * NativeFragment from each tab's type and building its URL from the tab's endpoint, link or id.
 * The tab count is fixed when the adapter is created, and tab titles come from each entry's label.
 */
package com.zalverel.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalverel.fragment.NativeFragment;
import com.zalverel.fragment.WebFragment;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.utils.SettingsUtils;

import java.util.List;

public class EndpointPagerAdapter extends FragmentPagerAdapter {
    private List<CommonFunctions.HorizontalNavigation> mTabList;
	/**
	 * Size is captured in the constructor, so later changes to the list do not change getCount.
	 */
	private Integer mSize;
	
	public EndpointPagerAdapter(FragmentManager fm, List<CommonFunctions.HorizontalNavigation> tabList) {
		super(fm);
        mSize = tabList.size();
        mTabList = tabList;
	}

	@Override
	public Fragment getItem(int position) {
        if (mTabList != null) {
            CommonFunctions.HorizontalNavigation data = mTabList.get(position);
            // An empty id becomes 0; otherwise the id must parse as an integer, e.g. "15" gives 15
            // and "abc" throws.
            Integer id = data.id.equals("") ? 0 : Integer.valueOf(data.id);
            // True for every tab except position 0.
            boolean first = position != 0;
            //Choose which fragment to use for displaying, native list or webpage
            switch (data.type) {
                // default sits on the client_side case, so any unrecognized type also gets a
                // WebFragment, preferring endpoint_url and falling back to link when it is empty.
                default:
                case "client_side":
                    //if custom or client side, then use user provided endpoint or link
                    String target = !data.endpoint_url.equals("") ? data.endpoint_url : data.link;
                    return new WebFragment.Builder()
                            .setId(id)
                            .setUrl(target)
                            .setType(data.type)
                            .setFirstPagerTab(first)
                            .build();
                case "category":
                    //split value into 2 in case both endpoint url and link exists
                    boolean hasUrl = !data.endpoint_url.equals("");
                    String content = !data.endpoint_url.equals("") ? data.endpoint_url : data.link;
                    //web list with an endpoint url uses a webpage, otherwise the native list
                    if (hasUrl && SettingsUtils.isWebListType()) {
                        return new WebFragment.Builder()
                                .setId(id)
                                .setUrl(data.endpoint_url)
                                .setType(data.type)
                                .setFirstPagerTab(first)
                                .build();
                    } else {
                        // The native list gets the endpoint or, when that is empty, the link, and
                        // its type is always "native".
                        return new NativeFragment.Builder()
                                .setEndpoint(content)
                                .setType("native")
                                .setFirstPagerTab(first)
                                .build();
                    }
                case "page":
                    //if webpage url exists return that instead
                    String pageUrl = !data.endpoint_url.equals("") ? data.endpoint_url : SettingsUtils.getPageUrl() + data.id;
                    return new WebFragment.Builder()
                            .setId(id)
                            .setUrl(pageUrl)
                            .setType(data.type)
                            .setFirstPagerTab(first)
                            .build();
                case "post":
                    //if article url exists return it instead, otherwise carry on and use id instead
                    String articleUrl = !data.endpoint_url.equals("") ? data.endpoint_url : SettingsUtils.getFullArticleUrl() + "?post_id=" + data.id + "&fullcontent=true";
                    return new WebFragment.Builder()
                            .setId(id)
                            .setUrl(articleUrl)
                            .setType(data.type)
                            .setFirstPagerTab(first)
                            .build();
            }
        } else {
            return null;
        }
	}

	@Override
	public int getCount() {
		return mSize;
	}
	
	@Override
    public CharSequence getPageTitle(int position)
    {
        return mTabList.get(position).label;
    }
}

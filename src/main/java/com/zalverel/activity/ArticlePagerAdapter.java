package com.zalverel.activity;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.zalverel.fragment.ArticleFragment;
import com.zalverel.object.Post;
import com.zalverel.tools.DatabaseFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One ArticleFragment per post id. Fragments are kept by position from creation until the pager
 * destroys them, so getItem and getFragment return the instance the pager shows.
 */
public class ArticlePagerAdapter extends FragmentStatePagerAdapter {

    private final List<Integer> postIds;
    private final SparseArray<ArticleFragment> fragments = new SparseArray<>();

    public ArticlePagerAdapter(List<Integer> postIds, FragmentActivity activity) {
        super(activity.getSupportFragmentManager());
        this.postIds = postIds != null ? new ArrayList<>(postIds) : new ArrayList<Integer>();
    }

    public ArticlePagerAdapter(int articleId, FragmentActivity activity) {
        this(Collections.singletonList(articleId), activity);
    }

    /**
     * A new fragment starts loading its post at once, so the page fills without waiting for a
     * page change.
     */
    @Override
    public ArticleFragment getItem(int position) {
        ArticleFragment fragment = fragments.get(position);
        if (fragment == null) {
            fragment = getFragment(position);
            fragment.loadPost(postIds.get(position));
        }
        return fragment;
    }

    /**
     * The page's fragment, created without loading when the pager has not asked for it yet: the
     * caller, the activity on a page change, loads it, so the open counts once.
     */
    public ArticleFragment getFragment(int position) {
        ArticleFragment fragment = fragments.get(position);
        if (fragment == null) {
            fragment = ArticleFragment.newInstance(postIds.get(position));
            fragments.put(position, fragment);
        }
        return fragment;
    }

    /**
     * The post the fragment holds, else the stored copy; null past the end of the list.
     */
    public Post getPost(int position) {
        if (position >= postIds.size()) {
            return null;
        }
        ArticleFragment fragment = fragments.get(position);
        Post post = fragment != null ? fragment.getPost() : null;
        return post != null ? post : DatabaseFunctions.getPostFromDB(postIds.get(position));
    }

    public void removePost(int postId) {
        postIds.remove(Integer.valueOf(postId));
        fragments.clear();
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ArticleFragment fragment = (ArticleFragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Pages are rebuilt on every change, since removing a post shifts the ones after it.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return postIds.size();
    }
}

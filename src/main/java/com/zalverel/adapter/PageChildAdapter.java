/*
 * Shows each child Page as a row of the given layout, with the page's title in the view whose id
 * is page_child_title.
 */
package com.zalverel.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalverel.object.Page;
import com.vrfitness.android.R;

import java.util.List;

/**
 * Rows of a page's child pages, each showing the child's title in R.id.page_child_title.
 */
public class PageChildAdapter extends ArrayAdapter<Page> {

    public PageChildAdapter(Context context, int resource, List<Page> pages) {
        // The title view id lets ArrayAdapter inflate or reuse the row and find its TextView, so
        // the layout passed as resource must contain that id.
        super(context, resource, R.id.page_child_title, pages);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // ArrayAdapter first fills the title view with the Page's toString(). The next line
        // overwrites it with getTitle().
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(R.id.page_child_title)).setText(getItem(position).getTitle());
        return view;
    }
}

/*
 * Lays out every adapter row as a direct child, with no recycling. A data set observer rebuilds
 * all rows whenever the adapter reports a change, and each row gets a click handler that forwards
 * to the optional item listener.
 */
package com.zalverel.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A vertical LinearLayout showing every row of a ListAdapter, for short lists inside a scrolling
 * screen. Rows are rebuilt when the adapter's data changes.
 */
public class LinearListView extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, long id);
    }

    private ListAdapter adapter;
    private OnItemClickListener onItemClickListener;

    /**
     * A change and an invalidation are handled alike: every row is rebuilt.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillRows();
        }

        @Override
        public void onInvalidated() {
            fillRows();
        }
    };

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(ListAdapter listAdapter) {
        // The previous adapter is unregistered so its later changes no longer rebuild this view.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = listAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // Rows are built at once; a null adapter leaves the view empty.
        fillRows();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    private void fillRows() {
        // Each rebuild discards all old rows and asks the adapter for fresh views (null
        // convertView), so the cost grows with the item count.
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            final View row = adapter.getView(i, null, this);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so setOnItemClickListener may be called
                    // before or after setAdapter.
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(LinearListView.this, row, position, adapter.getItemId(position));
                    }
                }
            });
            addView(row);
        }
    }
}

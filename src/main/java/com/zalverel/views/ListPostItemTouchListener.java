/*
 * Passes every touch event the RecyclerView offers to a gesture detector. When the detector
 * reports a completed single tap over a row, that row's adapter position goes to the listener,
 * whose return value decides whether the RecyclerView consumes the event.
 */
package com.zalverel.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zalverel.listener.OnPostSelectedListener;

/**
 * Reports a single tap on a list row as onPostSelected with the row's adapter position. The tap
 * is consumed when the listener returns true.
 */
public class ListPostItemTouchListener implements RecyclerView.OnItemTouchListener {

    private final GestureDetector gestureDetector;
    private OnPostSelectedListener listener;

    public ListPostItemTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here makes onTouchEvent return true on the ACTION_UP that ends a
                // single tap; other events return false.
                return true;
            }
        });
    }

    public void setListener(OnPostSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        // The detector must see every event, from down to up, to recognise the tap, so it runs
        // before any check.
        boolean tapped = gestureDetector.onTouchEvent(e);
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (tapped && child != null && listener != null) {
            // The position can be RecyclerView.NO_POSITION (-1) if the row is leaving the adapter;
            // the listener receives it as is.
            return listener.onPostSelected(recyclerView.getChildAdapterPosition(child));
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}

package com.zalverel.listener;

public interface OnPostSelectedListener {
    /**
     * @param position adapter position in the list, ad rows included
     * @return true if the tap was handled
     */
    boolean onPostSelected(int position);
}

package com.zalverel.interfaces;

/**
 * Lets ad loaders stop retrying once the owning fragment is detached.
 */
public interface IsAddedInteface {
    boolean isFragmentAdded();
}

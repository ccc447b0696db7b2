package com.zalverel.tools;

/**
 * Blocks opening posts while a list is loading.
 */
public interface UiLocker {

    void lockUI();

    void unlockUI();
}

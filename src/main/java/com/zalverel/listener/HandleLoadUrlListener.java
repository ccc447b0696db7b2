package com.zalverel.listener;

/**
 * Told when an internal link starts and stops being resolved. OnHandleUrlEnd may arrive on a
 * worker thread.
 */
public interface HandleLoadUrlListener {
    void OnHandleUrlStart();

    void OnHandleUrlEnd();
}

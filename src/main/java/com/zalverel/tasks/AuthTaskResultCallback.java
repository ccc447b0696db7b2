/*
 * Receives the result of an authentication attempt: a token on success, or a message on failure.
 */
package com.zalverel.tasks;

public interface AuthTaskResultCallback {

    void onAuthSuccessful(String token);

    void onAuthFailed(String message);
}

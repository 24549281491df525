/*
 * Single-method listener; a failure arrives as -1 with the message "failed" or "already failed".
 */
package com.flyplay.a;

/**
 * Hears the result of SdkInitManager.init on the main thread: 0 on success.
 */
public interface InitSdkCallback {
    void onResult(int code, String message);
}

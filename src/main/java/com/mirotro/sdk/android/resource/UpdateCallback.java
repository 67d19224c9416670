/*
 * Receives an update check's outcome: needed (with version and size), not needed, or error.
 */
package com.mirotro.sdk.android.resource;

public interface UpdateCallback {
    void onUpdateNeeded(int version, long size);

    void onNoUpdateNeeded();

    void onError(String error);
}

/*
 * Receives download progress as a percent plus a message, then success or an error.
 */
package com.mirotro.sdk.android.resource;

public interface DownloadCallback {

    void onProgress(int percent, String message);

    void onSuccess();

    void onError(String error);
}

/*
 * Receives extraction progress as a percent, then success or an error text.
 */
package com.mirotro.sdk.android.resource;

public interface ExtractCallback {
    void onProgress(int percent);

    void onSuccess();

    void onError(String error);
}

/*
 * Callback that receives the payload text of pushed messages whose type is 2.
 */
package com.mirotro.sdk.android.MirotroPush;

public interface MirotroPushListener {
    void onPushedMessage(String message);
}

/*
 * Wraps a push provider: init it with a context and listener, request a token, get its name.
 */
package com.mirotro.sdk.android.thirdPush;

import android.content.Context;

public interface PushProxy {
    /**
     * Tokens are delivered to the listener given here, not returned by getPushToken.
     */
    void init(Context context,TokenListener listener);
    void getPushToken();
    String getName();

    interface TokenListener{
        void onTokenReceived(String pushToken);
    }
}

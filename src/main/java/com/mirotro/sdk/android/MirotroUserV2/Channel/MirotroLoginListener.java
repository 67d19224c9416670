/*
 * Callback contract through which a login channel reports the outcome of each operation, passing
 * its channel name, a result code and a message.
 */
package com.mirotro.sdk.android.MirotroUserV2.Channel;

public interface MirotroLoginListener {
    /**
     * These are the values for the code argument: 0 means success and 1 means failure.
     */
    int success = 0;
    int failure = 1;

    void initCallback(String channelName, int code, String message);
    void loginCallback(String channelName, int code, String message);
    void logoutCallback(String channelName, int code, String message);
    void refreshTokenCallback(String channelName, int code, String message);
    void switchChannelCallback(String channelName, int code, String message);
    void getUserInfoCallback(String channelName, int code, String message);
}

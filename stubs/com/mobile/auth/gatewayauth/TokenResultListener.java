// Stand-in for Aliyun's number sign-in listener (a sign-in service not on these machines).
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}

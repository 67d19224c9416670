// Stand-in for Aliyun's number sign-in pre-login listener (a sign-in service not on these machines).
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String ret);
}

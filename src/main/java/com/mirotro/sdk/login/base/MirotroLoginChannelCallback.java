/*
 * Callback contract a login channel uses to report init, login, logout, user-info and
 * unexpected-error outcomes, each as a code, message and extra string.
 */
package com.mirotro.sdk.login.base;

public interface MirotroLoginChannelCallback {

    void InitCallback(int result, String msg, String ext);

    void LoginCallback(int result, String msg, String ext);

    void LogoutCallback(int result, String msg, String ext);

    void GetUserInfoCallback(int result, String msg, String ext);

    void UnknownError(int result, String msg, String ext);

}

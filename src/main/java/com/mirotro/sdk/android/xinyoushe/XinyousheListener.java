/*
 * Receives a Response for each of three operations: init, login and show.
 */
package com.mirotro.sdk.android.xinyoushe;

public interface XinyousheListener {
    void ResponseInit(Response  response);

    void ResponseLogin(Response response);

    void ResponseShow(Response response);
}

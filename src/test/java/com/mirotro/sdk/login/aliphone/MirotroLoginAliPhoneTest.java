/*
 * Drives MirotroLoginAliPhone through init, login, user info and logout, with the test itself as
 * the channel callback that writes each call as a line such as "Init 0 msg" into calls.
 * PhoneNumberAuthHelper.setReplies fixes in advance what the auth helper answers; without it, init
 * with valid settings is expected to fail, so each test picks its replies before init. DartPlayer
 * is reset and a fresh channel made before each test, and results are checked only after idle.
 */
package com.mirotro.sdk.login.aliphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mirotro.sdk.android.DartPlayer;
import com.mirotro.sdk.login.base.MirotroLoginChannelCallback;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MirotroLoginAliPhoneTest implements MirotroLoginChannelCallback {
    /**
     * Settings with a non-empty AppKey; the empty-AppKey variant used in the tests is expected to
     * fail init.
     */
    private static final String CONFIG = "{\"AppKey\": \"ali-key\", \"ProtocolUrl\": \"\", \"PrivacyUrl\": \"\"}";
    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private MirotroLoginAliPhone channel;

    @Before
    public void setUp() {
        DartPlayer.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        channel = new MirotroLoginAliPhone();
    }

    /**
     * Newest callback line; asserts pass it as the message so that a failure shows what actually
     * arrived.
     */
    private String last() {
        return calls.get(calls.size() - 1);
    }

    private void init(String config) {
        channel.Init(activity, this, config);
        DartPlayer.idle();
    }

    @Test
    public void loginAfterTheEnvironmentCheckGivesTheAccessToken() throws Exception {
        PhoneNumberAuthHelper.setReplies("600024", "600000", "phone-token");
        init(CONFIG);
        assertTrue(last(), last().startsWith("Init 0 "));

        // Before login there is no user, so GetUserInfo reports -1.
        channel.GetUserInfo();
        assertTrue(last().startsWith("UserInfo -1 "));
        channel.Login(activity);
        DartPlayer.idle();
        assertTrue(last(), last().startsWith("Login 0 "));
        // the sign-in page's 600001 came first and was not reported
        assertEquals(1, calls.stream().filter(c -> c.startsWith("Login")).count());
        // The login line ends with ext, a JSON object whose "data" field is itself JSON text; it
        // is cut from the first brace and parsed twice to reach accessToken, which assumes msg
        // contains no brace.
        JSONObject data = new JSONObject(new JSONObject(last().substring(last().indexOf('{'))).getString("data"));
        assertEquals("phone-token", data.getString("accessToken"));

        channel.GetUserInfo();
        assertTrue(last().startsWith("UserInfo 0 "));
        assertTrue(last().contains("phone-token"));
        // After logout the next GetUserInfo reports -1 again, as before login.
        channel.Logout();
        assertTrue(last().startsWith("Logout 0 "));
        channel.GetUserInfo();
        assertTrue(last().startsWith("UserInfo -1 "));
    }

    @Test
    public void initFailsOnBadSettingsAndOnTheEnvironmentCheck() {
        // An empty AppKey and text that isn't JSON both fail init with -1.
        init("{\"AppKey\": \"\", \"ProtocolUrl\": \"\", \"PrivacyUrl\": \"\"}");
        assertTrue(last().startsWith("Init -1 "));
        init("not json");
        assertTrue(last().startsWith("Init -1 "));

        // no SIM here: the stand-in's check fails, and the failure names the code
        init(CONFIG);
        assertTrue(last(), last().startsWith("Init -1 "));
        assertTrue(last().contains("600007"));
    }

    @Test
    public void loginBeforeInitAndFailedLoginsReportErrors() {
        // Init is not idled here, so Login runs right after an init that failed; the newest line
        // is still the failed Init, so Login reported nothing.
        channel.Init(activity, this, "{\"AppKey\": \"\", \"ProtocolUrl\": \"\", \"PrivacyUrl\": \"\"}");
        channel.Login(activity);
        assertTrue(last().startsWith("Init -1 "));

        // With 600011 as the login reply, that code becomes both the result and the text after "错误
        // : ".
        PhoneNumberAuthHelper.setReplies("600024", "600011", "");
        init(CONFIG);
        channel.Login(activity);
        DartPlayer.idle();
        assertTrue(last(), last().startsWith("Login 600011 错误 : 600011"));
    }

    @Test
    public void initAndLoginWhileTheEnvironmentCheckRunsLeaveItsResultToInit() {
        // Two inits in a row with no replies set: the newest line must still be the failing check
        // with its code.
        channel.Init(activity, this, CONFIG);
        channel.Init(activity, this, CONFIG);
        DartPlayer.idle();
        assertTrue(last(), last().startsWith("Init -1 ") && last().contains("600007"));

        PhoneNumberAuthHelper.setReplies("600024", "600000", "phone-token");
        // A Login issued while init's check is pending must give no Login or Unknown callback; the
        // check's success arrives as Init 0.
        channel.Init(activity, this, CONFIG);
        channel.Login(activity);
        DartPlayer.idle();
        assertTrue(last(), last().startsWith("Init 0 "));
        assertTrue(calls.stream().noneMatch(c -> c.startsWith("Login") || c.startsWith("Unknown")));
    }

    /**
     * Each callback appends result and one of msg or ext; GetUserInfoCallback keeps ext because
     * the token appears there.
     */
    @Override
    public void InitCallback(int result, String msg, String ext) {
        calls.add("Init " + result + " " + msg);
    }

    @Override
    public void LoginCallback(int result, String msg, String ext) {
        calls.add("Login " + result + " " + msg + " " + ext);
    }

    @Override
    public void LogoutCallback(int result, String msg, String ext) {
        calls.add("Logout " + result + " " + msg);
    }

    @Override
    public void GetUserInfoCallback(int result, String msg, String ext) {
        calls.add("UserInfo " + result + " " + ext);
    }

    @Override
    public void UnknownError(int result, String msg, String ext) {
        calls.add("Unknown " + result + " " + msg);
    }
}

/*
 * Robolectric tests of the SDK's user flows against a scripted Dart side. DartPlayer records the
 * calls native code makes to Dart in asked and askedWith, returns replies set up with answer, and
 * delivers Dart-to-native calls through fromDart. Each test resets DartPlayer, starts a fresh game
 * activity and usually completes Init through SdkFixture, whose callbacks land as strings read
 * with last(). The checks cover both what reaches Dart (login view, channel and bind results, push
 * token) and what reaches the game (callbacks, current user, floating ball, started activities).
 */
package com.mirotro.sdk.android.MirotroUserV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.mirotro.sdk.android.DartPlayer;
import com.mirotro.sdk.android.MirotroPush.MirotroPush;
import com.mirotro.sdk.android.thirdPush.PushManager;
import com.mirotro.sdk.android.thirdPush.PushProxy;
import com.mirotro.sdk.pay.mirotro.MirotroPayActivity;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.talvidor.xylib.XYActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private XYActivity activity;

    @Before
    public void setUp() {
        // Reset runs before the activity is built, so the game start and everything after it run
        // against this test's Dart script only.
        DartPlayer.reset();
        activity = SdkFixture.startGame();
    }

    /**
     * Completes Init with the default profile and signs in u1 through the login page; the returned
     * fixture holds the callbacks for later checks.
     */
    private SdkFixture loggedIn() {
        SdkFixture game = SdkFixture.init(activity, SdkFixture.profile());
        game.login(activity, SdkFixture.user("u1"));
        return game;
    }

    /**
     * Dart-facing replies come back as JSON text, so the cast fails the test if a reply has any
     * other type.
     */
    private static JSONObject reply(Object answer) throws Exception {
        return new JSONObject((String) answer);
    }

    @Test
    public void loginThroughTheDartLoginPage() throws Exception {
        SdkFixture game = SdkFixture.init(activity, SdkFixture.profile());
        // The reply scripted for GetUserInfo supplies the uuid that is read back from UserManager
        // once login completes.
        DartPlayer.answer(DartPlayer.SDK, "user_nativeCallFlutterMethodGetUserInfo",
                "{\"uuid\": \"uuid-1\", \"uuidToken\": \"ut\", \"uid\": \"u1\", \"uidToken\": \"token-u1\"}");

        MirotroUserActivity page = game.login(activity, SdkFixture.user("u1"));

        // Login must ask Dart for the login view, and the user center page must finish once the
        // login succeeds.
        assertTrue(DartPlayer.asked.contains(DartPlayer.SDK + " user_nativeCallFlutterMethodDoLoginView"));
        assertTrue(page.isFinishing());
        // LoginCallback entries read "Login code msg", so stripping "Login 0 " leaves the JSON the
        // game got; game.last() as the assert message shows the actual entry on failure.
        assertTrue(game.last(), game.last().startsWith("Login 0 "));
        JSONObject user = new JSONObject(game.last().substring("Login 0 ".length()));
        assertEquals("u1", user.getJSONObject("data").getString("uid"));
        assertTrue(user.has("channelInfo"));
        assertEquals("uuid-1", UserManager.getInstance().getUserInfo().getUuid());
        // ball() is non-null only while the floating ball view exists, so a completed login must
        // have shown it.
        assertNotNull(SdkFixture.ball());

        // another account signs in from the user center: the game gets the new user
        DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeLoginSuccess", SdkFixture.user("u2"));
        // A later LoginSuccess from the user center produces a new "Login 0" callback, here
        // carrying uid u2 instead of u1.
        assertEquals("u2", new JSONObject(game.last().substring("Login 0 ".length())).getJSONObject("data").getString("uid"));
    }

    @Test
    public void loginBeforeInitOrRefusedByTheLoginPageFails() {
        SdkFixture early = new SdkFixture();
        // The callback is set without MirotroUser.Init ever running, so Login fails at once with
        // code -1 and the not-initialised message.
        UserManager.getInstance().init(activity, null, early);
        MirotroUser.Login();
        DartPlayer.idle();
        assertEquals("Login -1 {\"message\":\"SDK 未初始化或者初始化错误\"}", early.last());

        DartPlayer.reset();
        SdkFixture game = SdkFixture.init(SdkFixture.startGame(), SdkFixture.profile());
        // Here Init succeeds but the prepare step answers code 3; the game then gets code 1 with
        // Dart's plain message "busy", not JSON.
        DartPlayer.answer(DartPlayer.SDK, "user_nativeCallFlutterMethodPrepareLoginView", "{\"code\": 3, \"message\": \"busy\"}");
        MirotroUser.Login();
        DartPlayer.idle();
        assertEquals("Login 1 busy", game.last());
    }

    @Test
    public void guestLoginAnswersDartWithTheGamesResult() {
        SdkFixture game = SdkFixture.init(activity, SdkFixture.profile());
        // A one-element array lets the anonymous Result store the answer, since it cannot assign a
        // local variable.
        Object[] answer = {null};
        // Calling the MethodChannel directly keeps the test's own Result, so the answer can arrive
        // later than the call instead of being returned like fromDart's.
        io.flutter.plugin.common.MethodChannel.callFromDart(DartPlayer.SDK, "user_notificationNativeYoukeLogin", "",
                new io.flutter.plugin.common.MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer[0] = result;
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                    }

                    @Override
                    public void notImplemented() {
                    }
                });
        DartPlayer.idle();
        // A guest login only reaches the game's GuestLogin callback; Dart gets no result until the
        // game calls OnGuestLogin, whose argument becomes that result.
        assertEquals("GuestLogin", game.last());

        MirotroUser.OnGuestLogin("guest-ok");
        assertEquals("guest-ok", answer[0]);
    }

    @Test
    public void channelLoginSendsTheResultToDartAndSavesTheChannel() throws Exception {
        // The third scripted reply is the token expected inside the content sent to Dart.
        PhoneNumberAuthHelper.setReplies("600024", "600000", "phone-token");
        SdkFixture.init(activity, SdkFixture.profile());
        // Until a channel login succeeds, the current channel is CHANNEL_GOOGLE.
        assertEquals(MirotroUser.CHANNEL_GOOGLE, MirotroUser.GetCurrentLoginChannel());

        Object answer = DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeChannelLogin", "{\"channel\": \"LOGIN_ALI_PHONE\"}");
        // The direct reply only accepts the request with code 0; the login itself is reported
        // afterwards as a separate ChannelLoginResult call to Dart, hence the idle.
        assertEquals(0, reply(answer).getInt("code"));
        DartPlayer.idle();

        JSONObject result = new JSONObject((String) DartPlayer.askedWith.get(DartPlayer.SDK + " user_nativeCallFlutterMethodChannelLoginResult"));
        assertEquals("LOGIN_ALI_PHONE", result.getString("channel"));
        assertTrue(result.getString("content").contains("phone-token"));
        // A successful channel login also makes LOGIN_ALI_PHONE the current channel.
        assertEquals(MirotroUser.CHANNEL_ALI_PHONE, MirotroUser.GetCurrentLoginChannel());

        answer = DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeChannelLogin", "{\"channel\": \"LOGIN_WECHAT\"}");
        // LOGIN_WECHAT is not usable in this setup and is refused with code 1 and message
        // login_failed.
        assertEquals(1, reply(answer).getInt("code"));
        assertEquals("login_failed", reply(answer).getString("message"));
    }

    @Test
    public void logoutAsksDartAndDartsLogoutClearsTheUser() {
        SdkFixture game = loggedIn();
        // Logout from the game only asks Dart; the user is cleared and LogoutCallback fires only
        // when Dart sends its logout notification back.
        MirotroUser.Logout();
        DartPlayer.idle();
        assertTrue(DartPlayer.asked.contains(DartPlayer.SDK + " user_nativeCallFlutterMethodLogout"));

        DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeLogout", "");
        assertTrue(game.last().startsWith("Logout 0 "));
        assertNull(UserManager.getInstance().getCurrentUser());
        assertNull(UserManager.getInstance().getUserInfo());
        // Clearing the user also removes the floating ball view.
        assertNull(SdkFixture.ball());
    }

    @Test
    public void bindAccountNeedsALoginAndSendsTheBindResult() throws Exception {
        PhoneNumberAuthHelper.setReplies("600024", "600000", "bind-token");
        SdkFixture.init(activity, SdkFixture.profile());
        // With no user logged in, BindAccount must not reach Dart even though an answer for the
        // bind view is scripted.
        DartPlayer.answer(DartPlayer.SDK, "user_nativeCallFlutterMethodShowBindView", "");
        MirotroUser.BindAccount();
        DartPlayer.idle();
        assertFalse(DartPlayer.asked.contains(DartPlayer.SDK + " user_nativeCallFlutterMethodShowBindView"));

        SdkFixture.init(activity, SdkFixture.profile()).login(activity, SdkFixture.user("u1"));
        // Clearing asked leaves only the calls the bind flow makes for the checks that follow.
        DartPlayer.asked.clear();
        MirotroUser.BindAccount();
        DartPlayer.idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MirotroUserActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(MirotroUserActivity.class, intent).setup();
        DartPlayer.idle();
        // Binding opens the same user center page as login, but that page must not ask Dart for
        // the login view.
        assertFalse(DartPlayer.asked.contains(DartPlayer.SDK + " user_nativeCallFlutterMethodDoLoginView"));

        Object answer = DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeBindLogin", "{\"channel\": \"LOGIN_ALI_PHONE\"}");
        assertEquals(0, reply(answer).getInt("code"));
        DartPlayer.idle();
        // A bind login reports through BindLoginResult and never through ChannelLoginResult; the
        // log line for LOGIN_ALI_PHONE must also appear.
        JSONObject result = new JSONObject((String) DartPlayer.askedWith.get(DartPlayer.SDK + " user_nativeCallFlutterMethodBindLoginResult"));
        assertTrue(result.getString("content").contains("bind-token"));
        assertFalse(DartPlayer.asked.contains(DartPlayer.SDK + " user_nativeCallFlutterMethodChannelLoginResult"));
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("[mirotro]").stream()
                .anyMatch(log -> log.msg.equals("渠道退出登录回调 ： channel = LOGIN_ALI_PHONE")));

        answer = DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeBindLogin", "LOGIN_WECHAT");
        // A bare string instead of a JSON object is answered with code -1, unlike the code 1 an
        // unusable channel gets in channel login.
        assertEquals(-1, reply(answer).getInt("code"));
    }

    @Test
    public void userCenterNotificationsReachTheGameAndTheDevice() throws Exception {
        SdkFixture game = loggedIn();
        List<String> events = new ArrayList<>();
        // Both listeners append to one list, so the order of statistics and select-game events can
        // be checked by index.
        MirotroUser.SetStatisticsCallback((category, action, label) -> events.add(category + "/" + action + "/" + label));
        MirotroUser.SetSelectGameListener(() -> events.add("select game"));

        // A JSON url opens MirotroPayActivity with the address in its "url" extra; plain text
        // "help" starts nothing; OpenUrlWithOther takes the address as plain text and starts an
        // ACTION_VIEW intent.
        DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeOpenUrl", "{\"url\": \"https://game.example/help\"}");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(MirotroPayActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://game.example/help", web.getStringExtra("url"));
        DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeOpenUrl", "help");
        assertNull(shadowOf(activity).getNextStartedActivity());
        DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeOpenUrlWithOther", "https://game.example/out");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://game.example/out", browser.getDataString());

        DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeUpdateUserInfo",
                "{\"uuid\": \"uuid-2\", \"uuidToken\": \"ut2\", \"uid\": \"u1\", \"uidToken\": \"t2\"}");
        // UpdateUserInfo replaces the stored user info, so the uuid moves from uuid-1 to uuid-2.
        assertEquals("uuid-2", UserManager.getInstance().getUserInfo().getUuid());

        DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeStatistics",
                "{\"eventType\": \"click\", \"view\": \"login\", \"event\": \"guest\"}");
        // eventType, view and event map to category, action and label, giving "click/login/guest".
        assertEquals("click/login/guest", events.get(0));

        DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeLoginSelectGame", "");
        assertEquals("select game", events.get(1));

        // set answers "success" and get answers the stored value; after remove, get answers an
        // empty string rather than null.
        assertEquals("success", DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeDataStorage",
                "{\"method\": \"set\", \"key\": \"k\", \"value\": \"v\"}"));
        assertEquals("v", DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeDataStorage", "{\"method\": \"get\", \"key\": \"k\"}"));
        DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeDataStorage", "{\"method\": \"remove\", \"key\": \"k\"}");
        assertEquals("", DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeDataStorage", "{\"method\": \"get\", \"key\": \"k\"}"));

        DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeGameTimeOut", "time is up");
        // The notification text reaches GameTimeOut unchanged, with code 0.
        assertEquals("GameTimeOut 0 time is up", game.last());

        // A method name the SDK does not handle is answered with null.
        assertNull(DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeDance", ""));

        MirotroUserActivity page = Robolectric.buildActivity(MirotroUserActivity.class).setup().get();
        DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeClose", "");
        assertTrue(page.isFinishing());
    }

    @Test
    public void agreementUrlsComeFromTheProfileOnceItIsRead() {
        String defaultPrivacy = new MirotroUserProfile().getPrivacyUrl();
        // Before any Init the agreement getters return MirotroUserProfile's defaults; after Init
        // they return the URLs from the profile resource.
        assertEquals(defaultPrivacy, MirotroUser.GetPrivacyAgreement());
        assertEquals(new MirotroUserProfile().getProtocolUrl(), MirotroUser.GetUserAgreement());

        SdkFixture.init(activity, SdkFixture.profile());
        assertEquals("https://game.example/privacy.html", MirotroUser.GetPrivacyAgreement());
        assertEquals("https://game.example/agreement.html", MirotroUser.GetUserAgreement());

        DartPlayer.reset();
        // With CustomProtocol set to "off" in the profile data, the privacy URL falls back to the
        // default.
        SdkFixture.init(SdkFixture.startGame(), SdkFixture.profileWith("CustomProtocol", "off"));
        assertEquals(defaultPrivacy, MirotroUser.GetPrivacyAgreement());
        assertEquals("3.5.0", MirotroUser.GetVersion());
        // GetVersion and GetBuildVersion are expected to match, both "3.5.0".
        assertEquals(MirotroUser.GetBuildVersion(), MirotroUser.GetVersion());
    }

    @Test
    public void pushMessagesReachTheGameAndTheTokenIsUploadedAfterLogin() throws Exception {
        DartPlayer.reset();
        PushProxy.TokenListener[] tokens = {null};
        // The proxy is registered before startGame, so starting the game hands its TokenListener
        // to init and the test can feed a token itself.
        PushManager.getInstance().register(new PushProxy() {
            @Override
            public void init(Context context, TokenListener listener) {
                tokens[0] = listener;
            }

            @Override
            public void getPushToken() {
            }

            @Override
            public String getName() {
                return "google";
            }
        });
        activity = SdkFixture.startGame();
        DartPlayer.idle();
        // The token arrives before any login, yet the upload to Dart is expected only after login,
        // with channel 2 for this proxy.
        tokens[0].onTokenReceived("push-token");
        loggedIn();
        DartPlayer.idle();
        JSONObject upload = new JSONObject((String) DartPlayer.askedWith.get(DartPlayer.SDK + " push_nativeCallFlutterMethodUpdatePushToken"));
        assertEquals(2, upload.getInt("channel"));
        assertEquals("push-token", upload.getString("token"));

        List<String> messages = new ArrayList<>();
        MirotroPush.Init(messages::add);
        DartPlayer.fromDart(DartPlayer.SDK, "push_notificationNativeMessagePushed", "{\"type\": 2, \"payload\": \"gift\"}");
        DartPlayer.fromDart(DartPlayer.SDK, "push_notificationNativeMessagePushed", "{\"type\": 1, \"payload\": \"other\"}");
        DartPlayer.fromDart(DartPlayer.SDK, "push_notificationNativeMessagePushed", "not json");
        // Only type 2 messages reach the listener given to MirotroPush.Init; type 1 and text that
        // is not JSON are dropped without stopping later messages.
        assertEquals(List.of("gift"), messages);
    }
}

/*
 * Robolectric tests of MirotroUser.Init: which Dart entrypoint the SDK engine runs, what Init
 * sends to Dart, how per-channel results and failures reach the game's InitCallback, and that
 * lifecycle calls reach the login channels. Each test resets DartPlayer and starts a fresh game
 * activity; SdkFixture.init scripts Dart's Init answer and runs Init, while some tests call
 * MirotroUser.Init directly to control the answer or its timing.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirotro.sdk.android.DartPlayer;
import com.mirotro.sdk.android.FlutterManager;
import com.mirotro.sdk.android.MirotroLogic;
import com.mirotro.sdk.login.aliphone.MirotroLoginAliPhone;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.talvidor.xylib.XYActivity;

import io.flutter.embedding.engine.FlutterEngineCache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MirotroUserInitTest {
    private XYActivity activity;

    @Before
    public void setUp() {
        DartPlayer.reset();
        activity = SdkFixture.startGame();
    }

    /**
     * Valid only once Init has created and cached the SDK engine; before that the cache returns
     * null and this throws.
     */
    private static String entrypoint() {
        return FlutterEngineCache.getInstance().get(FlutterManager.getInstance().getSdkEngineName())
                .getDartExecutor().getEntrypoint().dartEntrypointFunctionName;
    }

    @Test
    public void initStartsTheSdkEngineAndReportsEachLoginChannel() throws Exception {
        PhoneNumberAuthHelper.setReplies("600024", "600007", "");
        // Replaces LoginGoogle in the profile data with an enabled entry so that channel appears
        // in the Init result.
        String profile = SdkFixture.profileWith("LoginGoogle", new JSONObject("{\"status\": true, \"clientId\": \"g\"}"));

        SdkFixture game = SdkFixture.init(activity, profile);

        assertEquals("runMirotroSDK", entrypoint());
        // The Init payload must carry the configured app id, the logic's base URL, the channel and
        // device info with the package name.
        JSONObject sent = new JSONObject((String) DartPlayer.askedWith.get(DartPlayer.SDK + " user_nativeCallFlutterMethodInit"));
        assertEquals("game-1001", sent.getString("mirotroAppId"));
        assertEquals(MirotroLogic.getInstance().GetBaseUrl(), sent.getString("baseUrl"));
        assertEquals("official", sent.getString("channel"));
        JSONObject info = sent.getJSONObject("info");
        assertEquals(activity.getPackageName(), info.getString("packageName"));
        String uuid = info.getString("deviceIdMirotro");
        // The device id must not be empty; it is kept to compare with the next run.
        assertFalse(uuid.isEmpty());

        assertTrue(game.last(), game.last().startsWith("Init 0 "));
        JSONObject channels = new JSONObject(game.last().substring("Init 0 ".length())).getJSONObject("data");
        // Per-channel results: LOGIN_ALI_PHONE has status 0 with its success message, LOGIN_GOOGLE
        // status 2 with the not-added message.
        assertEquals(0, channels.getJSONObject("LOGIN_ALI_PHONE").getInt("status"));
        assertEquals(2, channels.getJSONObject("LOGIN_GOOGLE").getInt("status"));
        assertEquals("心悦 login init LOGIN_GOOGLE 未添加！", channels.getJSONObject("LOGIN_GOOGLE").getString("message"));
        assertEquals("心悦 Ali Phone SDK 初始化成功！", channels.getJSONObject("LOGIN_ALI_PHONE").getString("message"));
        assertTrue(DartPlayer.asked.contains(DartPlayer.SDK + " user_nativeCallFlutterMethodChannelInit"));
        // ChannelInit is sent to Dart with LOGIN_ALI_PHONE, the channel that initialised.
        assertEquals("LOGIN_ALI_PHONE", DartPlayer.askedWith.get(DartPlayer.SDK + " user_nativeCallFlutterMethodChannelInit"));

        // Init again once it has succeeded, and the device UUID on the next run
        MirotroUser.Init(activity, SdkFixture.config(), game);
        // Init after a success reports code 0 again without any idle, so no new Dart round trip is
        // awaited.
        assertTrue(game.last().startsWith("Init 0 "));
        DartPlayer.reset();
        // After a reset and a new activity the same device id is sent, so it must persist beyond
        // both.
        SdkFixture.init(SdkFixture.startGame(), profile);
        JSONObject again = new JSONObject((String) DartPlayer.askedWith.get(DartPlayer.SDK + " user_nativeCallFlutterMethodInit"));
        assertEquals(uuid, again.getJSONObject("info").getString("deviceIdMirotro"));
    }

    @Test
    public void initChecksItsArguments() {
        SdkFixture game = new SdkFixture();
        // A null activity fails with code -1, and so does an empty MirotroAppId.
        MirotroUser.Init(null, SdkFixture.config(), game);
        assertTrue(game.last().startsWith("Init -1 "));

        MirotroUserConfig noAppId = SdkFixture.config();
        noAppId.MirotroAppId = "";
        MirotroUser.Init(activity, noAppId, game);
        assertTrue(game.last().startsWith("Init -1 "));

        // Dart has not answered yet: a second Init is told it is running
        MirotroUser.Init(activity, SdkFixture.config(), game);
        MirotroUser.Init(activity, SdkFixture.config(), game);
        // The first of these two Init calls is still waiting for Dart, so the second gets code 1.
        assertTrue(game.last().startsWith("Init 1 "));
    }

    @Test
    public void initWithoutLoginChannelsSucceeds() {
        // A profile whose data holds no channels still counts as a successful Init.
        String profile = "{\"code\": 0, \"msg\": \"ok\", \"data\": {}}";
        SdkFixture game = SdkFixture.init(activity, profile);
        assertTrue(game.last(), game.last().startsWith("Init 0 "));
    }

    @Test
    public void initReportsServerAndAnswerErrors() throws Exception {
        SdkFixture game = SdkFixture.init(activity, "{\"code\": 1003, \"msg\": \"app not found\"}");
        // A non-zero server code gives Init code 7 with serverCode and msg in the JSON; text that
        // is not JSON gives code 6.
        JSONObject error = new JSONObject(game.last().substring("Init 7 ".length()));
        assertTrue(game.last().startsWith("Init 7 "));
        assertEquals(1003, error.getInt("serverCode"));
        assertEquals("app not found", error.getString("message"));

        DartPlayer.reset();
        game = SdkFixture.init(SdkFixture.startGame(), "not json");
        assertTrue(game.last().startsWith("Init 6 "));

        DartPlayer.reset();
        game = new SdkFixture();
        DartPlayer.answer(DartPlayer.SDK, "user_nativeCallFlutterMethodInit",
                (call, result) -> result.error("500", "server down", null));
        MirotroUser.Init(SdkFixture.startGame(), SdkFixture.config(), game);
        DartPlayer.idle();
        assertTrue(game.last().startsWith("Init 6 "));
    }

    @Test
    public void overseasEnvironmentsRunTheirOwnEntrypoints() {
        MirotroUserConfig config = SdkFixture.config();
        // The env value picks the entrypoint: os runs runMirotroSDKOS, and osBeta with the channel
        // set as shown runs runMirotroSDKOSHuawei.
        config.env = MirotroUserConfig.os;
        MirotroUser.Init(activity, config, new SdkFixture());
        DartPlayer.idle();
        assertEquals("runMirotroSDKOS", entrypoint());

        DartPlayer.reset();
        config = SdkFixture.config();
        config.env = MirotroUserConfig.osBeta;
        config.channel = "huawei";
        MirotroUser.Init(SdkFixture.startGame(), config, new SdkFixture());
        DartPlayer.idle();
        assertEquals("runMirotroSDKOSHuawei", entrypoint());
    }

    @Test
    public void lifecycleCallsReachTheChannelsAndOnStartSetsTheContext() {
        SdkFixture.init(activity, SdkFixture.profile());
        XYActivity second = Robolectric.buildActivity(XYActivity.class).setup().get();
        // Building and starting a second activity makes it the logic's context, which the
        // lifecycle calls below use.
        assertEquals(second, MirotroLogic.getInstance().getContext());

        MirotroUser.onPause(second);
        MirotroUser.onResume(second);
        MirotroUser.onStop(second);
        MirotroUser.onRestart(second);
        MirotroUser.onNewIntent(second.getIntent());
        MirotroUser.onActivityResult(second, 1, 0, null);
        MirotroUser.onDestroy(second);
        // the Ali phone channel has no lifecycle methods of its own: the factory reports each call
        long reported = org.robolectric.shadows.ShadowLog.getLogsForTag("[mirotro]").stream()
                .filter(log -> log.msg.contains("渠道刷新 token 回调 ： channel = LOGIN_ALI_PHONE")).count();
        // The check is a lower bound: nine or more matching log lines pass.
        assertTrue("reported " + reported, reported >= 9);
    }
}

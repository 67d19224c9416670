/*
 * Exercises XinyousheManager from the game's side: each test drives the manager's calls, has
 * DartPlayer answer for the Dart engine, and checks both what reached Dart and what the manager
 * reports back. The test class is itself the listener, so every ResponseInit, ResponseLogin and
 * ResponseShow appends a short line such as "Login 5 expired" to responses, and the assertions
 * read that list in order. setUp resets DartPlayer and registers the listener before each test,
 * because the manager comes from getInstance and is shared by all tests. The last test reaches the
 * manager through SdkFixture and a tap on the floating ball instead of calling it directly.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mirotro.sdk.android.DartPlayer;
import com.mirotro.sdk.android.FlutterManager;
import com.mirotro.sdk.android.MirotroLogic;
import com.mirotro.sdk.android.floatingball.FloatingBall;
import com.mirotro.sdk.android.xinyoushe.Response;
import com.mirotro.sdk.android.xinyoushe.XinyousheActivity;
import com.mirotro.sdk.android.xinyoushe.XinyousheConfig;
import com.mirotro.sdk.android.xinyoushe.XinyousheListener;
import com.mirotro.sdk.android.xinyoushe.XinyousheLoginInfo;
import com.mirotro.sdk.android.xinyoushe.XinyousheManager;
import com.mirotro.sdk.pay.mirotro.MirotroPayActivity;
import com.talvidor.xylib.XYActivity;

import io.flutter.embedding.engine.FlutterEngineCache;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XinyousheTest implements XinyousheListener {
    /**
     * Listener replies in arrival order; loginAnswer returns the newest entry, so a login that
     * added no reply would make it read an older line.
     */
    private final List<String> responses = new ArrayList<>();
    private Activity activity;
    /**
     * Obtained once per test object; setUp registers this object as its listener again before each
     * test.
     */
    private final XinyousheManager xinyoushe = XinyousheManager.getInstance();

    @Before
    public void setUp() {
        // Reset before anything else so that the recordings checked later (asked, askedWith) start
        // from this test's calls.
        DartPlayer.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        xinyoushe.SetListener(this);
    }

    /**
     * Only MirotroAppId is set; initStartsTheEngineAndSendsTheConfig checks that it reaches Dart
     * as the "appId" field of the init call.
     */
    private void init() {
        XinyousheConfig config = new XinyousheConfig();
        config.MirotroAppId = "game-1001";
        xinyoushe.XinyousheInit(activity, config);
        DartPlayer.idle();
    }

    private static XinyousheLoginInfo info() {
        XinyousheLoginInfo info = new XinyousheLoginInfo();
        info.uid = "u1";
        info.uuid = "uuid-1";
        return info;
    }

    /**
     * Registers dart as the reply to the Xinyoushe "login" call, logs in with info() and returns
     * the newest listener line; the tests read the reply only after idle, e.g.
     * result.success(null) is expected to give "Login 0 success".
     */
    private String loginAnswer(io.flutter.plugin.common.MethodChannel.MethodCallHandler dart) {
        DartPlayer.answer(DartPlayer.XINYOUSHE, "login", dart);
        xinyoushe.XinyousheLogin(info());
        DartPlayer.idle();
        return responses.get(responses.size() - 1);
    }

    @Test
    public void initStartsTheEngineAndSendsTheConfig() throws Exception {
        // Calls made before init must be dropped: after idle nothing was asked of Dart and the
        // listener got no reply.
        xinyoushe.XinyousheLogin(info());
        xinyoushe.setChannelToken("t");
        xinyoushe.XinyousheShow();
        DartPlayer.idle();
        assertTrue(DartPlayer.asked.isEmpty());
        assertTrue(responses.isEmpty());

        init();

        // The engine cached under the manager's Xinyoushe engine name must run the runXinyoushe
        // entry point.
        assertEquals("runXinyoushe", FlutterEngineCache.getInstance().get(FlutterManager.getInstance().getXinyousheEngineName())
                .getDartExecutor().getEntrypoint().dartEntrypointFunctionName);
        JSONObject config = new JSONObject((String) DartPlayer.askedWith.get(DartPlayer.XINYOUSHE + " init"));
        assertEquals("game-1001", config.getString("appId"));
        // Init reports code 0 as the first listener line, since responses was still empty before
        // init.
        assertEquals("Init 0", responses.get(0));
    }

    @Test
    public void loginSendsTheLoginInfoAndReadsDartsAnswer() throws Exception {
        init();
        // A null success reply counts as code 0 with message "success"; the next lines cover a
        // JSON reply, text that is not JSON, a Dart error and a missing handler.
        assertEquals("Login 0 success", loginAnswer((call, result) -> result.success(null)));
        assertEquals("u1", new JSONObject((String) DartPlayer.askedWith.get(DartPlayer.XINYOUSHE + " login")).getString("uid"));
        // A JSON reply's code and message are passed through: code 5 and "expired" give "Login 5
        // expired".
        assertEquals("Login 5 expired", loginAnswer((call, result) -> result.success("{\"code\": 5, \"message\": \"expired\"}")));
        // Unparseable text, a Dart error and a missing handler all map to code 1, each with its
        // own message.
        assertTrue(loginAnswer((call, result) -> result.success("oops")).startsWith("Login 1 JSON解析失败: "));
        assertEquals("Login 1 未知错误！", loginAnswer((call, result) -> result.error("1", "bad", null)));
        assertEquals("Login 1 登录方法不存在", loginAnswer((call, result) -> result.notImplemented()));
    }

    @Test
    public void showRefreshesTheLoginAndStartsTheXinyoushePage() {
        init();
        xinyoushe.XinyousheLogin(info());
        xinyoushe.XinyousheShow();
        DartPlayer.idle();

        // Show first resends the login to Dart as refreshLogin, whose payload carries the uuid
        // from info().
        assertTrue(((String) DartPlayer.askedWith.get(DartPlayer.XINYOUSHE + " refreshLogin")).contains("uuid-1"));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(XinyousheActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(responses.contains("Show 0"));

        // With the logic's context cleared, Show must not call ResponseShow, so the count of Show
        // lines stays at 1.
        MirotroLogic.getInstance().setContext(null);
        xinyoushe.XinyousheShow();
        DartPlayer.idle();
        assertEquals(1, responses.stream().filter(r -> r.startsWith("Show")).count());
    }

    @Test
    public void dartsCallsOpenPagesAndShowTheRedDot() {
        init();
        // Built first so that the later "close" from Dart has an open page to finish;
        // "openBrowser" is also started from this page rather than from activity.
        XinyousheActivity page = Robolectric.buildActivity(XinyousheActivity.class).setup().get();
        // The ball must be shown so that messageUpdated has a red-dot view, child 1 of the ball,
        // to make visible.
        FloatingBall.getInstance().Init(activity);
        FloatingBall.getInstance().show();

        // openWeb opens the URL inside MirotroPayActivity with it in the "url" extra, while
        // openBrowser hands it to an ACTION_VIEW intent.
        DartPlayer.fromDart(DartPlayer.XINYOUSHE, "openWeb", "https://game.example/news");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(MirotroPayActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://game.example/news", web.getStringExtra("url"));

        DartPlayer.fromDart(DartPlayer.XINYOUSHE, "openBrowser", "https://game.example/out");
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        DartPlayer.fromDart(DartPlayer.XINYOUSHE, "messageUpdated", "4");
        View dot = ((ViewGroup) SdkFixture.ball()).getChildAt(1);
        assertEquals(View.VISIBLE, dot.getVisibility());

        // An unknown method answers null and leaves the page open; close answers an empty string
        // and finishes it.
        assertNull(DartPlayer.fromDart(DartPlayer.XINYOUSHE, "dance", ""));
        assertFalse(page.isFinishing());
        assertEquals("", DartPlayer.fromDart(DartPlayer.XINYOUSHE, "close", ""));
        assertTrue(page.isFinishing());
    }

    @Test
    public void aTapOnTheBallAfterLoginShowsXinyousheWithTheUserAndLogoutLogsOut() throws Exception {
        DartPlayer.reset();
        XYActivity game = SdkFixture.startGame();
        // Logs in through the regular SDK path with a profile built from "Bubble" and "none", so
        // the manager gets the user without XinyousheLogin being called here.
        SdkFixture.init(game, SdkFixture.profileWith("Bubble", "none")).login(game, SdkFixture.user("u1"));
        MirotroUser.SetChannelToken("game-token");
        View ball = SdkFixture.ball();

        // A down and an up at the same point (70, 300) with no time between them form a tap on the
        // ball; idleFor then advances the main looper by 300 ms so that delayed work started by
        // the tap can run before the checks.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 70, 300, 0);
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 70, 300, 0);
        ball.dispatchTouchEvent(down);
        ball.dispatchTouchEvent(up);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // The tap must pass the logged-in user's uid and the channel token set above on to Dart.
        assertEquals("u1", new JSONObject((String) DartPlayer.askedWith.get(DartPlayer.XINYOUSHE + " login")).getString("uid"));
        assertEquals("game-token", DartPlayer.askedWith.get(DartPlayer.XINYOUSHE + " setChannelToken"));
        Intent intent = shadowOf(game).getNextStartedActivity();
        // The started intent is turned into a live page so that logout can be seen finishing it.
        XinyousheActivity page = Robolectric.buildActivity(XinyousheActivity.class, intent).setup().get();

        // A token change while the page exists is forwarded again and replaces the recorded
        // setChannelToken value.
        MirotroUser.SetChannelToken("new-token");
        DartPlayer.idle();
        assertEquals("new-token", DartPlayer.askedWith.get(DartPlayer.XINYOUSHE + " setChannelToken"));

        // A logout from the Xinyoushe side must close the page and call the SDK engine's user
        // logout method.
        DartPlayer.fromDart(DartPlayer.XINYOUSHE, "logout", "");
        assertTrue(page.isFinishing());
        assertTrue(DartPlayer.asked.contains(DartPlayer.SDK + " user_nativeCallFlutterMethodLogout"));
    }

    /**
     * Listener callbacks only record: Init and Show keep just the code, Login also the message,
     * which the login asserts compare.
     */
    @Override
    public void ResponseInit(Response response) {
        responses.add("Init " + response.code);
    }

    @Override
    public void ResponseLogin(Response response) {
        responses.add("Login " + response.code + " " + response.message);
    }

    @Override
    public void ResponseShow(Response response) {
        responses.add("Show " + response.code);
    }
}

/*
 * Test double for the game: it implements MirotroUserCallback by appending one "Name code msg"
 * string per callback, and offers static helpers that read the profile, build the config, start
 * the activity, complete Init and log in against the scripted Dart side. The usual order is
 * startGame, then init, then login on the returned fixture, with last() read after each step.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.mirotro.sdk.android.DartPlayer;
import com.mirotro.sdk.android.floatingball.FloatingBall;
import com.talvidor.xylib.XYActivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/**
 * A game's side of the SDK for the tests: its activity, its callbacks and a finished Init.
 */
public class SdkFixture implements MirotroUserCallback {
    /**
     * Each callback appends one entry, oldest first; last() reads the newest.
     */
    public final List<String> calls = new ArrayList<>();

    public static String profile() {
        // Reads profile.json from the test classpath root; a missing resource gives a null stream
        // and fails with NullPointerException, not AssertionError.
        try (InputStream in = SdkFixture.class.getResourceAsStream("/profile.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The profile with one part of its data replaced. */
    public static String profileWith(String key, Object value) {
        try {
            JSONObject json = new JSONObject(profile());
            // Only the key under "data" changes; a profile without a data object throws, and that
            // becomes an AssertionError.
            json.getJSONObject("data").put(key, value);
            return json.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static MirotroUserConfig config() {
        // The appId "game-1001" is what Init later sends to Dart as mirotroAppId.
        MirotroUserConfig config = new MirotroUserConfig("{\"appId\": \"game-1001\", \"env\": 2, \"showLog\": true}");
        config.setCheckHotUpdate(false);
        return config;
    }

    /** The game's activity, started as Unity would (its privacy dialog left aside). */
    public static XYActivity startGame() {
        XYActivity activity = Robolectric.buildActivity(XYActivity.class).setup().get();
        // Takes the activity the game starts during setup off the queue, so later
        // getNextStartedActivity calls see only what the SDK starts.
        Shadows.shadowOf(activity).getNextStartedActivity();
        return activity;
    }

    /** Init answered by Dart with this profile; returns the fixture that got the callbacks. */
    public static SdkFixture init(Activity activity, String profile) {
        SdkFixture game = new SdkFixture();
        // The answer is scripted before Init so Dart can reply, and idle lets that reply reach
        // InitCallback before returning.
        DartPlayer.answer(DartPlayer.SDK, "user_nativeCallFlutterMethodInit", profile);
        MirotroUser.Init(activity, config(), game);
        DartPlayer.idle();
        return game;
    }

    /** Logs in through the Dart login page; returns the user center activity it opened. */
    public MirotroUserActivity login(Activity activity, String userJson) {
        // Both login steps are scripted before Login; the user center page is then built so it can
        // ask for the login view, and LoginSuccess delivers userJson.
        DartPlayer.answer(DartPlayer.SDK, "user_nativeCallFlutterMethodPrepareLoginView", "{\"code\": 0, \"message\": \"ok\"}");
        DartPlayer.answer(DartPlayer.SDK, "user_nativeCallFlutterMethodDoLoginView", "");
        MirotroUser.Login();
        DartPlayer.idle();
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MirotroUserActivity.class.getName(), intent.getComponent().getClassName());
        MirotroUserActivity page = Robolectric.buildActivity(MirotroUserActivity.class, intent).setup().get();
        DartPlayer.idle();
        DartPlayer.fromDart(DartPlayer.SDK, "user_notificationNativeLoginSuccess", userJson);
        return page;
    }

    public static String user(String uid) {
        // For example user("u1") gives token "token-u1" and uid "u1" with code 0.
        return "{\"code\": 0, \"msg\": \"ok\", \"data\": {\"token\": \"token-" + uid + "\", \"uid\": \"" + uid
                + "\", \"phone\": \"13800000000\", \"areaCode\": \"86\"}}";
    }

    /** The floating ball's view while it is shown, else null. */
    public static View ball() {
        // Reads the ball's private view field by reflection.
        return ReflectionHelpers.getField(FloatingBall.getInstance(), "mBallView");
    }

    public String last() {
        // An empty string stands for no callback yet, so startsWith checks fail rather than throw.
        return calls.isEmpty() ? "" : calls.get(calls.size() - 1);
    }

    @Override
    public void GuestLogin() {
        calls.add("GuestLogin");
    }

    @Override
    public void LogoutCallback(int code, String msg) {
        calls.add("Logout " + code + " " + msg);
    }

    @Override
    public void LoginCallback(int code, String msg) {
        calls.add("Login " + code + " " + msg);
    }

    @Override
    public void InitCallback(int code, String msg) {
        calls.add("Init " + code + " " + msg);
    }

    @Override
    public void GameTimeOut(int code, String msg) {
        calls.add("GameTimeOut " + code + " " + msg);
    }
}

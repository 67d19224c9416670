/*
 * Lets tests play the Dart side of three method channels and reset the SDK's singletons between
 * tests. reset installs one handler per channel that records each call's "channel method" key in
 * asked and its arguments in askedWith. The handler then replies through the handler registered
 * with answer, or with notImplemented. fromDart calls a native handler as Dart would, drains the
 * main looper and returns the captured reply. All of this state is static and shared, so tests
 * call reset first.
 */
package com.mirotro.sdk.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Dart programs of the SDK's three Flutter engines for the tests and the start
 * example, and gives the SDK's singletons a fresh start.
 */
public final class DartPlayer {
    public static final String SDK = "com.mirotro.sdk.channel";
    public static final String PAY = "com.mirotro.sdk.channel.payment";
    public static final String XINYOUSHE = "com.xinyoushe.sdk.channel";

    /** What native code asked Dart, as "channel method" and the arguments. */
    public static final List<String> asked = new ArrayList<>();
    /**
     * Latest arguments per key; a repeated call overwrites the earlier entry, while asked keeps
     * every call in order.
     */
    public static final Map<String, Object> askedWith = new HashMap<>();

    /**
     * A later answer for the same key replaces the earlier one.
     */
    private static final Map<String, MethodChannel.MethodCallHandler> answers = new HashMap<>();

    private DartPlayer() {
    }

    /** Dart answers this method on this channel with success(reply). */
    public static void answer(String channel, String method, Object reply) {
        // The same reply object is sent to every matching call.
        answer(channel, method, (call, result) -> result.success(reply));
    }

    public static void answer(String channel, String method, MethodChannel.MethodCallHandler handler) {
        answers.put(channel + " " + method, handler);
    }

    /** Calls the SDK's native handler as Dart would and gives back what it answered. */
    public static Object fromDart(String channel, String method, Object arguments) {
        // A one-element array, so the anonymous Result can write the reply; it stays null if
        // nothing answers before idle returns.
        Object[] reply = {null};
        MethodChannel.callFromDart(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Errors and notImplemented become strings, so a test can compare any outcome with
                // one equals.
                reply[0] = "error " + errorCode;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        // Runs queued main-thread tasks, so a handler that replies through the main looper has
        // answered before the reply is read.
        idle();
        return reply[0];
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fresh singletons and Dart programs that answer nothing yet. */
    public static void reset() {
        asked.clear();
        askedWith.clear();
        answers.clear();
        // Each lambda captures its own channel name, which prefixes the recorded keys.
        for (String channel : new String[]{SDK, PAY, XINYOUSHE}) {
            MethodChannel.setDartHandler(channel, (MethodCall call, MethodChannel.Result result) -> {
                asked.add(channel + " " + call.method);
                askedWith.put(channel + " " + call.method, call.arguments);
                MethodChannel.MethodCallHandler handler = answers.get(channel + " " + call.method);
                if (handler == null) {
                    result.notImplemented();
                } else {
                    handler.onMethodCall(call, result);
                }
            });
        }
        // These singletons are refreshed in place through getInstance, so the object other code
        // already holds stays the same.
        for (String name : new String[]{
                "com.mirotro.sdk.android.MirotroLogic",
                "com.mirotro.sdk.android.FlutterManager",
                "com.mirotro.sdk.android.MirotroUserV2.UserManager",
                "com.mirotro.sdk.android.floatingball.FloatingBall",
                "com.mirotro.sdk.android.xinyoushe.XinyousheManager",
                "com.mirotro.sdk.pay.mirotro.PayManager",
                "com.mirotro.sdk.android.resource.ResourceManager"}) {
            refresh(name);
        }
        // These static fields are set back to null or to default values instead.
        setStatic("com.mirotro.sdk.android.MirotroPayV2.MirotroPayLogic", "mInstance", null);
        setStatic("com.mirotro.sdk.android.MirotroPayV2.MirotroPaySQLTools", "mSQLTools", null);
        setStatic("com.mirotro.sdk.android.MirotroUserV2.MirotroUserTools", "mSharedPreferences", null);
        setStatic("com.mirotro.sdk.android.MirotroPush.MirotroPushLogic", "mListener", null);
        setStatic("com.mirotro.sdk.android.thirdPush.PushManager", "instance", null);
        setStatic("com.mirotro.sdk.android.floatingball.FloatingBallConfig", "defaultInstance", null);
        setStatic("com.dordelor.android.view.privacy.PrivacyPolicyManager", "instance", null);
        setStatic("com.mirotro.bxbw.BXBWHelper", "instance", null);
        setStatic("com.mirotro.bxbw.BXBWFileDown", "instance", null);
        setStatic("io.flutter.FlutterInjector", "instance", null);
        setStatic("com.alranex.notch.ReceiveUnityMsg", "isNotchScreen", false);
        setStatic("com.alranex.notch.ReceiveUnityMsg", "notchHeight", 0);
        com.mobile.auth.gatewayauth.PhoneNumberAuthHelper.setReplies("600007", "600007", "");
        // Logging is off by default; tests that check output turn it on.
        MirotroLog.showLog = false;
    }

    private static void setStatic(String className, String field, Object value) {
        try {
            ReflectionHelpers.setStaticField(Class.forName(className), field, value);
        } catch (ClassNotFoundException e) {
            // A class that cannot be found fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }

    // copies the fields of a new instance into the singleton; final ones (listeners bound to it) stay
    private static void refresh(String className) {
        try {
            Class<?> type = Class.forName(className);
            Object singleton = type.getMethod("getInstance").invoke(null);
            // Needs a no-argument constructor, private ones included, hence setAccessible.
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object fresh = constructor.newInstance();
            // Walks up the superclass chain so inherited instance fields are reset too.
            for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Skipping final fields keeps values such as FloatingBall's Handler and its
                    // auto-hide Runnable, which is bound to the singleton itself.
                    if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                        continue;
                    }
                    field.setAccessible(true);
                    field.set(singleton, field.get(fresh));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

/*
 * Routes Flutter method-channel calls named push_<method> to native handling and keeps the
 * listener from Init in a static field. For notificationNativeMessagePushed,
 * HandleFlutterNotification passes the string argument to onReceiveMessage. That method parses it
 * into a MirotroPushMessage and forwards the payload only when the type is 2 and a listener is
 * set.
 */
package com.mirotro.sdk.android.MirotroPush;

import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MirotroPushLogic {
    public static final String TAG = "[mirotroPush]";
    /**
     * Static and shared by every channel call, so the most recent Init call decides who receives
     * messages.
     */
    private static MirotroPushListener mListener;

    public static void HandleFlutterNotification(MethodCall call, MethodChannel.Result result) {
        // For "push_notificationNativeMessagePushed" the parts are "push" and
        // "notificationNativeMessagePushed"; any segments after a second underscore are ignored.
        String[] parts = call.method.split("_");
        if (parts.length < 2 || !parts[0].equals("push")) {
            return;
        }
        String method = parts[1];
        // The cast throws ClassCastException if the channel sends anything other than a String or
        // null.
        String argument = (String) call.arguments;

        if (method.equals("notificationNativeMessagePushed")) {
            onReceiveMessage(argument);
        } else {
            Log.e(TAG, "InitFlutterChannel: method " + method + " not found!");
        }
    }


    /**
     * 初始化
     */
    protected static void Init(MirotroPushListener listener, MirotroPushConfig config) {
        // Replaces any earlier listener; passing null stops delivery.
        mListener = listener;

    }

    private static void onReceiveMessage(String argument) {
        MirotroPushMessage message = new MirotroPushMessage(argument);
        // Messages that fail to parse come back with type 0 and are dropped here, as is every
        // message that arrives before a listener is set.
        if (message.type == 2 && mListener != null) {
            mListener.onPushedMessage(message.payloadString);
        }
    }
}

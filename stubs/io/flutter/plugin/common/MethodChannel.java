// Stand-in for Flutter's MethodChannel (the Flutter engine is not on these machines).
// The Dart program is not here either: whoever plays it (a test, the start example) registers
// the Dart side of a channel with setDartHandler, and calls the native side as Dart would with
// callFromDart. invokeMethod answers on the main thread after the call returns, as the engine
// does; a channel whose Dart side has no handler answers notImplemented().
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class MethodChannel {
    private static final Map<String, MethodCallHandler> DART_HANDLERS = new HashMap<>();
    private static final Map<String, MethodChannel> CHANNELS = new HashMap<>();

    private final String name;
    private MethodCallHandler handler;

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.name = name;
        CHANNELS.put(name, this);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        MethodCall call = new MethodCall(method, arguments);
        new Handler(Looper.getMainLooper()).post(() -> {
            Result result = callback != null ? callback : IGNORED;
            MethodCallHandler dart = DART_HANDLERS.get(name);
            if (dart == null) {
                result.notImplemented();
            } else {
                dart.onMethodCall(call, result);
            }
        });
    }

    /** The Dart side of the channel with this name. */
    public static void setDartHandler(String name, MethodCallHandler dart) {
        DART_HANDLERS.put(name, dart);
    }

    /** Calls the native handler of the channel with this name, as Dart would. */
    public static void callFromDart(String name, String method, Object arguments, Result result) {
        MethodChannel channel = CHANNELS.get(name);
        if (channel == null || channel.handler == null) {
            result.notImplemented();
            return;
        }
        channel.handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    private static final Result IGNORED = new Result() {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        @Override
        public void notImplemented() {
        }
    };
}

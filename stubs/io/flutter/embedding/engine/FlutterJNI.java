// Stand-in for Flutter's FlutterJNI (the Flutter engine is not on these machines): init keeps
// the shell args it is given, which getInitArgs gives back.
package io.flutter.embedding.engine;

import android.content.Context;

public class FlutterJNI {
    private String[] initArgs;

    public FlutterJNI() {
    }

    public void init(Context context, String[] args, String bundlePath, String appStoragePath,
                     String engineCachePath, long initTimeMillis, int initialDisplayWidth) {
        // Only keeps the args; Flutter's init hands them to native code.
        initArgs = args;
    }

    public String[] getInitArgs() {
        return initArgs;
    }

    public static class Factory {
        public FlutterJNI provideFlutterJNI() {
            return new FlutterJNI();
        }
    }
}

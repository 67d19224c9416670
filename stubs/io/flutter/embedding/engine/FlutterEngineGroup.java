// Stand-in for Flutter's FlutterEngineGroup (the Flutter engine is not on these machines):
// creating a group asks FlutterInjector's JNI factory for a FlutterJNI and starts it with the
// default shell args, as the engine's loader does.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngineGroup {
    private final FlutterJNI flutterJNI;

    public FlutterEngineGroup(Context context) {
        flutterJNI = FlutterInjector.instance().getFlutterJNIFactory().provideFlutterJNI();
        flutterJNI.init(context,
                new String[]{"--icu-symbol-prefix=_binary_icudtl_dat", "--aot-shared-library-name=libapp.so"},
                FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                context.getFilesDir().getPath(), context.getCacheDir().getPath(),
                System.currentTimeMillis(), 0);
    }

    public FlutterJNI getFlutterJNI() {
        return flutterJNI;
    }

    public FlutterEngine createAndRunEngine(Context context, DartExecutor.DartEntrypoint entrypoint) {
        return new FlutterEngine(entrypoint);
    }
}

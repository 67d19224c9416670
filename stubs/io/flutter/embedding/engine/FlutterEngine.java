// Stand-in for Flutter's FlutterEngine (the Flutter engine is not on these machines): it
// remembers the Dart entrypoint it was started with.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor;

    /**
     * Flutter's engine is built from a Context, not an entrypoint.
     */
    public FlutterEngine(DartExecutor.DartEntrypoint entrypoint) {
        dartExecutor = new DartExecutor(entrypoint);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}

// Stand-in for Flutter's FlutterInjector (the Flutter engine is not on these machines).
package io.flutter;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.loader.FlutterLoader;

public final class FlutterInjector {
    private static FlutterInjector instance;

    private final FlutterLoader flutterLoader = new FlutterLoader();
    private final FlutterJNI.Factory flutterJniFactory;

    private FlutterInjector(FlutterJNI.Factory flutterJniFactory) {
        this.flutterJniFactory = flutterJniFactory;
    }

    /**
     * In this stub it replaces the instance at any time, unlike Flutter, which throws
     * IllegalStateException once instance() has been read.
     */
    public static void setInstance(FlutterInjector injector) {
        instance = injector;
    }

    public static FlutterInjector instance() {
        if (instance == null) {
            instance = new Builder().build();
        }
        return instance;
    }

    public FlutterLoader flutterLoader() {
        return flutterLoader;
    }

    public FlutterJNI.Factory getFlutterJNIFactory() {
        return flutterJniFactory;
    }

    public static final class Builder {
        private FlutterJNI.Factory flutterJniFactory = new FlutterJNI.Factory();

        public Builder setFlutterJNIFactory(FlutterJNI.Factory factory) {
            flutterJniFactory = factory;
            return this;
        }

        public FlutterInjector build() {
            return new FlutterInjector(flutterJniFactory);
        }
    }
}

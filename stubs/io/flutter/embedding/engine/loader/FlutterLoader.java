// Stand-in for Flutter's FlutterLoader (the Flutter engine is not on these machines).
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}

// Stand-in for Flutter's FlutterActivityLaunchConfigs (the Flutter engine is not on these machines).
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {
    public enum BackgroundMode {
        opaque,
        transparent
    }
}

// Stand-in for Flutter's BinaryMessenger (the Flutter engine is not on these machines).
package io.flutter.plugin.common;

/**
 * Declares none of Flutter's send or handler methods.
 */
public interface BinaryMessenger {
}

/*
 * Stand-in for the Flutter engine's BinaryMessenger, the line between the app and Dart. Whoever
 * plays the Dart side (the start, the tests) hands calls to the handler registered for a channel
 * and reads what the app sent to Dart.
 */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    /** The app's handler for each channel name. */
    public final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** What the app sent to Dart with invokeMethod, in order. */
    public final List<MethodCall> sentToDart = new ArrayList<>();
}

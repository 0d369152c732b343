/* Stand-in for the Flutter engine's MethodChannel, carried by the BinaryMessenger stand-in. */
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    /**
     * Only records the call; the real MethodChannel encodes it and sends it to Dart.
     */
    public void invokeMethod(String method, Object arguments) {
        messenger.sentToDart.add(new MethodCall(method, arguments));
    }
}

/*
 * Stand-in for the Flutter engine's BinaryMessenger (the Flutter engine is a host program, not
 * served). A plain engine: it keeps the handler each channel registers, hands a method call to the
 * handler of its channel, and starts the event stream of a channel for a listener.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Flutter's BinaryMessenger is an interface that moves encoded byte buffers; this class hands
 * objects straight to typed handlers.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel);
        else methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel);
        else streamHandlers.put(channel, handler);
    }

    /** The host's call of a method; a channel with no handler answers notImplemented. */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(call, result);
    }

    /** The host starts listening on an event channel; nothing happens where nothing streams. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) handler.onListen(arguments, events);
    }
}

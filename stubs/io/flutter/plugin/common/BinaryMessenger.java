// Stand-in for Flutter's Android embedding (no registry serves it): a plain replacement that lets the
// project run without the Flutter engine and the app's Dart side.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Keeps each channel's handler by channel name, where the Dart side finds it. */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodCallHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        // In this stub a null handler keeps the channel listed by name, whereas Flutter removes
        // the channel's handler.
        methodCallHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    public MethodChannel.MethodCallHandler getMethodCallHandler(String channel) {
        return methodCallHandlers.get(channel);
    }

    public EventChannel.StreamHandler getStreamHandler(String channel) {
        return streamHandlers.get(channel);
    }

    public Set<String> getChannelNames() {
        Set<String> names = new TreeSet<>(methodCallHandlers.keySet());
        names.addAll(streamHandlers.keySet());
        return names;
    }
}

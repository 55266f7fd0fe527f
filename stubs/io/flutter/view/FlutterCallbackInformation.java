// Stand-in for the Flutter embedding (io.flutter.*), which these machines lack.
package io.flutter.view;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * A Dart function found by its callback handle. There is no Dart VM here: the Dart side (the example
 * or a test) registers a Java function in its place, which runs with the messenger of the engine that
 * executes it.
 */
public final class FlutterCallbackInformation {
    private static final Map<Long, FlutterCallbackInformation> callbacks = new ConcurrentHashMap<>();
    private static final AtomicLong lastHandle = new AtomicLong();

    public final Consumer<BinaryMessenger> dartFunction;

    private FlutterCallbackInformation(Consumer<BinaryMessenger> dartFunction) {
        this.dartFunction = dartFunction;
    }

    /** Null for a handle that the Dart side never registered. */
    public static FlutterCallbackInformation lookupCallbackInformation(long handle) {
        return callbacks.get(handle);
    }

    /** What the Dart side's PluginUtilities.getCallbackHandle does: gives the function a handle. */
    public static long registerCallback(Consumer<BinaryMessenger> dartFunction) {
        long handle = lastHandle.incrementAndGet();
        callbacks.put(handle, new FlutterCallbackInformation(dartFunction));
        return handle;
    }
}

// Stand-in for the Flutter embedding (io.flutter.*), which these machines lack.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;

/**
 * One engine: its channels and its plugins.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(context.getApplicationContext(), dartExecutor.getBinaryMessenger());
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** Detaches the plugins and ends the Dart isolate; the engine is not used again. */
    public void destroy() {
        plugins.removeAll();
        dartExecutor.shutDown();
    }
}

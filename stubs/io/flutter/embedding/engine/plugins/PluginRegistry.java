// Stand-in for the Flutter embedding (io.flutter.*), which these machines lack.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

/**
 * The plugins of one engine. Each is attached to the engine when added, and ActivityAware ones to the
 * activity while the engine has one.
 */
public class PluginRegistry {
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private ActivityPluginBinding activityPluginBinding;

    public PluginRegistry(Context applicationContext, BinaryMessenger binaryMessenger) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(applicationContext, binaryMessenger);
    }

    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (activityPluginBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityPluginBinding);
        }
    }

    public ActivityPluginBinding attachToActivity(Activity activity) {
        activityPluginBinding = new ActivityPluginBinding(activity);
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityPluginBinding);
            }
        }
        return activityPluginBinding;
    }

    /** Detaches every plugin from the activity, then from the engine. */
    public void removeAll() {
        for (FlutterPlugin plugin : plugins) {
            if (activityPluginBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
        activityPluginBinding = null;
    }
}

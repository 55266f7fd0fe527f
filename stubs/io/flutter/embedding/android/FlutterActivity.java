// Stand-in for the Flutter embedding (io.flutter.*), which these machines lack.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

/**
 * An activity that runs a Flutter engine: it creates the engine, registers the app's plugins through
 * the GeneratedPluginRegistrant that the Flutter tool writes into the app, attaches the engine to
 * itself, then lets the app configure the engine. It hands its results to the plugins' listeners.
 */
public class FlutterActivity extends Activity {
    private static final String TAG = "FlutterActivity";
    private FlutterEngine flutterEngine;
    private ActivityPluginBinding activityPluginBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Unable to register the app's plugins", e);
        }
        activityPluginBinding = flutterEngine.getPlugins().attachToActivity(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        activityPluginBinding.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        activityPluginBinding.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.getPlugins().removeAll();
        super.onDestroy();
    }
}

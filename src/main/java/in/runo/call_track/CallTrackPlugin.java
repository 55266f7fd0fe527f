/*
 * Ties the plugin's lifecycle to MethodCallHandlerImpl: attaching to an engine stores the
 * application context in ContextHolder and starts the handler listening on the engine's messenger,
 * while attaching to an activity gives the handler that activity and registers the
 * PermissionsManager singleton for activity and permission results. Detaching undoes each step.
 * The activity callbacks use the handler that onAttachedToEngine created, so they need the engine
 * attached first.
 */
package in.runo.call_track;

import androidx.annotation.NonNull;

import in.runo.call_track.utils.ContextHolder;
import in.runo.call_track.utils.PermissionsManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

/**
 * Connects the "in.runo.call_track" channel to MethodCallHandlerImpl while the plugin is attached to
 * an engine, and hands it the activity and its results while there is one.
 */
public class CallTrackPlugin implements FlutterPlugin, ActivityAware {
    private MethodCallHandlerImpl methodCallHandler;
    /**
     * Kept so that onDetachedFromActivity removes the listeners from the same binding they were
     * added to.
     */
    private ActivityPluginBinding activityBinding;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Set before the handler starts listening, so code that reads ContextHolder finds a
        // context from the first call.
        ContextHolder.setApplicationContext(binding.getApplicationContext());
        methodCallHandler = new MethodCallHandlerImpl();
        methodCallHandler.startListening(binding.getApplicationContext(), binding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        methodCallHandler.stopListening();
        methodCallHandler = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activityBinding = binding;
        methodCallHandler.setActivity(binding.getActivity());
        binding.addActivityResultListener(PermissionsManager.getInstance());
        binding.addRequestPermissionsResultListener(PermissionsManager.getInstance());
    }

    @Override
    public void onDetachedFromActivity() {
        methodCallHandler.setActivity(null);
        activityBinding.removeActivityResultListener(PermissionsManager.getInstance());
        activityBinding.removeRequestPermissionsResultListener(PermissionsManager.getInstance());
        activityBinding = null;
    }
}

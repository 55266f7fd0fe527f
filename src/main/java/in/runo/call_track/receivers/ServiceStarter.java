/*
 * Starts or stops CallTrackBackgroundService and maps system broadcasts onto startServices. Both
 * boot actions open the app's launcher activity. Power connect, power disconnect, battery low and
 * battery okay start the service directly when CommonUtils reports it stopped. Each broadcast also
 * stores the context in ContextHolder, where code running later without a context can get it, such
 * as PhoneCallListener's subscription listener.
 */
package in.runo.call_track.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.runo.call_track.services.CallTrackBackgroundService;
import in.runo.call_track.utils.CommonUtils;
import in.runo.call_track.utils.ContextHolder;
import in.runo.call_track.utils.LogUtils;

public class ServiceStarter extends BroadcastReceiver {
    private static final String TAG = "CT:ServiceStarter";

    public static void startServices(Context context, boolean launchApp) {
        LogUtils.getInstance().d(TAG, "Trying to Start services");

        if (launchApp) {
            LogUtils.getInstance().d(TAG, "Launching the app");
            String packageName = context.getPackageName();
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                // NEW_TASK is needed to start an activity from a non-activity context such as a
                // receiver's; if the package has no launcher intent, nothing starts.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
        } else {
            // startService can throw IllegalStateException when the app may not start background
            // services, as on Android 8 and later; it is logged instead of crashing the receiver.
            try {
                if (CommonUtils.isServiceStopped(context, CallTrackBackgroundService.class)) {
                    context.startService(new Intent(context, CallTrackBackgroundService.class));
                    LogUtils.getInstance().d(TAG, "Started the service");
                } else {
                    LogUtils.getInstance().d(TAG, "Service is already running!");
                }
            } catch (IllegalStateException e) {
                LogUtils.getInstance().e(TAG, e.toString());
            }
        }
    }

    public static void stopServices(Context context) {
        // An IllegalStateException while stopping is swallowed without logging.
        try {
            LogUtils.getInstance().d(TAG, "Stopping the services");
            context.stopService(new Intent(context, CallTrackBackgroundService.class));
        } catch (IllegalStateException ignore) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Stored before any start so later callbacks can fetch the context through ContextHolder.
        ContextHolder.setApplicationContext(context);

        if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {
            LogUtils.getInstance().d(TAG, "Received locked boot complete action");
            startServices(context, true);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            LogUtils.getInstance().d(TAG, "Received boot complete action");
            startServices(context, true);
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            LogUtils.getInstance().d(TAG, "Received power disconnected action");
            startServices(context, false);
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            LogUtils.getInstance().d(TAG, "Received power connected action");
            startServices(context, false);
        } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
            LogUtils.getInstance().d(TAG, "Received battery low action");
            startServices(context, false);
        } else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
            LogUtils.getInstance().d(TAG, "Received battery okay action");
            startServices(context, false);
        } else {
            // Any other action is only logged.
            LogUtils.getInstance().d(TAG, "Skipping service start, due to unknown action " + intent.getAction());
        }

    }
}

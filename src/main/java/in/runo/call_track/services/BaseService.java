/*
 * Base class for the app's background services: it logs low-memory signals, calls
 * CommonUtils.clearSimCards once memory trimming reaches the running-critical level, and asks the
 * system to restart a killed service.
 */
package in.runo.call_track.services;

import android.app.Service;
import android.content.Intent;

import in.runo.call_track.utils.CommonUtils;
import in.runo.call_track.utils.LogUtils;

public abstract class BaseService extends Service {
    private static final String TAG = "CT:BaseService";

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LogUtils.getInstance().d(TAG, "Device is low on memory");

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level >= TRIM_MEMORY_RUNNING_CRITICAL) {
            CommonUtils.clearSimCards();
        }

        LogUtils.getInstance().d(TAG, "Device memory needs to be trimmed " + level);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after killing it, calling this again
        // with a null intent.
        return Service.START_STICKY;
    }

}

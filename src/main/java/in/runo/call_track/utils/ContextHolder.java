package in.runo.call_track.utils;

import android.content.Context;

/**
 * Keeps a context for the parts that are reached without one: logging, permissions, file lookups and
 * the listeners that the system calls. The plugin, the service and ServiceStarter set it.
 */
public class ContextHolder {
    private static Context applicationContext;

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }
}

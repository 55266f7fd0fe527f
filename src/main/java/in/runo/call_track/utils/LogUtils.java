/*
 * Mirrors each log call to logcat and to a daily file under Logs/CT in the app's external files
 * directory. A lazily created singleton serves all callers. On the first write, appendLog finds or
 * creates the folder and caches its path. When today's file is missing, it first deletes every
 * file in that folder, so at most one day's log is kept, then writes a header of app and device
 * details. Without an application context from ContextHolder, messages reach logcat only.
 */
package in.runo.call_track.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class LogUtils {
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private static volatile LogUtils _instance = null;
    private final String TAG = "CT:LogUtils";
    /**
     * Absolute path of the Logs/CT folder, set on the first successful append. It stays null while
     * folder creation fails, so each later call retries.
     */
    private String ctFolderPath = null;

    private LogUtils() {

    }

    public static LogUtils getInstance() {
        if (_instance == null) {
            synchronized (LogUtils.class) {
                if (_instance == null) {
                    _instance = new LogUtils();
                }
            }
        }
        return _instance;
    }

    /**
     * Each of the four level methods writes to logcat first, then attempts the file append.
     */
    public void i(String tag, String message) {
        Log.i(tag, message);
        appendLog(tag, message);
    }

    public void d(String tag, String message) {
        Log.d(tag, message);
        appendLog(tag, message);
    }

    public void w(String tag, String message) {
        Log.w(tag, message);
        appendLog(tag, message);
    }

    public void e(String tag, String message) {
        Log.e(tag, message);
        appendLog(tag, message);
    }

    private void appendLog(String tag, String message) {
        Context context = ContextHolder.getApplicationContext();
        if (context == null) {
            return;
        }
        // The folder is resolved only once per process, after which the cached path is reused.
        if (ctFolderPath == null || ctFolderPath.isEmpty()) {
            // Find the CT folder here
            File logFile = new File(context.getExternalFilesDir(null), "Logs" + File.separator + "CT");
            Log.d(TAG, logFile.getAbsolutePath());
            if (!logFile.exists()) {
                // If mkdirs fails, this entry is dropped from the file but has already gone to
                // logcat.
                if (!logFile.mkdirs()) {
                    // Directory cannot be created
                    Log.e(TAG, "Unable to create the CT directory");
                    ctFolderPath = null;
                    return;
                }
            } else {
                Log.d(TAG, "ctFolder is already created");
            }

            ctFolderPath = logFile.getAbsolutePath();
        }
        Date currDate = new Date();
        // Day, month and four-digit year with no separators in the default time zone, so the file
        // name changes once per calendar day.
        String fileFormat = new SimpleDateFormat("ddMMyyyy", Locale.getDefault()).format(currDate);
        String dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(currDate);
        boolean newFile = false;
        // Now create a log file here
        File logFile = new File(ctFolderPath + File.separator + fileFormat + ".log");
        // A missing file for today means this is the first write of the day or of a fresh install,
        // which triggers cleanup and a new header.
        if (!logFile.exists()) {
            newFile = true;
            // Remove all the log files here
            deleteRecursive(new File(ctFolderPath));
            try {
                // createNewFile returns true only when it actually created the file; a false
                // result drops this entry.
                boolean fileExists = logFile.createNewFile();
                if (!fileExists) {
                    Log.e(TAG, "Unable to create the log file");
                    return;
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
                return;
            }
        }
        try {
            // Example line: "<timestamp> - [CT:CommonUtils] message", with the timestamp down to
            // milliseconds.
            String finalMessage = dateFormat + " - [" + tag + "] " + message;
            // Opened in append mode and closed after every line, a failed write included. A new
            // file first gets one app line and one device line as a header.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
                if (newFile) {
                    writer.append(getAppDetails(context));
                    writer.newLine();
                    writer.append(getDeviceInfo());
                    writer.newLine();
                }
                writer.append(finalMessage);
                writer.newLine();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns null until appendLog has run in this process, because only appendLog sets
     * ctFolderPath, and also when today's file does not exist.
     */
    public String getLogFilePath() {
        if (ctFolderPath == null || ctFolderPath.isEmpty()) {
            // CT folder does not exist, that means no log has been added yet
            return null;
        }
        Date currDate = new Date();
        // Uses the same pattern as appendLog so both build the same file name.
        String fileFormat = new SimpleDateFormat("ddMMyyyy", Locale.getDefault()).format(currDate);
        // Today's log file
        File logFile = new File(ctFolderPath + File.separator + fileFormat + ".log");
        if (logFile.exists()) {
            return logFile.getAbsolutePath();
        }
        return null;
    }

    private String getDeviceInfo() {
        return "Android SDK " + Build.VERSION.SDK_INT + " | Device " + Build.DEVICE + " | Model " + Build.MODEL + " | Brand " + Build.BRAND + " | Manufacturer " + Build.MANUFACTURER;
    }

    /**
     * If the package lookup fails, the header shows an empty version name and version code 0.
     */
    private String getAppDetails(Context context) {
        String appVersion = "";
        int appVersionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
            appVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "App Version " + appVersion + " | Version code " + appVersionCode;
    }

    /**
     * Any exception, including the NullPointerException from requireNonNull when listFiles returns
     * null, is logged and ends only that branch.
     */
    private void deleteRecursive(File file) {
        try {
            if (file.isDirectory()) {
                for (File child : Objects.requireNonNull(file.listFiles())) {
                    deleteRecursive(child);
                }
            } else {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
    }
}

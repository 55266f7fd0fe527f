/*
 * Singleton that requests runtime permissions and battery-optimisation exemption, and takes
 * activity and permission results as a Flutter plugin listener. checkPermissions first asks for
 * the exemption, then builds the list of missing permissions for the running API level. It then
 * stores the activity in mActivity and requests the list under PERMISSIONS_REQUEST_CODE.
 * onRequestPermissionsResult uses that activity to decide whether to open app settings, then
 * clears it. openDirectory starts a folder picker under DOCUMENT_TREE_REQUEST_CODE;
 * onActivityResult keeps persistent access to the chosen folder and hands its URI to FileHelper.
 */
package in.runo.call_track.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.DocumentsContract;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;

public class PermissionsManager implements PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {

    private static final String TAG = "CT:PermissionsManager";
    /**
     * The two request codes let the result callbacks ignore requests that this class did not
     * start.
     */
    private final int DOCUMENT_TREE_REQUEST_CODE = 1100;
    private final int PERMISSIONS_REQUEST_CODE = 1947;
    private static volatile PermissionsManager _instance = null;

    /**
     * Activity that made the last permission request. It is set only when something is requested
     * and cleared after any permission result, whatever the request code.
     */
    Activity mActivity;


    private PermissionsManager() {

    }

    /**
     * Double-checked locking on the volatile field; the lock object is the LogUtils class.
     */
    public static PermissionsManager getInstance() {
        if (_instance == null) {
            synchronized (LogUtils.class) {
                if (_instance == null) {
                    LogUtils.getInstance().i(TAG, "Creating permission manager instance");
                    _instance = new PermissionsManager();
                }
            }
        }
        return _instance;
    }

    /**
     * Always true below API 23 and when no PowerManager is available; otherwise the system is
     * asked about this package.
     */
    public boolean isIgnoringBatteryOptimizations() {
        Context applicationContext = ContextHolder.getApplicationContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        Context appContext = applicationContext.getApplicationContext();
        if (appContext == null) {
            LogUtils.getInstance().i(TAG, "applicationContext is null");
            return false;
        }
        String packageName = appContext.getPackageName();
        PowerManager pm = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return true;
        }
        return pm.isIgnoringBatteryOptimizations(packageName);
    }

    /**
     * Opens the exemption dialog only when not already exempt; FLAG_ACTIVITY_NEW_TASK lets a
     * non-activity context start it.
     */
    public void requestDisableBatteryOptimization(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !isIgnoringBatteryOptimizations()) {
            Context applicationContext = context.getApplicationContext();
            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + applicationContext.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * True only if every listed permission is granted, which also makes an empty array return
     * true.
     */
    public boolean hasPermissions(Context context, final String[] permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null context or activity logs and returns with nothing requested. When no permission is
     * missing, no dialog appears and mActivity keeps its previous value.
     */
    public void checkPermissions(Activity activity, Context context) {
        if (context == null) {
            LogUtils.getInstance().e(TAG, "Unable to check permissions as context is null");
            return;
        }
        if (activity == null) {
            LogUtils.getInstance().e(TAG, "Unable to check permissions as activity is null");
            return;
        }
        requestDisableBatteryOptimization(context);
        ArrayList<String> permissionsList = createPermissionsArray(context);
        if (permissionsList.size() > 0) {
            LogUtils.getInstance().d(TAG, "Going to request permissions");
            mActivity = activity;
            activity.requestPermissions(permissionsList.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Example: on API 33 with nothing granted, the list has five entries: READ_PHONE_STATE,
     * READ_CALL_LOG, CALL_PHONE, READ_PHONE_NUMBERS and POST_NOTIFICATIONS; the storage
     * permissions are skipped by their version bounds.
     */
    public ArrayList<String> createPermissionsArray(Context context) {
        ArrayList<String> permissionsList = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.READ_CALL_LOG);
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.CALL_PHONE);
        }
        // WRITE_EXTERNAL_STORAGE is requested only below API 30, while READ_EXTERNAL_STORAGE below
        // is requested up to API 32.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS)
                != PackageManager.PERMISSION_GRANTED) {
            // The grant is checked on every version, but the permission is only added from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                permissionsList.add(Manifest.permission.READ_PHONE_NUMBERS);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        return permissionsList;
    }

    /**
     * An empty missing list means everything is granted, and anything below API 23 counts as
     * granted.
     */
    public boolean arePermissionsGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        ArrayList<String> permissionsList = createPermissionsArray(context);
        return permissionsList.size() == 0;
    }

    public void openDirectory(final Activity activity, final Uri pickerInitialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        activity.startActivityForResult(intent, DOCUMENT_TREE_REQUEST_CODE);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent resultData) {
        // Other request codes and cancelled picks return false, leaving the result to other
        // listeners.
        if (requestCode == DOCUMENT_TREE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The result data contains a URI for the document or directory that
            // the user selected.
            Uri uri = null;
            if (resultData != null) {
                uri = resultData.getData();
                int takeFlags = resultData.getFlags();
                // Only the read and write grant bits are kept, because
                // takePersistableUriPermission accepts only those.
                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                ContentResolver contentResolver = ContextHolder.getApplicationContext().getContentResolver();
                contentResolver.takePersistableUriPermission(uri, takeFlags);
                LogUtils.getInstance().d(TAG, "uri is " + uri);
                // FileHelper receives both the full tree URI and its encoded path.
                FileHelper.getFileHelper().setCallTrackFolderUri(uri);
                FileHelper.getFileHelper().setCallTrackFolder(uri.getEncodedPath());
            } else {
                LogUtils.getInstance().e(TAG, "resultData is null");
            }
            // The result is reported as handled even when the returned data is null.
            return true;
        }
        return false;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            boolean openAppSettings = false;
            // permissions and grantResults are parallel arrays, so index i pairs each name with
            // its result.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    // A denial with no rationale to show means the system dialog will not return.
                    // Settings then open once after the loop, however many permissions matched.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permissions[i])) {
                        // User has denied the permission
                        LogUtils.getInstance().d(TAG, "For " + permissions[i] + " shouldShowRequestPermissionRationale is true");
                        openAppSettings = true;
                    } else {
                        LogUtils.getInstance().d(TAG, "For " + permissions[i] + " shouldShowRequestPermissionRationale is false");
                    }
                }
            }
            if (openAppSettings) {
                CommonUtils.openAppSettings();
            }
        }
        mActivity = null;
        return false;
    }
}

/*
 * Collects device helpers used across the plugin. It reads the active SIM subscriptions into a
 * static cache and maps phone-state strings to call-state codes. It also converts dates to epoch
 * seconds, opens this app's settings screen, and checks installed packages and running services.
 * getSimCards fills the shared list once, and later calls return that same list until
 * clearSimCards runs or a caller passes forceReload. isDualSim and getSimCardsCount both read
 * through that cache. openAppSettings takes its context from ContextHolder rather than from the
 * caller.
 */
package in.runo.call_track.utils;

import static android.Manifest.permission.READ_PHONE_STATE;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import in.runo.call_track.models.SimInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommonUtils {

    /**
     * Tag attached to every LogUtils entry written from this class.
     */
    private static final String CT_COMMON_UTILS = "CT:CommonUtils";

    /**
     * Process-wide cache shared by every getSimCards call. It is filled only while empty and is
     * emptied by clearSimCards or forceReload, and callers receive this list object itself.
     */
    private static final List<SimInfo> simInfoList = new ArrayList<>();

    /**
     * Never forces a reload, so it only queries the system when the cache is empty.
     */
    public static List<SimInfo> getSimCards(Context context) {
        return getSimCards(context, false);
    }

    public static void clearSimCards() {
        simInfoList.clear();
    }

    /**
     * Returns an empty list below API 23 or without READ_PHONE_STATE. Because loading is tried
     * whenever the cache is empty, such a device queries again on every call.
     */
    @SuppressLint("MissingPermission")
    public static List<SimInfo> getSimCards(Context context, boolean forceReload) {
        if (forceReload) {
            clearSimCards();
        }
        // An empty cache is the only trigger for a load, so a device with no active subscriptions
        // is also re-queried on each call.
        if (simInfoList.size() == 0) {
            List<SimInfo> tempSimInfoList = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (PermissionsManager.getInstance().hasPermissions(context, new String[]{READ_PHONE_STATE})) {
                    if (ActivityCompat.checkSelfPermission(context, READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                        List<SubscriptionInfo> subscriptionInfos = subscriptionManager.getActiveSubscriptionInfoList();
                        int defaultDataSubId = -1;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            defaultDataSubId = SubscriptionManager.getDefaultDataSubscriptionId();
                        }
                        if (subscriptionInfos != null) {
                            int index = 0;
                            for (SubscriptionInfo subscriptionInfo : subscriptionInfos) {
                                // Example: on API 24+ with subscription ids 1 and 2 and default
                                // data id 2, only the second SIM gets isDefault true; below API 24
                                // both are true.
                                boolean isDefault = (defaultDataSubId == subscriptionInfo.getSubscriptionId()) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.N);
                                // The first argument is the position in the active list, starting
                                // at 0; the slot number is made 1-based, so slot index 0 becomes
                                // 1.
                                SimInfo simInfo = new SimInfo(index, subscriptionInfo.getSimSlotIndex() + 1, String.valueOf(subscriptionInfo.getDisplayName()), subscriptionInfo.getSubscriptionId(), subscriptionInfo.getIccId(), subscriptionInfo.getNumber(), isDefault);
                                LogUtils.getInstance().i(CT_COMMON_UTILS, "Slot index " + index + " " + subscriptionInfo.getSimSlotIndex() + "1 Sim display name " + simInfo.carrierName + " Sim subId " + simInfo.subscriptionId);
                                // Callers never see a null or empty number here.
                                if (simInfo.phoneNumber == null || simInfo.phoneNumber.isEmpty()) {
                                    simInfo.phoneNumber = "Unknown";
                                }
                                tempSimInfoList.add(simInfo);
                                index++;
                            }
                        } else {
                            LogUtils.getInstance().e(CT_COMMON_UTILS, "Active subscriptionList is null");
                        }
                    }
                }
            }
            // Entries are built in a temporary list and copied in one step, so an exception inside
            // the loop leaves the cache empty rather than half filled.
            simInfoList.addAll(tempSimInfoList);
        }
        return simInfoList;
    }

    /**
     * False whenever the cache is empty, including when permission is missing or the API is below
     * 23.
     */
    public static boolean isDualSim(Context context) {
        return getSimCards(context).size() >= 2;
    }

    public static int getSimCardsCount(Context context) {
        return getSimCards(context).size();
    }

    /**
     * Translates the state strings of phone-state broadcasts, ignoring case. Null, empty or
     * unrecognised strings all map to idle, so "ringing" gives CALL_STATE_RINGING and "foo" gives
     * CALL_STATE_IDLE.
     */
    public static int getCallStateFromString(String stateString) {
        if (TextUtils.isEmpty(stateString)) {
            return TelephonyManager.CALL_STATE_IDLE;
        }
        if (stateString.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
            return TelephonyManager.CALL_STATE_RINGING;
        } else if (stateString.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            return TelephonyManager.CALL_STATE_OFFHOOK;
        } else {
            return TelephonyManager.CALL_STATE_IDLE;
        }
    }

    /**
     * Null means the current time; integer division drops the milliseconds, so 1_999 ms gives 1.
     */
    public static long getSecondsFromDate(Date date) {
        if (date == null) {
            date = new Date();
        }
        return date.getTime() / 1000;
    }

    /**
     * Called from PermissionsManager when a denied permission can no longer be requested; it shows
     * a short toast and then opens the system details screen for this package.
     */
    public static void openAppSettings() {
        Context context = ContextHolder.getApplicationContext();
        Toast.makeText(context, "Please enable the permissions", Toast.LENGTH_SHORT).show();
        LogUtils.getInstance().d(CT_COMMON_UTILS, "Open the app settings");
        // Open the app settings
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Required because the activity is started from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Exact package-name match against Constants.AUTO_CALL_RECORDER_PACKAGE_NAME.
     */
    static boolean isAutoCallRecorderInstalled(PackageManager packageManager) {
        return isApplicationInstalled(packageManager, Constants.AUTO_CALL_RECORDER_PACKAGE_NAME);
    }

    /**
     * Exact package-name match against Constants.CUBE_CALL_RECORDER_PACKAGE_NAME.
     */
    static boolean isCubeCallRecorderInstalled(PackageManager packageManager) {
        return isApplicationInstalled(packageManager, Constants.CUBE_CALL_RECORDER_PACKAGE_NAME);
    }

    /**
     * Linear scan over every installed application, comparing package names exactly and stopping
     * at the first match.
     */
    private static boolean isApplicationInstalled(PackageManager packageManager, String packageName) {
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageName.equals(packageInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    public static Intent getLaunchIntent(Context context) {
        String packageName = context.getPackageName();
        // getLaunchIntentForPackage returns null when the package has no launchable activity, so
        // callers must handle null.
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /**
     * Inverted result: returns false as soon as a running service's class name equals the given
     * class's fully qualified name, and true otherwise.
     */
    public static boolean isServiceStopped(Context context, Class<?> service) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(runningServiceInfo.service.getClassName())) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Keeps the call-tracking settings in the app's default SharedPreferences. Generic helpers write,
 * read, remove and clear values by key, and pick the typed accessor from the runtime type of the
 * value or default given. The typed setters below store only the "on" or present state and remove
 * the key otherwise, so the matching getters fall back to their defaults. The tracked SIM is kept
 * as a Gson JSON string. Every write goes through apply, so it is queued rather than committed
 * synchronously.
 */
package in.runo.call_track.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import in.runo.call_track.models.SimInfo;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class PrefUtils {

    private static final String PREF_SIM_INFO_OBJECT = "sim_info_object";
    private static final String PREF_IS_CALL_TRACK_ACTIVE = "is_call_track_active";
    private static final String PREF_IS_TRACK_ALL_SIM = "is_track_all_sim";

    /*
     *
     *
     *  Abstract Preference Util's
     *
     *
     */

    public static void saveToPrefs(@NonNull Context context, @NonNull String propertyId, @NonNull Object propertyValue) {

        WeakReference<Context> softContext = new WeakReference<>(context);
        if (softContext.get() != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(softContext.get());
            SharedPreferences.Editor editor = sharedPref.edit();

            // The value's runtime type chooses the editor call. A value of any other type matches
            // no branch, so apply runs with no change and nothing is stored.
            if (propertyValue instanceof Integer) {
                editor.putInt(propertyId, (Integer) propertyValue);
            } else if (propertyValue instanceof String) {
                editor.putString(propertyId, propertyValue.toString());
            } else if (propertyValue instanceof Boolean) {
                editor.putBoolean(propertyId, (Boolean) propertyValue);
            } else if (propertyValue instanceof Long) {
                editor.putLong(propertyId, (Long) propertyValue);
            } else if (propertyValue instanceof Float) {
                editor.putFloat(propertyId, (Float) propertyValue);
            } else if (propertyValue instanceof Double) {
                // SharedPreferences has no double type, so the raw IEEE bits are stored as a long.
                // For example, 1.5 is stored as 0x3FF8000000000000, and getFromPrefs turns it back
                // with longBitsToDouble.
                editor.putLong(propertyId, Double.doubleToRawLongBits((Double) propertyValue));
            }

            editor.apply();
        }

    }


    public static Object getFromPrefs(@NonNull Context context, @NonNull String propertyId, @NonNull Object defaultValue) {

        WeakReference<Context> softContext = new WeakReference<>(context);
        if (softContext.get() != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(softContext.get());

            try {
                // The default's type chooses the getter, so callers must pass a default of the
                // same type that was stored. If the types differ, SharedPreferences throws
                // ClassCastException, and the catch below then returns the default. Strings and
                // any other type fall through to getString, using the default's toString().
                if (defaultValue instanceof Integer) {
                    return sharedPref.getInt(propertyId, (Integer) defaultValue);
                } else if (defaultValue instanceof Boolean) {
                    return sharedPref.getBoolean(propertyId, (Boolean) defaultValue);
                } else if (defaultValue instanceof Long) {
                    return sharedPref.getLong(propertyId, (Long) defaultValue);
                } else if (defaultValue instanceof Float) {
                    return sharedPref.getFloat(propertyId, (Float) defaultValue);
                } else if (defaultValue instanceof Double) {
                    return Double.longBitsToDouble(sharedPref.getLong(propertyId, Double.doubleToLongBits((Double) defaultValue)));
                } else {
                    return sharedPref.getString(propertyId, defaultValue.toString());
                }
            } catch (Exception e) {
                LogUtils.getInstance().e("Exception", Objects.requireNonNull(e.getMessage()));
                return defaultValue;
            }

        }

        return defaultValue;
    }

    public static void removeFromPrefs(@NonNull Context context, @NonNull String propertyId) {

        WeakReference<Context> softContext = new WeakReference<>(context);
        if (softContext.get() != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(softContext.get());

            // The key is removed only when it exists, so an absent key causes no editor write.
            if (sharedPref.contains(propertyId)) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove(propertyId);
                editor.apply();
            }

        }

    }

    /**
     * This removes every key in the default preferences, including the three keys used by the
     * typed helpers below.
     */
    public static void clearPrefs(@NonNull Context context) {
        WeakReference<Context> softContext = new WeakReference<>(context);
        if (softContext.get() != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(softContext.get());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.clear();
            editor.apply();
        }
    }

    public static boolean hasKey(@NonNull Context context, @NonNull String propertyId) {

        WeakReference<Context> softContext = new WeakReference<>(context);
        return softContext.get() != null && PreferenceManager.getDefaultSharedPreferences(softContext.get()).contains(propertyId);
    }

    /*
     *
     *
     * Custom Preference Util's
     *
     *
     */

    public static void setTrackingSimInfoObject(@NonNull Context context, @Nullable SimInfo simInfo) {
        // A null SimInfo or a subscriptionId of -1 means no SIM is tracked. In that case the
        // stored JSON is deleted rather than saved.
        if (simInfo != null && simInfo.subscriptionId != -1) {
            saveToPrefs(context, PREF_SIM_INFO_OBJECT, new Gson().toJson(simInfo));
        } else {
            removeFromPrefs(context, PREF_SIM_INFO_OBJECT);
        }
    }

    public static SimInfo getTrackingSimInfoObject(@NonNull Context context) {
        // A missing key yields the "" default, which maps to null below. The cast holds because a
        // String default routes the read through getString.
        @SuppressWarnings("ConstantConditions") String simInfoObject = (String) getFromPrefs(context, PREF_SIM_INFO_OBJECT, "");
        if (!simInfoObject.isEmpty()) {
            return new Gson().fromJson(simInfoObject, SimInfo.class);
        } else {
            return null;
        }
    }

    public static void setIsCallTrackActive(@NonNull Context context, boolean isCallTrackActive) {
        // false is never written; removing the key gives the same false through the getter's
        // default.
        if (isCallTrackActive) {
            saveToPrefs(context, PREF_IS_CALL_TRACK_ACTIVE, true);
        } else {
            removeFromPrefs(context, PREF_IS_CALL_TRACK_ACTIVE);
        }
    }

    public static boolean getIsCallTrackActive(@NonNull Context context) {
        // getFromPrefs returns a boxed Boolean here because the default is Boolean. The cast
        // unboxes it, and an absent key reads as false.
        @SuppressWarnings("ConstantConditions") boolean isCallTrackActive = (boolean) getFromPrefs(context, PREF_IS_CALL_TRACK_ACTIVE, false);
        return isCallTrackActive;
    }

    public static void setIsTrackAllSim(@NonNull Context context, boolean isTrackAllSim) {
        // This is stored the same way as the call-track flag: only true is written, and false
        // clears the key.
        if (isTrackAllSim) {
            saveToPrefs(context, PREF_IS_TRACK_ALL_SIM, true);
        } else {
            removeFromPrefs(context, PREF_IS_TRACK_ALL_SIM);
        }
    }

    public static boolean getIsTrackAllSim(@NonNull Context context) {
        // The default of false covers both an absent key and a cleared preference file.
        @SuppressWarnings("ConstantConditions") boolean isTrackAllSim = (boolean) getFromPrefs(context, PREF_IS_TRACK_ALL_SIM, false);
        return isTrackAllSim;
    }

}

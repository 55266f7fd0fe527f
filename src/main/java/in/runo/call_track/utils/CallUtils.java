/*
 * Places outgoing calls on a chosen SIM and reads the device call log into CallLogItem objects.
 * The two static dialing methods build an ACTION_CALL intent and may attach a phone account handle
 * taken from TelecomManager's call-capable accounts, which getPhoneAccountHandleList returns only
 * when READ_PHONE_STATE is granted. The call-log readers first check READ_CALL_LOG, then query
 * CallLog.Calls with the shared PROJECTION. They convert second-based epochs to the provider's
 * milliseconds and map each row's account id to a 1-based position in the list from
 * CommonUtils.getSimCards. Without the permission they show a toast and return null or an empty
 * list, and query failures are logged and swallowed. isGoogleDialer separately checks whether the
 * system dialer is one fixed package.
 */
package in.runo.call_track.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import in.runo.call_track.R;
import in.runo.call_track.models.CallLogItem;
import in.runo.call_track.models.SimInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Static methods take their Context as an argument, while the call-log readers and isGoogleDialer
 * use the Context given to the constructor, so an instance must be built before reading logs.
 */
public class CallUtils {

    /**
     * Used by every instance method for permission checks, the content resolver, string resources
     * and toasts.
     */
    private final Context mContext;
    private static final String TAG = "CT:CallUtils";

    /**
     * Intent extra keys that makePhoneCallNew fills with the same slot index. All twenty keys are
     * written on every call with a non-negative index.
     */
    private static final String[] simSlotKeys = {"extra_asus_dial_use_dualsim", "com.android.phone.extra.slot",
            "slot", "simslot", "sim_slot", "subscription", "Subscription", "phone", "com.android.phone.DialingMode",
            "simSlot", "slot_id", "simId", "simnum", "phone_type", "slotId", "slotIdx", "call_card", "dial_mode",
            "original_slot_id", "originalSlot"};


    /**
     * Column order is a contract: every reader fetches values by position with getString, getInt
     * or getLong, so reordering or inserting a column means updating every index in this class.
     */
    private static final String[] PROJECTION = {
            CallLog.Calls.NUMBER,         // 0
            CallLog.Calls.TYPE,           // 1
            CallLog.Calls.DATE,           // 2
            CallLog.Calls.DURATION,       // 3
            CallLog.Calls.CACHED_NAME,    // 4
            CallLog.Calls.PHONE_ACCOUNT_ID    // 5
    };


    public CallUtils(Context context) {
        mContext = context;
    }


    /**
     * Dials simInfo.phoneNumber. When simInfo.index is at least -4 it tries to pin the call to a
     * phone account: by a subscription id match, else by list position, else the first handle. The
     * CALL_PHONE check sits inside that branch, so for a lower index the intent is started with no
     * account extra and no check.
     */
    public static void makePhoneCall(Context context, SimInfo simInfo) {
        LogUtils.getInstance().d(TAG, "Calling " + simInfo.phoneNumber + " from subId " + simInfo.subscriptionId +
                " in sim slot " + simInfo.slotNumber);
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + simInfo.phoneNumber));
        // Needed so startActivity works from a context that is not an Activity, such as a service
        // or the application context.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (simInfo.index >= -4) {
            List<PhoneAccountHandle> phoneAccountHandles = getPhoneAccountHandleList(context);
            LogUtils.getInstance().d(TAG, "Phone Handle list count: " + (phoneAccountHandles == null ? 0 : phoneAccountHandles.size()));

            // A null list (READ_PHONE_STATE not granted) or an empty one leaves the intent without
            // an account extra.
            if (phoneAccountHandles != null && phoneAccountHandles.size() > 0) {
                PhoneAccountHandle handle = phoneAccountHandles.get(0);
                // Matching by id runs only for a positive subscription id and when the first
                // handle's id is non-empty. It is a substring test in list order: subscriptionId 3
                // picks the first handle whose id contains "3" anywhere, and if none does the
                // first handle stays.
                if (simInfo.subscriptionId > 0 && !handle.getId().isEmpty()) {
                    for (PhoneAccountHandle accountHandle : phoneAccountHandles) {
                        if (accountHandle.getId().contains(String.valueOf(simInfo.subscriptionId))) {
                            handle = accountHandle;
                            break;
                        }
                    }
                } else if (simInfo.index >= 0) {
                    // In this branch the handle is chosen by list position using simInfo.index. A
                    // negative index, the default choice, keeps the first handle.
                    handle = phoneAccountHandles.get(simInfo.index);
                }
                // Every available handle id is logged, followed by the chosen one, so a wrong SIM
                // choice can be traced in the logs.
                for (PhoneAccountHandle callerId : phoneAccountHandles) {
                    LogUtils.getInstance().d(TAG, "PhoneAccountHandle iccId " + callerId.getId());
                }
                LogUtils.getInstance().d(TAG, "Matched Phone Handle iccId " + handle.getId());


                // The chosen account goes into the standard telecom extra read by the system when
                // placing the call.
                callIntent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
            }
            // Without CALL_PHONE the method returns silently; starting ACTION_CALL without that
            // permission would raise a SecurityException.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        context.startActivity(callIntent);
    }

    /**
     * Dials the phoneNumber argument rather than simInfo.phoneNumber. A non-negative simInfo.index
     * is written under every key in simSlotKeys together with two fixed boolean extras. On API 23
     * and above it also selects the phone account at that list position. Unlike makePhoneCall, the
     * CALL_PHONE check runs on every path before startActivity.
     */
    public static void makePhoneCallNew(Context context, SimInfo simInfo, String phoneNumber) {
        LogUtils.getInstance().d(TAG, "Calling " + phoneNumber + " from subId " + simInfo.subscriptionId +
                " in sim slot " + simInfo.slotNumber);
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (simInfo.index >= 0) {
            callIntent.putExtra("com.android.phone.force.slot", true);
            callIntent.putExtra("Cdma_Supp", true);

            // Add all slots, just in case.
            for (String slotKey : simSlotKeys) {
                // Each key gets the same value: with index 1, the value 1 is stored under all
                // twenty keys.
                callIntent.putExtra(slotKey, simInfo.index);
            }

        }

        // The account lookup is gated to API 23, where TelecomManager.getCallCapablePhoneAccounts
        // exists. A negative index skips it entirely, so no account extra is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && simInfo.index >= 0) {
            List<PhoneAccountHandle> phoneAccountHandles = getPhoneAccountHandleList(context);
            LogUtils.getInstance().d(TAG, "Phone Handle list count: " + (phoneAccountHandles == null ? 0 : phoneAccountHandles.size()));

            if (phoneAccountHandles != null && phoneAccountHandles.size() > 0) {
                PhoneAccountHandle handle = phoneAccountHandles.get(0);
                // An index past the end of the list throws here; the catch logs it and the first
                // handle is kept. For example, index 2 with two accounts falls back to the account
                // at position 0.
                try {
                    handle = phoneAccountHandles.get(simInfo.index);
                } catch (Exception e) {
                    LogUtils.getInstance().e(TAG, e.toString());
                }
                LogUtils.getInstance().d(TAG, "Matched Phone Handle iccId " + handle.getId());


                callIntent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
            }
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        context.startActivity(callIntent);
    }

    /**
     * Returns the call-capable accounts, or null when READ_PHONE_STATE is missing. The dialing
     * methods here treat null like an empty list and add no account extra.
     */
    static List<PhoneAccountHandle> getPhoneAccountHandleList(Context context) {
        List<PhoneAccountHandle> phoneAccountHandleList = null;
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            phoneAccountHandleList = telecomManager.getCallCapablePhoneAccounts();
        }
        return phoneAccountHandleList;
    }


    /**
     * The gate shared by every call-log reader; each shows a toast instead of querying when this
     * is false.
     */
    private boolean isCallLogPermissionGiven() {
        return (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED);
    }

    /*
     * This queries contentResolver to get the call log data between the given startEpoch and endEpoch in seconds
     * */
    public List<CallLogItem> queryCallLogs(long startEpoch, long endEpoch, String subscriptionId, String iccId, boolean getAllCallLogs) {
        // The returned list is created up front, so every failure path (no permission, no rows,
        // exception) yields an empty list rather than null.
        Cursor cursor = null;
        List<CallLogItem> callLogList = new ArrayList<>();
        if (isCallLogPermissionGiven()) {
            try {
                ContentResolver contentResolver = mContext.getContentResolver();
                String query = CallLog.Calls.DATE + " BETWEEN ? AND ?";
                // Epochs arrive in seconds, but CallLog.Calls.DATE is in milliseconds: startEpoch
                // 1700 becomes "1700000". BETWEEN includes both ends.
                String[] queryArgs = new String[]{String.valueOf(startEpoch * 1000), String.valueOf(endEpoch * 1000)};

                cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, PROJECTION,
                        query, queryArgs, CallLog.Calls.DEFAULT_SORT_ORDER);


                // If the provider returns a null cursor, getCount throws; the catch logs it and
                // the empty list is returned.
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        // The SIM list is fetched once, only when there is at least one row, and
                        // reused for every row.
                        List<SimInfo> simInfos = CommonUtils.getSimCards(mContext, true);
                        do {
                            long callDate = cursor.getLong(2);
                            int callType = cursor.getInt(1);
                            String phoneNumber = cursor.getString(0);
                            int callDuration = cursor.getInt(3);
                            String name = cursor.getString(4);
                            String subId = cursor.getString(5);
                            int simSlot = 0;
                            String simNumber = "";
                            // simSlot is the 1-based position of the first SIM whose subscription
                            // id, as text, equals the row's account id. For example, account id
                            // "2" matching the second SIM in the list gives simSlot 2. With no
                            // match, simSlot stays 0 and simNumber stays empty.
                            for (int i = 0; i < simInfos.size(); i++) {
                                if (Objects.equals(String.valueOf(simInfos.get(i).subscriptionId), cursor.getString(5))) {
                                    simSlot = i + 1;
                                    simNumber = simInfos.get(i).phoneNumber;
                                    break;
                                }
                            }

                            // The item gets both the second-precision epoch (callDate / 1000) and
                            // the raw millisecond date. For example, 1700500 ms gives 1700 s.
                            CallLogItem callLogItem = new CallLogItem(phoneNumber,
                                    callType,
                                    callDate / 1000,
                                    callDuration,
                                    name,
                                    subId,
                                    callDate, simSlot, simNumber);
                            // A row is kept if the device is not dual SIM, if the caller asked for
                            // all logs, or if its account id equals either the given subscription
                            // id or the given iccId. Otherwise, a row without an account id
                            // included, it is only logged and dropped.
                            if (!CommonUtils.isDualSim(mContext) || getAllCallLogs || callLogItem.getSubId() != null
                                    && (callLogItem.getSubId().equals(subscriptionId) || callLogItem.getSubId().equals(iccId))) {
                                callLogList.add(callLogItem);
                            } else {
                                LogUtils.getInstance().d(TAG, "Ignoring the call log of subId " + callLogItem.getSubId() +
                                        " expected subId " + subscriptionId);
                            }

                        } while (cursor.moveToNext());
                    }
                } else {
                    // The query and its millisecond arguments are logged so an empty window can be
                    // checked against the stored dates.
                    LogUtils.getInstance().d(TAG, " Query " + query + " query args " + Arrays.toString(queryArgs));
                    LogUtils.getInstance().d(TAG, "No records found - queryCallLogs");
                }

            } catch (Exception ex) {
                LogUtils.getInstance().e(TAG, ex.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            // Without READ_CALL_LOG a toast is shown and the still-empty list is returned.
            Toast.makeText(mContext, mContext.getString(R.string.call_log_permissions_not_given), Toast.LENGTH_LONG).show();
        }
        return callLogList;

    }

    /**
     * Returns the newest missed call from phoneNumber whose date falls in the inclusive window
     * from startEpoch to endEpoch seconds. It returns null on no match, on error or without
     * READ_CALL_LOG. The number must equal the stored number column exactly.
     */
    public CallLogItem getMissedCallBefore(String phoneNumber, long startEpoch, long endEpoch) {
        Cursor cursor = null;
        long callDate;
        int callType;
        String phoneNo;
        String name;
        String subId;
        int duration;
        // query and queryArgs are declared outside the try so the catch block can log them even
        // when the query itself fails.
        String query = "";
        String[] queryArgs = new String[]{};
        if (isCallLogPermissionGiven()) {
            try {
                ContentResolver contentResolver = mContext.getContentResolver();
                // REJECTED_TYPE and BLOCKED_TYPE exist from API 24, so only there are declined and
                // blocked calls counted along with missed ones.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    query = "(type = " + CallLog.Calls.MISSED_TYPE + " OR type = " +
                            CallLog.Calls.REJECTED_TYPE + " OR type = " +
                            CallLog.Calls.BLOCKED_TYPE + ") AND number = ? AND date BETWEEN ? AND ?";
                } else {
                    query = CallLog.Calls.TYPE + " = " + CallLog.Calls.MISSED_TYPE + " AND number = ? AND date BETWEEN ? AND ?";
                }

                queryArgs = new String[]{phoneNumber, String.valueOf(startEpoch * 1000), String.valueOf(endEpoch * 1000)};

                // From API 30 the one-row cap is passed as a "limit" URI query parameter. Older
                // versions append " limit 1;" to the sort-order string instead. Either way, the
                // default order is newest first, so the row kept is the latest.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Uri uri = CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter("limit", "1").build();
                    cursor = contentResolver.query(uri, PROJECTION, query, queryArgs, CallLog.Calls.DEFAULT_SORT_ORDER);
                } else {
                    cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, PROJECTION,
                            query, queryArgs, CallLog.Calls.DEFAULT_SORT_ORDER + " limit 1;");
                }

                // At most one row is expected, so only the first is read; the column order follows
                // PROJECTION.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    callDate = cursor.getLong(2);
                    callType = cursor.getInt(1);
                    phoneNo = cursor.getString(0);
                    name = cursor.getString(4);
                    subId = cursor.getString(5);
                    duration = cursor.getInt(3);
                    int simSlot = 0;
                    String simNumber = "";
                    // Same SIM mapping as queryCallLogs: the 1-based list position on a
                    // subscription id match, else 0 and an empty number.
                    List<SimInfo> simInfos = CommonUtils.getSimCards(mContext, true);
                    for (int i = 0; i < simInfos.size(); i++) {
                        if (Objects.equals(String.valueOf(simInfos.get(i).subscriptionId), cursor.getString(5))) {
                            simSlot = i + 1;
                            simNumber = simInfos.get(i).phoneNumber;
                            break;
                        }
                    }
                    return new CallLogItem(phoneNo,
                            callType,
                            callDate / 1000,
                            duration,
                            name,
                            subId,
                            callDate, simSlot, simNumber);

                } else {
                    // On no match, the single newest call of any kind is logged beside the query
                    // and arguments, which helps show why the filter missed.
                    List<CallLogItem> latestCallLogs = getLatestCallLogs(1);
                    if (latestCallLogs != null && latestCallLogs.size() > 0) {
                        LogUtils.getInstance().d(TAG, latestCallLogs.get(0).toString());
                    }
                    LogUtils.getInstance().d(TAG, " Query " + query + " query args " + Arrays.toString(queryArgs));
                    LogUtils.getInstance().d(TAG, "No records found - getMissedCallBefore");
                }
            } catch (Exception ex) {
                LogUtils.getInstance().e(TAG, ex.toString());
                LogUtils.getInstance().d(TAG, " Query " + query + " query args " + Arrays.toString(queryArgs));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.call_log_permissions_not_given), Toast.LENGTH_LONG).show();
        }
        // Reached after no match, after an exception, or when the permission is missing.
        return null;

    }


    /**
     * Same lookup as getMissedCallBefore but limited to outgoing calls, returning the newest one
     * in the window. When nothing matches, it returns null without logging the query.
     */
    public CallLogItem getOutgoingCallBefore(String phoneNumber, long startEpoch, long endEpoch) {
        Cursor cursor = null;
        long callDate;
        int callType;
        String phoneNo;
        String name;
        String subId;
        int duration;
        if (isCallLogPermissionGiven()) {
            try {
                // The window bounds are inclusive and converted from seconds to milliseconds, the
                // same as in the other window queries.
                String query = "type = " + CallLog.Calls.OUTGOING_TYPE + " AND number = ? AND date BETWEEN ? AND ?";
                String[] queryArgs = new String[]{phoneNumber, String.valueOf(startEpoch * 1000), String.valueOf(endEpoch * 1000)};

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Uri uri = CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter("limit", "1").build();
                    cursor = mContext.getContentResolver().query(uri, PROJECTION,
                            query, queryArgs, CallLog.Calls.DEFAULT_SORT_ORDER);
                } else {
                    cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, PROJECTION,
                            query, queryArgs, CallLog.Calls.DEFAULT_SORT_ORDER + " limit 1;");
                }

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    callDate = cursor.getLong(2);
                    callType = cursor.getInt(1);
                    phoneNo = cursor.getString(0);
                    name = cursor.getString(4);
                    subId = cursor.getString(5);
                    duration = cursor.getInt(3);
                    int simSlot = 0;
                    String simNumber = "";
                    List<SimInfo> simInfos = CommonUtils.getSimCards(mContext, true);
                    for (int i = 0; i < simInfos.size(); i++) {
                        if (Objects.equals(String.valueOf(simInfos.get(i).subscriptionId), cursor.getString(5))) {
                            simSlot = i + 1;
                            simNumber = simInfos.get(i).phoneNumber;
                            break;
                        }
                    }
                    CallLogItem callLogItem = new CallLogItem(phoneNo,
                            callType,
                            callDate / 1000,
                            duration,
                            name,
                            subId,
                            callDate, simSlot, simNumber);
                    // Only the last four characters of the number are logged: "9876543210" is
                    // logged as "3210". Numbers of four or fewer characters are logged whole.
                    String mPhoneNo = callLogItem.getNumber();
                    if (mPhoneNo != null && mPhoneNo.length() > 4) {
                        mPhoneNo = mPhoneNo.substring(mPhoneNo.length() - 4);
                    }
                    LogUtils.getInstance().d(TAG, "Matched phone number from log is " + mPhoneNo + " with getCallEpoch " + callLogItem.getCallEpoch());
                    return callLogItem;
                }
            } catch (Exception ex) {
                LogUtils.getInstance().e(TAG, ex.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.call_log_permissions_not_given), Toast.LENGTH_LONG).show();
            // Besides the toast, a log entry records the missing permission for this path.
            LogUtils.getInstance().e(TAG, "Call logs permission is not given. Please open App Info and allow all permissions");
        }
        return null;
    }

    /**
     * Returns the earliest outgoing call to phoneNumber in the inclusive second-based window. It
     * returns null on no match, on error, or without READ_CALL_LOG.
     */
    public CallLogItem queryOutgoingCallLogs(String phoneNumber, long startEpoch, long endEpoch) {
        Cursor cursor = null;
        long callDate;
        int callType;
        String phoneNo;
        String name;
        String subId;
        int duration;
        CallLogItem callLogItem = null;
        if (isCallLogPermissionGiven()) {
            try {
                String query = "type = " + CallLog.Calls.OUTGOING_TYPE + " AND number = ? AND date BETWEEN ? AND ?";
                String[] queryArgs = new String[]{phoneNumber, String.valueOf(startEpoch * 1000), String.valueOf(endEpoch * 1000)};

                // Unlike the other single-row lookups, this sorts by date ascending, so it returns
                // the earliest outgoing call in the window.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Uri uri = CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter("limit", "1").build();
                    cursor = mContext.getContentResolver().query(uri, PROJECTION, query, queryArgs, "date ASC");
                } else {
                    cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, PROJECTION,
                            query, queryArgs, "date ASC limit 1;");
                }

                // The row count is not checked. With no match, the cursor ends up past the end,
                // getLong throws, and the catch sets the result to null.
                cursor.moveToNext();

                callDate = cursor.getLong(2);
                callType = cursor.getInt(1);
                phoneNo = cursor.getString(0);
                name = cursor.getString(4);
                subId = cursor.getString(5);
                duration = cursor.getInt(3);
                int simSlot = 0;
                String simNumber = "";
                // Same subscription-id mapping to a 1-based SIM position as the other single-row
                // readers.
                List<SimInfo> simInfos = CommonUtils.getSimCards(mContext, true);
                for (int i = 0; i < simInfos.size(); i++) {
                    if (Objects.equals(String.valueOf(simInfos.get(i).subscriptionId), cursor.getString(5))) {
                        simSlot = i + 1;
                        simNumber = simInfos.get(i).phoneNumber;
                        break;
                    }
                }
                callLogItem = new CallLogItem(phoneNo,
                        callType,
                        callDate / 1000,
                        duration,
                        name,
                        subId,
                        callDate, simSlot, simNumber);
                // Like getOutgoingCallBefore, only the last four characters of the matched number
                // are logged.
                String mPhoneNo = callLogItem.getNumber();
                if (mPhoneNo != null && mPhoneNo.length() > 4) {
                    mPhoneNo = mPhoneNo.substring(mPhoneNo.length() - 4);
                }
                LogUtils.getInstance().d(TAG, "Matched phone number from log is " + mPhoneNo + " with getCallEpoch " + callLogItem.getCallEpoch());

            } catch (Exception ex) {
                LogUtils.getInstance().e(TAG, ex.toString());
                // Any failure, including an empty result, leaves the method returning null.
                callLogItem = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.call_log_permissions_not_given), Toast.LENGTH_LONG).show();
            return null;
        }

        return callLogItem;
    }

    /**
     * Returns the newest outgoing call to phoneNumber across the whole log, with no time window.
     * It returns null when there is none, on error, or without READ_CALL_LOG.
     */
    public CallLogItem getLastOutgoingCall(String phoneNumber) {
        Cursor cursor = null;
        CallLogItem callLogItem = null;
        long callDate;
        int callType;
        String phoneNo;
        String name;
        String subId;
        int duration;
        if (isCallLogPermissionGiven()) {
            ContentResolver contentResolver = mContext.getContentResolver();
            try {

                String query = "number = ? AND type = " + CallLog.Calls.OUTGOING_TYPE;
                String[] queryArgs = new String[]{phoneNumber};

                // The one-row cap follows the same API 30 split as the other single-row readers,
                // and the default sort keeps the latest call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Uri uri = CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter("limit", "1").build();
                    cursor = contentResolver.query(uri, PROJECTION,
                            query, queryArgs, CallLog.Calls.DEFAULT_SORT_ORDER);
                } else {
                    cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, PROJECTION,
                            query, queryArgs, CallLog.Calls.DEFAULT_SORT_ORDER + " limit 1;");
                }

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    callDate = cursor.getLong(2);
                    callType = cursor.getInt(1);
                    phoneNo = cursor.getString(0);
                    name = cursor.getString(4);
                    subId = cursor.getString(5);
                    duration = cursor.getInt(3);
                    int simSlot = 0;
                    String simNumber = "";
                    List<SimInfo> simInfos = CommonUtils.getSimCards(mContext, true);
                    for (int i = 0; i < simInfos.size(); i++) {
                        if (Objects.equals(String.valueOf(simInfos.get(i).subscriptionId), cursor.getString(5))) {
                            simSlot = i + 1;
                            simNumber = simInfos.get(i).phoneNumber;
                            break;
                        }
                    }
                    callLogItem = new CallLogItem(phoneNo,
                            callType,
                            callDate / 1000,
                            duration,
                            name,
                            subId,
                            callDate, simSlot, simNumber);
                    // The stored number must equal the requested string exactly; otherwise the
                    // mismatch is logged at info level and null is returned.
                    if (!callLogItem.getNumber().equals(phoneNumber)) {
                        LogUtils.getInstance().i(TAG, "Phone number " + callLogItem.getNumber() + " doesn't match with the requested phone number " + phoneNumber);
                        return null;
                    }
                    String mPhoneNo = callLogItem.getNumber();
                    if (mPhoneNo != null && mPhoneNo.length() > 4) {
                        mPhoneNo = mPhoneNo.substring(mPhoneNo.length() - 4);
                    }
                    LogUtils.getInstance().d(TAG, "Matched phone number from log is " + mPhoneNo + " with getCallEpoch " + callLogItem.getCallEpoch());

                } else {
                    // With no outgoing call to this number at all, callLogItem stays null and is
                    // returned as such.
                    LogUtils.getInstance().d(TAG, "No records found - getLastOutgoingCall");
                }
            } catch (Exception ex) {
                LogUtils.getInstance().e(TAG, ex.toString());
                // The item is discarded on any exception, even if it had already been built.
                callLogItem = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else {
            Toast.makeText(mContext, mContext.getString(R.string.call_log_permissions_not_given), Toast.LENGTH_LONG).show();
            LogUtils.getInstance().e(TAG, "Call logs permission is not given. Please open App Info and allow all permissions");
        }
        return callLogItem;
    }

    /**
     * Returns the newest call involving phoneNumber strictly before endEpoch seconds, optionally
     * of a single type. It returns null on no match, on error or without READ_CALL_LOG.
     */
    public CallLogItem getLastCall(long endEpoch, String phoneNumber, int callType) {
        Cursor cursor = null;
        long callDate;
        String ct;
        String phoneNo;
        String name;
        String subId;
        int duration;
        String query = "";
        String[] queryArgs = new String[]{};
        if (isCallLogPermissionGiven()) {
            ContentResolver contentResolver = mContext.getContentResolver();
            try {
                ct = "";
                // -1 means no filter on the call type
                if (callType != -1) {
                    // callType is concatenated into the SQL text, while the number and date stay
                    // bound arguments. For example, callType 2 gives "type = 2 AND number = ? AND
                    // date < ?".
                    ct = "type = " + callType + " AND ";
                }
                query = ct + "number = ? AND date < ?";
                // The comparison is strict, so a call stored at exactly endEpoch * 1000 ms is
                // excluded.
                queryArgs = new String[]{phoneNumber, String.valueOf(endEpoch * 1000)};

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Uri uri = CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter("limit", "1").build();
                    cursor = contentResolver.query(uri, PROJECTION,
                            query, queryArgs, CallLog.Calls.DEFAULT_SORT_ORDER);
                } else {
                    cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, PROJECTION,
                            query, queryArgs, CallLog.Calls.DEFAULT_SORT_ORDER + " limit 1;");
                }

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    callDate = cursor.getLong(2);
                    phoneNo = cursor.getString(0);
                    name = cursor.getString(4);
                    subId = cursor.getString(5);
                    duration = cursor.getInt(3);
                    int simSlot = 0;
                    String simNumber = "";
                    List<SimInfo> simInfos = CommonUtils.getSimCards(mContext, true);
                    for (int i = 0; i < simInfos.size(); i++) {
                        if (Objects.equals(String.valueOf(simInfos.get(i).subscriptionId), cursor.getString(5))) {
                            simSlot = i + 1;
                            simNumber = simInfos.get(i).phoneNumber;
                            break;
                        }
                    }

                    // The type is read from the row rather than from the argument, so a call found
                    // with callType -1 reports its real type.
                    return new CallLogItem(phoneNo,
                            cursor.getInt(1),
                            callDate / 1000,
                            duration,
                            name,
                            subId,
                            callDate, simSlot, simNumber);


                } else {
                    LogUtils.getInstance().d(TAG, " Query " + query + " query args " + Arrays.toString(queryArgs));
                    LogUtils.getInstance().d(TAG, "No records found - getLastCall");
                }
            } catch (Exception ex) {
                LogUtils.getInstance().e(TAG, ex.toString());
                // The query is logged after the error so a malformed selection can be seen.
                LogUtils.getInstance().d(TAG, " Query " + query + " query args " + Arrays.toString(queryArgs));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else {
            Toast.makeText(mContext, mContext.getString(R.string.call_log_permissions_not_given), Toast.LENGTH_LONG).show();
        }
        return null;
    }

    /**
     * Returns up to limit newest calls of any kind, in default order. It returns null, not an
     * empty list, when the cursor has no rows, on error, or without READ_CALL_LOG.
     */
    public List<CallLogItem> getLatestCallLogs(int limit) {
        Cursor cursor = null;
        if (isCallLogPermissionGiven()) {
            ContentResolver contentResolver = mContext.getContentResolver();
            // No selection and no arguments are passed, so the number of rows returned is bounded
            // only by limit.
            String query = "";
            String[] queryArgs = new String[]{};
            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On API 30 and above, limit travels as a URI parameter. Older versions append
                    // it to the sort order, so limit 5 gives the default order followed by " limit
                    // 5;".
                    Uri uri = CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter("limit", String.valueOf(limit)).build();
                    cursor = contentResolver.query(uri, PROJECTION,
                            query, queryArgs, CallLog.Calls.DEFAULT_SORT_ORDER);
                } else {
                    cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, PROJECTION,
                            query, queryArgs, CallLog.Calls.DEFAULT_SORT_ORDER + " limit " + limit + ";");
                }

                if (cursor.getCount() > 0) {
                    List<CallLogItem> latestCallLogs = new ArrayList<>();
                    if (cursor.moveToFirst()) {
                        // The SIM list is loaded once and reused while iterating over the rows.
                        List<SimInfo> simInfos = CommonUtils.getSimCards(mContext, true);
                        do {

                            long callDate = cursor.getLong(2);
                            int callType = cursor.getInt(1);
                            String phoneNumber = cursor.getString(0);
                            int callDuration = cursor.getInt(3);
                            String name = cursor.getString(4);
                            String subId = cursor.getString(5);
                            int simSlot = 0;
                            String simNumber = "";
                            for (int i = 0; i < simInfos.size(); i++) {
                                // SIM matching here is broader than in the other readers: the
                                // account id may equal a SIM's iccId, its subscription id, or its
                                // slot number as text. The first SIM in list order that matches
                                // any of the three sets simSlot.
                                if (Objects.equals(simInfos.get(i).iccId, cursor.getString(5)) ||
                                        Objects.equals(String.valueOf(simInfos.get(i).subscriptionId), cursor.getString(5)) ||
                                        Objects.equals(String.valueOf(simInfos.get(i).slotNumber), cursor.getString(5))) {
                                    simSlot = i + 1;
                                    simNumber = simInfos.get(i).phoneNumber;
                                    break;
                                }
                            }
                            CallLogItem callLogItem = new CallLogItem(phoneNumber,
                                    callType,
                                    callDate / 1000,
                                    callDuration,
                                    name,
                                    subId,
                                    callDate, simSlot, simNumber);

                            latestCallLogs.add(callLogItem);


                        } while (cursor.moveToNext());
                    }
                    // Returned from inside the try; the finally block still closes the cursor.
                    return latestCallLogs;

                } else {
                    LogUtils.getInstance().d(TAG, " Query " + query + " query args " + Arrays.toString(queryArgs));
                    LogUtils.getInstance().d(TAG, "No records found - getLatestCallLogs");

                }
            } catch (Exception ex) {
                LogUtils.getInstance().e(TAG, ex.toString());
                LogUtils.getInstance().d(TAG, " Query " + query + " query args " + Arrays.toString(queryArgs));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else {
            Toast.makeText(mContext, mContext.getString(R.string.call_log_permissions_not_given), Toast.LENGTH_LONG).show();
        }
        return null;
    }

    /*
    This checks whether the system dialer is the Google dialer
     */
    public boolean isGoogleDialer() {
        boolean isGoogleDialer = false;
        TelecomManager telecomManager = null;
        // TelecomManager is fetched from API 23 but used only from API 29, where
        // getSystemDialerPackage exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            telecomManager = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String systemDefaultDialer = telecomManager.getSystemDialerPackage();
            // A null package from the system leaves the result false.
            if (systemDefaultDialer != null) {
                LogUtils.getInstance().d(TAG, "systemDefaultDialer: " + systemDefaultDialer);
                isGoogleDialer = Objects.equals(systemDefaultDialer, "com.google.android.dialer");
            }
        } else {
            final PackageManager packageManager = mContext.getPackageManager();
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            // Before API 29, the first app that handles ACTION_DIAL and carries FLAG_SYSTEM
            // decides the answer. Non-system handlers are skipped, and if none is a system app the
            // result is false.
            final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
            if (!list.isEmpty()) {
                for (ResolveInfo ri : list) {
                    ActivityInfo activityInfo = ri.activityInfo;
                    try {
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(activityInfo.packageName, 0);
                        if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                            String systemDefaultDialer = applicationInfo.packageName;
                            LogUtils.getInstance().d(TAG, "systemDefaultDialer: " + systemDefaultDialer);
                            return Objects.equals(systemDefaultDialer, "com.google.android.dialer");
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        return isGoogleDialer;
                    }
                }
            }
        }
        return isGoogleDialer;
    }


}

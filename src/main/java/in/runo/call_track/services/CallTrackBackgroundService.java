/*
 * Runs as a foreground service that turns the phone's call-state broadcasts into call events for
 * Dart. onStartCommand dispatches on the intent's action: enabling saves the chosen SIM to
 * preferences, registers a CallStateReceiver and starts the PhoneCallListener, which both report
 * to onPhoneStateChanged. Each report is posted to the main thread, where handlePhoneState keeps
 * the current call in callStateInfo and subIdAndState. An ended call is looked up in the call log
 * a second later. Every event is packed as JSON into an Intent and handed to
 * CallTrackBackgroundExecutor, which runs the Dart callback.
 */
package in.runo.call_track.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import in.runo.call_track.R;
import in.runo.call_track.interfaces.OnPhoneCallsListener;
import in.runo.call_track.models.Call;
import in.runo.call_track.models.CallLogItem;
import in.runo.call_track.models.CallStateInfo;
import in.runo.call_track.models.CallStateTypes;
import in.runo.call_track.models.CallTrackInfo;
import in.runo.call_track.models.SimInfo;
import in.runo.call_track.models.SubIdAndState;
import in.runo.call_track.receivers.CallStateReceiver;
import in.runo.call_track.receivers.PhoneCallListener;
import in.runo.call_track.utils.CallUtils;
import in.runo.call_track.utils.CommonUtils;
import in.runo.call_track.utils.Constants;
import in.runo.call_track.utils.ContextHolder;
import in.runo.call_track.utils.LogUtils;
import in.runo.call_track.utils.NotificationHelper;
import in.runo.call_track.utils.PermissionsManager;
import in.runo.call_track.utils.PrefKeys;
import in.runo.call_track.utils.PrefUtils;

import java.util.Date;

/**
 * Follows the phone's calls on the tracked SIM while call tracking is on, and hands each call event
 * to the Dart background callback through CallTrackBackgroundExecutor.
 */
public class CallTrackBackgroundService extends BaseService implements OnPhoneCallsListener {
    private static final String TAG = "CT:CallTrackService";
    private static final int NOTIFICATION_ID = 1;
    /**
     * The phone dates a call-log row when the call began, a moment before its broadcast, so a row
     * is looked for this many seconds either side of the call.
     */
    private static final long CALL_LOG_MARGIN_SECONDS = 10;
    /**
     * The phone writes a call's row a moment after the call ends.
     */
    private static final long CALL_LOG_DELAY_MS = 1000;

    private final PhoneCallListener phoneCallListener = new PhoneCallListener();
    /**
     * handlePhoneState reads a current state of -1 as idle.
     */
    private final SubIdAndState subIdAndState = new SubIdAndState();
    /**
     * The call in progress. It is replaced by a fresh object when a call ends, so the delayed
     * sendCallEnd still reads the ended call unchanged.
     */
    private CallStateInfo callStateInfo = new CallStateInfo();
    private CallStateReceiver callStateReceiver;
    private CallTrackBackgroundExecutor backgroundExecutor;
    /**
     * Keeps all state handling on the main thread and holds the delayed call-end posts that
     * onDestroy clears.
     */
    private Handler mainHandler;

    /**
     * Nothing stored reads back as "" and 0.
     */
    public static CallTrackInfo getCallTrackInfo(Context context) {
        // The casts expect a String and two longs, which is how setCallTrackInfo saves them.
        return new CallTrackInfo((String) PrefUtils.getFromPrefs(context, PrefKeys.TRACK_PHONE_NUMBER, ""),
                (Long) PrefUtils.getFromPrefs(context, PrefKeys.DISPATCHER_CALLBACK_HANDLE_KEY, 0L),
                (Long) PrefUtils.getFromPrefs(context, PrefKeys.CODE_CALLBACK_HANDLE_KEY, 0L));
    }

    /**
     * Saves under the keys that getCallTrackInfo reads, so a restart without an action tracks with
     * these values.
     */
    public static void setCallTrackInfo(Context context, CallTrackInfo callTrackInfo) {
        PrefUtils.saveToPrefs(context, PrefKeys.TRACK_PHONE_NUMBER, callTrackInfo.phoneNumber);
        PrefUtils.saveToPrefs(context, PrefKeys.DISPATCHER_CALLBACK_HANDLE_KEY, callTrackInfo.dispatcherHandle);
        PrefUtils.saveToPrefs(context, PrefKeys.CODE_CALLBACK_HANDLE_KEY, callTrackInfo.callbackHandle);
    }

    public static boolean areAllPermissionsEnabled(Context context) {
        return PermissionsManager.getInstance().arePermissionsGranted(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here as well, so ContextHolder has a context when the service runs without the
        // plugin attached.
        ContextHolder.setApplicationContext(getApplicationContext());
        mainHandler = new Handler(Looper.getMainLooper());
        // One executor per service instance. disableCallTrack and onDestroy both destroy it.
        backgroundExecutor = new CallTrackBackgroundExecutor(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        LogUtils.getInstance().d(TAG, "onStartCommand " + action);
        if (action == null) {
            // A restart by the system or by ServiceStarter goes on with the stored settings.
            if (PrefUtils.getIsCallTrackActive(this)) {
                enableCallTrack(getCallTrackInfo(this).phoneNumber);
            }
        } else {
            switch (action) {
                case "enable_call_track":
                case "re_enable_call_track":
                    // Both actions take the same path, because enableCallTrack may run again on a
                    // live service.
                    enableCallTrack(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
                    break;
                case "disable_call_track":
                    // A missing extra reads as false, which ends the service.
                    disableCallTrack(intent.getBooleanExtra("isCloudTelephonyEnabled", false));
                    break;
                case "trigger_call_back_handle":
                    // The whole intent goes to the executor, as sendToDart's intents do.
                    backgroundExecutor.executeDartCallbackInBackgroundIsolate(intent);
                    break;
                default:
                    LogUtils.getInstance().w(TAG, "Ignoring unknown action " + action);
                    break;
            }
        }
        // BaseService decides the return value, and with it how the system restarts the service.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Tracks the active SIM with the given number, or all SIMs when none has it. Running it again
     * updates the receiver and restarts the listener; the Dart isolate is started once.
     */
    private void enableCallTrack(String phoneNumber) {
        SimInfo trackingSim = null;
        for (SimInfo simInfo : CommonUtils.getSimCards(this, true)) {
            if (phoneNumber != null && PhoneNumberUtils.compare(simInfo.phoneNumber, phoneNumber)) {
                trackingSim = simInfo;
                break;
            }
        }
        // A null number, or no active SIM that matches it, leaves trackingSim null, which means
        // every SIM is tracked.
        boolean isTrackAllSim = trackingSim == null;
        LogUtils.getInstance().i(TAG, "Enabling call tracking, all sims " + isTrackAllSim);
        PrefUtils.setTrackingSimInfoObject(this, trackingSim);
        PrefUtils.setIsTrackAllSim(this, isTrackAllSim);
        PrefUtils.setIsCallTrackActive(this, true);
        // Called on every enable with the same id, so a repeat updates the one notification.
        startForeground(NOTIFICATION_ID, createNotification());

        // The receiver is registered only once. Later runs update the same receiver, so a second
        // registration never delivers each broadcast twice.
        if (callStateReceiver == null) {
            callStateReceiver = new CallStateReceiver(this, trackingSim, isTrackAllSim, this);
            ContextCompat.registerReceiver(this, callStateReceiver,
                    new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED);
        } else {
            callStateReceiver.setTrackingSimInfo(trackingSim, isTrackAllSim);
        }
        // Restarted on every enable, so it follows the SIM choice just made.
        phoneCallListener.startTelephony(this, trackingSim, callStateReceiver, isTrackAllSim);

        if (backgroundExecutor.isDartBackgroundHandlerRegistered()) {
            // The isolate uses the dispatcher handle stored in preferences, not one from the
            // intent.
            backgroundExecutor.startBackgroundIsolate(this, getCallTrackInfo(this).dispatcherHandle);
        }
    }

    /**
     * Stops following calls. Unless cloud telephony keeps it for the overlay, the Dart isolate and
     * the service end too.
     */
    private void disableCallTrack(boolean isCloudTelephonyEnabled) {
        LogUtils.getInstance().i(TAG, "Disabling call tracking, cloud telephony " + isCloudTelephonyEnabled);
        // Calls are stopped first, so no new event reaches the executor that may be destroyed
        // below.
        stopFollowingCalls();
        PrefUtils.setIsCallTrackActive(this, false);
        // With cloud telephony on, the service, its notification and its isolate stay up, and only
        // call following stops.
        if (!isCloudTelephonyEnabled) {
            CallTrackBackgroundExecutor.removeCallbackHandlers();
            backgroundExecutor.destroy();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    private void stopFollowingCalls() {
        // The null check lets onDestroy run this after disableCallTrack without unregistering the
        // receiver twice.
        if (callStateReceiver != null) {
            unregisterReceiver(callStateReceiver);
            callStateReceiver = null;
        }
        phoneCallListener.stopTelephony(this);
        phoneCallListener.deRegisterForSubscriptionChanges(this);
    }

    private Notification createNotification() {
        NotificationHelper.init(this);
        // Tapping the notification opens the app's launch intent. Recent Android requires a
        // mutability flag on a PendingIntent.
        PendingIntent openApp = PendingIntent.getActivity(this, 0, CommonUtils.getLaunchIntent(this), PendingIntent.FLAG_IMMUTABLE);
        return NotificationHelper.createNotificationBuilder(this, false, openApp)
                .setContentTitle(getText(R.string.notification_title))
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        // Drops pending sendCallEnd posts, so a call that ended less than CALL_LOG_DELAY_MS before
        // destruction sends no end event.
        mainHandler.removeCallbacksAndMessages(null);
        stopFollowingCalls();
        backgroundExecutor.destroy();
        super.onDestroy();
    }

    /**
     * Called on the receiver's timer thread; the call's state is kept on the main thread.
     */
    @Override
    public void onPhoneStateChanged(int subId, int state, String incomingNumber) {
        mainHandler.post(() -> handlePhoneState(subId, state, incomingNumber));
    }

    /**
     * Turns a change of the raw state into a call event: ringing is an incoming call, off-hook after
     * ringing its answer and off-hook after idle an outgoing call. Idle ends the call, once the
     * phone has written its call-log row. A repeated state, or ringing during a call, is no event.
     */
    private void handlePhoneState(int subId, int state, String number) {
        // Example sequences. Ringing then idle gives INCOMING_STARTED, then MISSED. Ringing,
        // off-hook, idle gives INCOMING_STARTED, INCOMING_ANSWERED, then INCOMING_ENDED. Off-hook
        // then idle gives OUTGOING_STARTED, then OUTGOING_ENDED.
        int lastState = subIdAndState.getCurrentState() == -1 ? TelephonyManager.CALL_STATE_IDLE : subIdAndState.getCurrentState();
        // Ringing during a call, such as a waiting call, is ignored, so the current call's info is
        // not replaced. Idle can only follow ringing or off-hook, because idle after idle is
        // dropped here.
        if (state == lastState || (state == TelephonyManager.CALL_STATE_RINGING && lastState != TelephonyManager.CALL_STATE_IDLE)) {
            LogUtils.getInstance().d(TAG, "Ignoring state " + state + " after " + lastState);
            return;
        }
        Date now = new Date();
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            // Cleared before the end is sent, so the next call starts from idle.
            subIdAndState.reset();
            CallStateInfo endedCall = callStateInfo;
            endedCall.setState(state);
            endedCall.setCallEndDate(now);
            if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                endedCall.setComputedCallState(CallStateTypes.MISSED);
            } else if (endedCall.getComputedCallState() == CallStateTypes.INCOMING_ANSWERED) {
                endedCall.setComputedCallState(CallStateTypes.INCOMING_ENDED);
            } else {
                endedCall.setComputedCallState(CallStateTypes.OUTGOING_ENDED);
            }
            callStateInfo = new CallStateInfo();
            // The ended call is captured by reference; the fresh callStateInfo above keeps a
            // following call from changing it during the delay.
            mainHandler.postDelayed(() -> sendCallEnd(subId, endedCall), CALL_LOG_DELAY_MS);
            return;
        }
        subIdAndState.setData(subId, state);
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            callStateInfo = new CallStateInfo(now.getTime(), state, CallStateTypes.INCOMING_STARTED, number, now, null, null);
            sendCallEvent(subId, Constants.CALL_INCOMING_STARTED, callStateInfo);
        } else if (lastState == TelephonyManager.CALL_STATE_RINGING) {
            callStateInfo.setState(state);
            callStateInfo.setComputedCallState(CallStateTypes.INCOMING_ANSWERED);
            callStateInfo.setCallAnsweredDate(now);
            sendCallEvent(subId, Constants.CALL_INCOMING_ANSWERED, callStateInfo);
        } else {
            callStateInfo = new CallStateInfo(now.getTime(), state, CallStateTypes.OUTGOING_STARTED, number, now, null, null);
            sendCallEvent(subId, Constants.CALL_OUTGOING_STARTED, callStateInfo);
        }
    }

    /**
     * The ended call as its call-log row tells it; without a row, as its states timed it, where an
     * outgoing call that lasted longer than a call rings counts as answered.
     */
    private void sendCallEnd(int subId, CallStateInfo endedCall) {
        long start = CommonUtils.getSecondsFromDate(endedCall.getCallStartDate());
        // Both are in seconds, matching the margin. A call from second 1000 to 1030 searches rows
        // dated 990 to 1040.
        long end = CommonUtils.getSecondsFromDate(endedCall.getCallEndDate());
        String number = endedCall.getPhoneNumber();
        CallUtils callUtils = new CallUtils(this);
        CallLogItem callLogItem;
        String callType;
        if (endedCall.getComputedCallState() == CallStateTypes.MISSED) {
            callLogItem = callUtils.getMissedCallBefore(number, start - CALL_LOG_MARGIN_SECONDS, end + CALL_LOG_MARGIN_SECONDS);
            callType = Constants.CALL_MISSED;
        } else if (endedCall.getComputedCallState() == CallStateTypes.INCOMING_ENDED) {
            // Takes the last incoming row up to the end plus the margin. The check below drops it
            // when it began more than the margin before this call.
            callLogItem = callUtils.getLastCall(end + CALL_LOG_MARGIN_SECONDS, number, CallLog.Calls.INCOMING_TYPE);
            // The last incoming call from this number may be an earlier one.
            if (callLogItem != null && callLogItem.getCallEpoch() < start - CALL_LOG_MARGIN_SECONDS) {
                callLogItem = null;
            }
            callType = Constants.CALL_INCOMING_ENDED;
        } else {
            callLogItem = callUtils.getOutgoingCallBefore(number, start - CALL_LOG_MARGIN_SECONDS, end + CALL_LOG_MARGIN_SECONDS);
            // Compares the time from off-hook to idle in milliseconds, as Date.getTime gives it,
            // with the ring-time limit.
            callType = endedCall.getCallEndDate().getTime() - endedCall.getCallStartDate().getTime() > Constants.MAX_OUTGOING_CALLS_RING_TIME
                    ? Constants.CALL_OUTGOING_ANSWERED : Constants.CALL_OUTGOING_UNANSWERED;
        }
        if (callLogItem != null) {
            // A found row decides the event alone; the computed type and subId are then unused.
            sendToDart(new Call(callLogItem));
        } else {
            LogUtils.getInstance().d(TAG, "No call log row for the ended call " + endedCall);
            sendCallEvent(subId, callType, endedCall);
        }
    }

    private void sendCallEvent(int subId, String callType, CallStateInfo info) {
        long start = CommonUtils.getSecondsFromDate(info.getCallStartDate());
        long end = CommonUtils.getSecondsFromDate(info.getCallEndDate());
        // A missed call has zero duration. Otherwise the duration runs from the answered date to
        // the end.
        long duration = Constants.CALL_MISSED.equals(callType) ? 0 : end - CommonUtils.getSecondsFromDate(info.getCallAnsweredDate());
        SimInfo sim = null;
        // The SIM is matched by subscription id. When none matches, the event carries slot 0 and
        // an empty number.
        for (SimInfo simInfo : CommonUtils.getSimCards(this)) {
            if (simInfo.subscriptionId == subId) {
                sim = simInfo;
                break;
            }
        }
        sendToDart(new Call(callType, info.getPhoneNumber(), start, end, duration, info.getCallId(),
                sim != null ? sim.slotNumber : 0, sim != null ? sim.phoneNumber : ""));
    }

    private void sendToDart(Call call) {
        Intent intent = new Intent();
        // The Call's JSON travels as a string extra, with a type extra that marks it as call
        // details for the Dart side.
        intent.putExtra(Constants.INTENT_EXTRA_TYPE, Constants.INTENT_TYPE_CALL_DETAILS);
        intent.putExtra(Constants.INTENT_EXTRA_DATA, new Gson().toJson(call.toJson()));
        backgroundExecutor.executeDartCallbackInBackgroundIsolate(intent);
    }
}

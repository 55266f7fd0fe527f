/*
 * Receives phone-state broadcasts, defers each by 100 ms on a new Timer thread, then filters and
 * cleans it in handleIntent before passing subscription id, state and number to
 * OnPhoneCallsListener. Subscription callbacks registered by PhoneCallListener call
 * onCallStateChanged to record the tracked sim's state, which handleIntent checks broadcasts
 * against. The fields lastTrackedState, lastIgnoredState and lastTrackedPhone carry over between
 * broadcasts, so an idle broadcast without a number can reuse the earlier number. All three reset
 * whenever an idle state is handled.
 */
package in.runo.call_track.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import in.runo.call_track.interfaces.OnPhoneCallsListener;
import in.runo.call_track.models.SimInfo;
import in.runo.call_track.utils.CommonUtils;
import in.runo.call_track.utils.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Tracks call state changes from ACTION_PHONE_STATE_CHANGED broadcasts and reports them
 * to the OnPhoneCallsListener.
 * <p>
 * On dual sim devices, unless all sim cards are tracked, a broadcast is only reported when its
 * state matches the state last set through onCallStateChanged for the tracked sim.
 */

public class CallStateReceiver extends BroadcastReceiver {
    private final String TAG = "CT:CSReceiver";
    private final boolean isDualSim;

    /**
     * Written by onCallStateChanged on the callback's thread and read in handleIntent on a Timer
     * thread, hence volatile; it starts at idle, so until a callback arrives only idle broadcasts
     * pass the dual sim check.
     */
    private volatile int trackingSimCurrentState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * State of the last broadcast whose number was used; lastIgnoredState holds the state of the
     * last broadcast dropped for lacking a number.
     */
    private int lastTrackedState = TelephonyManager.CALL_STATE_IDLE;
    private int lastIgnoredState = TelephonyManager.CALL_STATE_IDLE;

    private final OnPhoneCallsListener onPhoneCallsListener;

    private String lastTrackedPhone = null;
    private SimInfo trackingSimInfo;
    private boolean isTrackAllSim = false;

    public CallStateReceiver(Context context, SimInfo trackingSimInfo, boolean isTrackAllSim,
                             OnPhoneCallsListener onPhoneCallsListener) {
        setTrackingSimInfo(trackingSimInfo, isTrackAllSim);
        this.onPhoneCallsListener = onPhoneCallsListener;
        isDualSim = CommonUtils.isDualSim(context);
    }

    public void setTrackingSimInfo(SimInfo trackingSimInfo, boolean isTrackAllSim) {
        this.trackingSimInfo = trackingSimInfo;
        this.isTrackAllSim = isTrackAllSim;
    }

    private void handleIntent(Intent intent) {
        if (!intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
            LogUtils.getInstance().w(TAG, "Ignoring intent as Call state is missing");
            return;
        }
        int state = CommonUtils.getCallStateFromString(intent.getStringExtra(TelephonyManager.EXTRA_STATE));

        if (!isTrackAllSim && isDualSim) {
            // The 100 ms delay in onReceive gives the subscription callback a chance to update
            // trackingSimCurrentState first; a broadcast whose state still differs is dropped.
            if (state != trackingSimCurrentState) {
                LogUtils.getInstance().d(TAG, "Waiting for onCallStateChanged as trackingSimCurrentState is not set");
                return;
            }
        }
        String phone;
        if (intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) == null
            || intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER).isEmpty()) {
            // Example: a ringing broadcast with number 98765 sets lastTrackedState to ringing and
            // lastTrackedPhone to 98765; a following idle broadcast without a number finds
            // lastIgnoredState idle, unlike ringing, so it is reported with 98765.
            if (lastIgnoredState != lastTrackedState
                && lastIgnoredState == TelephonyManager.CALL_STATE_IDLE
                && state == TelephonyManager.CALL_STATE_IDLE
                && lastTrackedPhone != null
                && !lastTrackedPhone.isEmpty()) {
                LogUtils.getInstance().w(TAG, "Missing phone for idle state. Using last tracked phone " + intent);
                phone = lastTrackedPhone;
                lastTrackedState = state;
            } else {
                lastIgnoredState = state;
                LogUtils.getInstance().d(TAG, "Ignoring the intent as phone number is null " + intent);
                return;
            }
        } else {
            phone = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

            if (phone != null) {
                // Strips spaces and parentheses, so "+91 (98) 765" becomes "+9198765".
                phone = phone
                        .replaceAll(" ", "")
                        .replace("(", "")
                        .replace(")", "")
                        .trim();
            }
            lastTrackedState = state;
            lastTrackedPhone = phone;
        }

        // The number for this report is already held in phone, so clearing here starts the next
        // call with no carried-over number or state.
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            lastTrackedPhone = null;
            lastTrackedState = TelephonyManager.CALL_STATE_IDLE;
            lastIgnoredState = TelephonyManager.CALL_STATE_IDLE;
        }

        // When all sims are tracked the id passed is -10 rather than a subscription id.
        onPhoneCallsListener.onPhoneStateChanged(isTrackAllSim ? -10 :
                trackingSimInfo.subscriptionId, state, phone);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Each matching broadcast gets its own Timer, so handleIntent runs on that Timer's thread
        // rather than the main thread.
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            // Handle the broadcast after a short delay
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    LogUtils.getInstance().d(TAG, "*********** On Receive ************");
                    handleIntent(intent);
                }
            }, 100);

        }
    }

    /**
     * subId is only logged; the stored state is what handleIntent compares broadcasts against.
     */
    public void onCallStateChanged(int subId, int state) {
        LogUtils.getInstance().d(TAG,
                "onCallStateChanged subId " + subId + " state " + state);
        trackingSimCurrentState = state;
    }
}

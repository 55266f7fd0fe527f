/*
 * Registers a call-state callback on the tracked sim's subscription so that CallStateReceiver
 * learns that sim's state. It also registers a subscription-change listener that stops the
 * background service when the sim count changes. startTelephony makes sure the calling thread has
 * a Looper. startTelephonyInternal then checks READ_PHONE_STATE, stops any earlier run and
 * registers a TelephonyCallback on API 31 and later or a PhoneStateListener before that. Each
 * manager and callback it registers share one index in parallel lists, which stopTelephony walks
 * to unregister them before clearing the lists and removing the subscription listener.
 */
package in.runo.call_track.receivers;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import in.runo.call_track.models.SimInfo;
import in.runo.call_track.utils.CommonUtils;
import in.runo.call_track.utils.ContextHolder;
import in.runo.call_track.utils.LogUtils;
import in.runo.call_track.utils.PermissionsManager;
import in.runo.call_track.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public class PhoneCallListener {
    private static final String TAG = "CT:PhoneCallListener";
    /**
     * Parallel lists: index i of mTelephonyManagers pairs with index i of mTelephonyCallback on
     * API 31 and later, or of mPhoneStatesListeners below it; only one of those two lists fills on
     * a given device.
     */
    private final ArrayList<PhoneStateListener> mPhoneStatesListeners = new ArrayList<>();
    private final ArrayList<TelephonyCallback> mTelephonyCallback = new ArrayList<>();
    private final ArrayList<TelephonyManager> mTelephonyManagers = new ArrayList<>();
    private MyOnSubscriptionChangedListener myOnSubscriptionChangedListener = null;
    /**
     * Set true as soon as the permission check passes, even if no callback is then registered, and
     * set false only when permission is missing or stopTelephony runs to its end.
     */
    private boolean isStarted = false;

    public boolean isStarted() {
        return isStarted;
    }

    public void startTelephony(Context context, SimInfo trackingSimInfo, CallStateReceiver callStateReceiver,
                               boolean isTrackAllSim) {
        // A PhoneStateListener built with the no-argument constructor delivers on the current
        // thread's Looper, so without one a new thread prepares a Looper and then loops, staying
        // alive to host those callbacks.
        if (Looper.myLooper() == null) {
            new Thread(() -> {
                Looper.prepare();
                startTelephonyInternal(context, trackingSimInfo, callStateReceiver, isTrackAllSim);
                Looper.loop();
            }).start();
        } else {
            startTelephonyInternal(context, trackingSimInfo, callStateReceiver, isTrackAllSim);
        }
    }

    private void startTelephonyInternal(Context context, SimInfo trackingSimInfo, CallStateReceiver callStateReceiver,
                                        boolean isTrackAllSim) {
        LogUtils.getInstance().i(TAG, "Starting telephony now");

        // Without the permission nothing is registered, yet control still reaches
        // registerForSubscriptionChanges at the end; the early returns below skip that call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !(PermissionsManager.getInstance().hasPermissions(context,
                new String[]{Manifest.permission.READ_PHONE_STATE}))) {
            isStarted = false;
        } else {
            // Stopping first keeps a restart from leaving duplicate registrations in the lists.
            if (isStarted()) {
                LogUtils.getInstance().d(TAG, "Stopping previously running PhoneCallListener");
                stopTelephony(context);
            }
            isStarted = true;

            List<SimInfo> simInfoList = CommonUtils.getSimCards(context);
            if (simInfoList.size() == 0) {
                LogUtils.getInstance().e(TAG, "Sim cards are unavailable on the device");
                return;
            }

            boolean isDualSim = CommonUtils.isDualSim(context);

            // No per-sim callback is registered when every sim is tracked, when there is one sim,
            // or below API 24, where createForSubscriptionId is not available.
            if (isTrackAllSim || !isDualSim || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                LogUtils.getInstance().d(TAG, isTrackAllSim && isDualSim ?
                        "So sim preference, as tracking all the sim cards" : "Single sim mode");
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager == null) {
                    LogUtils.getInstance().e(TAG, "Unable to startTelephony as telephonyManager is null");
                    return;
                }
                LogUtils.getInstance().d(TAG, "Dual sim enabled");
                try {
                    // Only the sim matching trackingSimInfo's subscription id gets a callback; if
                    // none matches, the lists stay empty while isStarted stays true.
                    for (SimInfo simInfo : simInfoList) {
                        if (simInfo.subscriptionId == trackingSimInfo.subscriptionId) {
                            LogUtils.getInstance().d(TAG, "Enabling the call tracking on " + trackingSimInfo.subscriptionId);
                            // A manager scoped to one subscription reports only that sim's call
                            // state.
                            TelephonyManager scTM = telephonyManager.createForSubscriptionId(trackingSimInfo.subscriptionId);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                MyTelephonyCallback myTelephonyCallback = new MyTelephonyCallback(
                                        trackingSimInfo.subscriptionId, callStateReceiver);
                                // The main executor makes onCallStateChanged run on the main
                                // thread.
                                scTM.registerTelephonyCallback(context.getMainExecutor(), myTelephonyCallback);
                                mTelephonyManagers.add(scTM);
                                mTelephonyCallback.add(myTelephonyCallback);
                            } else {
                                PhoneStateListener myPhoneStateListener = new PhoneStateListener() {
                                    @Override
                                    public void onCallStateChanged(int state, String incomingNumber) {
                                        super.onCallStateChanged(state, incomingNumber);
                                        callStateReceiver.onCallStateChanged(trackingSimInfo.subscriptionId, state);
                                    }
                                };
                                scTM.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

                                mTelephonyManagers.add(scTM);
                                mPhoneStatesListeners.add(myPhoneStateListener);
                            }
                        } else {
                            LogUtils.getInstance().d(TAG, "Ignoring the call tracking on "
                                    + simInfo.subscriptionId);
                        }
                    }

                    LogUtils.getInstance().d(TAG,
                            isStarted() ? "Started the telephony" :
                                    "Failed to start the telephony");
                } catch (Exception e) {
                    // Registrations made before the exception stay in the lists, so stopTelephony
                    // can still remove them.
                    LogUtils.getInstance().e(TAG, e.toString());
                }
            }
        }

        registerForSubscriptionChanges(context, isTrackAllSim);
    }

    public void registerForSubscriptionChanges(Context context, boolean isTrackAllSim) {
        // Skipped when all sims are tracked and below API 22, where the subscription listener API
        // does not exist; the null check below keeps at most one registration.
        if (isTrackAllSim || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return;

        if (myOnSubscriptionChangedListener == null) {
            SubscriptionManager localSubscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            myOnSubscriptionChangedListener = new MyOnSubscriptionChangedListener();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                localSubscriptionManager.addOnSubscriptionsChangedListener(context.getMainExecutor(), myOnSubscriptionChangedListener);
            } else {
                localSubscriptionManager.addOnSubscriptionsChangedListener(myOnSubscriptionChangedListener);
            }
        } else {
            LogUtils.getInstance().d(TAG, "Already registered for subscription changes");
        }
    }

    public void deRegisterForSubscriptionChanges(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                && myOnSubscriptionChangedListener != null) {
            SubscriptionManager localSubscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            localSubscriptionManager.removeOnSubscriptionsChangedListener(myOnSubscriptionChangedListener);
            // Clearing the field lets a later registerForSubscriptionChanges register again.
            myOnSubscriptionChangedListener = null;
        }
    }

    public void stopTelephony(Context context) {
        // When nothing was started or registered, this returns without touching the subscription
        // listener or isStarted.
        if (!isStarted
                || (mTelephonyManagers.size() <= 0 && mTelephonyCallback.size() <= 0 && mPhoneStatesListeners.size() <= 0)) {
            return;
        }

        LogUtils.getInstance().i(TAG, "Stopping the telephony");

        // The SDK check picks whichever callback list was filled at start, matched to the manager
        // by index.
        for (int i = 0; i < mTelephonyManagers.size(); i++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mTelephonyManagers.get(i).unregisterTelephonyCallback(mTelephonyCallback.get(i));
            } else {
                mTelephonyManagers.get(i).listen(mPhoneStatesListeners.get(i), PhoneStateListener.LISTEN_NONE);
            }
        }

        mTelephonyManagers.clear();
        mPhoneStatesListeners.clear();
        mTelephonyCallback.clear();

        deRegisterForSubscriptionChanges(context);
        isStarted = false;
    }

    /**
     * Static, so it gets a context through ContextHolder, which ServiceStarter fills on each
     * broadcast it receives.
     */
    static class MyOnSubscriptionChangedListener extends SubscriptionManager.OnSubscriptionsChangedListener {
        MyOnSubscriptionChangedListener() {
            super();
        }

        /**
         * Compares getSimCardsCount with the size of a fresh sim list: for example 2 before and 1
         * now stops CallTrackBackgroundService, while equal counts, inactive call tracking, a null
         * context or a list of zero sims leave it running.
         */
        @Override
        public void onSubscriptionsChanged() {
            LogUtils.getInstance().d(TAG, "Subscriptions has changed");
            Context context = ContextHolder.getApplicationContext();
            if (context != null) {
                if (!PrefUtils.getIsCallTrackActive(context)) {
                    LogUtils.getInstance().d(TAG, "Ignoring Subscriptions changes as call tracking is not active");
                    return;
                }

                int existingSimCount = CommonUtils.getSimCardsCount(context);
                List<SimInfo> simInfoList = CommonUtils.getSimCards(context, true);
                int newSimCount = simInfoList.size();
                if (newSimCount == 0) {
                    LogUtils.getInstance().d(TAG, "Ignoring Subscriptions changes as both the sim cards are removed");
                    return;
                }
                if (existingSimCount != newSimCount) {
                    LogUtils.getInstance().d(TAG, "existingSimCount " + existingSimCount + " " +
                            "newSimCount " + newSimCount);
                    ServiceStarter.stopServices(context);
                    return;
                } else {
                    LogUtils.getInstance().d(TAG, "Ignoring Subscriptions changes as Sim cards are not changed");
                }
            } else {
                LogUtils.getInstance().d(TAG, "Ignoring Subscriptions changes as context is null");
            }
            LogUtils.getInstance().d(TAG, "Ignoring Subscriptions changes");
        }
    }

    /**
     * API 31 and later counterpart of the anonymous PhoneStateListener, forwarding the
     * subscription id it was built with.
     */
    static class MyTelephonyCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        int subId;
        CallStateReceiver callStateReceiver;

        public MyTelephonyCallback(int subId, CallStateReceiver callStateReceiver) {
            this.subId = subId;
            this.callStateReceiver = callStateReceiver;
        }

        @Override
        public void onCallStateChanged(int state) {
            // This callback gives no number, so the number still comes from the broadcast handled
            // by CallStateReceiver.
            callStateReceiver.onCallStateChanged(subId, state);
        }
    }

}

/*
 * Callback receiving a phone state change tagged with a subscription id and number.
 */
package in.runo.call_track.interfaces;

public interface OnPhoneCallsListener {
    void onPhoneStateChanged(int subId, int state, String incomingNumber);
}

/*
 * Mutable snapshot of one call's progress: the raw TelephonyManager state, a derived
 * CallStateTypes value, the number, and the start, answer and end dates. The date getters never
 * return null; they substitute the current time or the start date when a date is unset, so callers
 * can compute spans at any stage. deepCopy produces a second object with the same field values.
 */
package in.runo.call_track.models;

import android.telephony.TelephonyManager;

import java.util.Date;

public class CallStateInfo {
    private long callId;
    private int state;
    private CallStateTypes computedCallState;
    private String phoneNumber;
    private Date callStartDate;
    private Date callAnsweredDate;
    private Date callEndDate;

    /**
     * A fresh record starts idle with its start date set to now, and reuses that millisecond
     * timestamp as its call id, e.g. a start time of 5000 ms gives call id 5000.
     */
    public CallStateInfo() {
        this.computedCallState = CallStateTypes.IDLE;
        this.state = TelephonyManager.CALL_STATE_IDLE;
        this.callStartDate = new Date();
        callId = this.callStartDate.getTime();
    }

    public CallStateInfo(long callId, int state, CallStateTypes computedCallState, String number, Date callStart, Date callAnswered, Date callEnd) {
        this.callId = callId;
        this.state = state;
        this.computedCallState = computedCallState;
        this.phoneNumber = number;
        this.callStartDate = callStart;
        this.callAnsweredDate = callAnswered;
        this.callEndDate = callEnd;
    }

    public long getCallId() {
        return callId;
    }

    public void setCallId(long callId) {
        this.callId = callId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Date getCallStartDate() {
        return (callStartDate == null) ? new Date() : callStartDate;
    }

    public void setCallStartDate(Date callStartDate) {
        this.callStartDate = callStartDate;
    }

    public Date getCallAnsweredDate() {
        // With no answer date the start date is returned, so answer time minus start time is 0.
        return (callAnsweredDate == null) ? getCallStartDate() : callAnsweredDate;
    }

    public void setCallAnsweredDate(Date callAnsweredDate) {
        this.callAnsweredDate = callAnsweredDate;
    }

    public Date getCallEndDate() {
        // An unset end date yields a new Date of the current time on every call, so repeated reads
        // return later values.
        return (callEndDate == null) ? new Date() : callEndDate;
    }

    public void setCallEndDate(Date callEndDate) {
        this.callEndDate = callEndDate;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public CallStateTypes getComputedCallState() {
        return computedCallState;
    }

    public void setComputedCallState(CallStateTypes computedCallState) {
        this.computedCallState = computedCallState;
    }

    public String toString() {
        return "State " + this.state + " callId " + this.callId + " phone " + this.phoneNumber + " computedCallState " + this.computedCallState + " callStart " + this.callStartDate.getTime();
    }

    /**
     * Copies the raw fields, not the getter fallbacks, so unset dates remain null in the copy.
     */
    public CallStateInfo deepCopy() {
        return new CallStateInfo(
                this.callId,
                this.state,
                this.computedCallState,
                this.phoneNumber,
                this.callStartDate,
                this.callAnsweredDate,
                this.callEndDate
        );
    }
}

/*
 * Immutable holder for one call log entry, carrying the caller number, numeric log type, start
 * epoch, duration, contact name and the SIM that handled it. Call's second constructor reads it
 * through the getters to build a Call record.
 */
package in.runo.call_track.models;

public class CallLogItem {
    private final String number;
    private final int callType;
    private final long callEpoch;
    private final int duration;
    private final String name;
    /**
     * The subscription id is kept as a string, unlike the int slot index beside it.
     */
    private final String subId;
    private final int slotId;
    private final long callId;
    private final String simNumber;

    /**
     * callId comes before slotId in this parameter list, the reverse of the field order, so
     * callers must follow this order.
     */
    public CallLogItem(String number, int callType, long callEpoch, int duration, String name, String subId, long callId, int slotId, String simNumber) {
        this.number = number;
        this.callType = callType;
        this.callEpoch = callEpoch;
        this.duration = duration;
        this.name = name;
        this.subId = subId;
        this.callId = callId;
        this.slotId = slotId;
        this.simNumber = simNumber;
    }

    public long getCallId() {
        return callId;
    }

    public String getNumber() {
        return number;
    }

    public int getCallType() {
        return callType;
    }

    public long getCallEpoch() {
        return callEpoch;
    }

    public int getDuration() {
        return duration;
    }

    public String getSubId() {
        return subId;
    }

    public int getSlotId() {
        return slotId;
    }

    public String getSimNumber() {
        return simNumber;
    }

    /**
     * Debug text with the caller number; the SIM's own number stays out of the log.
     */
    public String toString() {
        return "callId " + callId + " number " + number + " callType " + callType + " callEpoch " + callEpoch + " duration " + duration + " name " + name + " subId " + subId + " slotId " + slotId;
    }
}

/*
 * Immutable, serializable call record that is built either from raw fields or from a CallLogItem,
 * and flattened by toJson into a string-keyed map. The CallLogItem path turns the numeric call log
 * type into a string event name and derives the end time from the start and the duration.
 */
package in.runo.call_track.models;

import android.provider.CallLog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Call implements Serializable {

    private final String callType;
    private final String phoneNumber;
    private final long callStartEpoch;
    private final long callEndEpoch;
    private final long duration;
    private final long callId;
    private final int slotId;
    private final String simNumber;

    public Call(String callType, String phoneNumber, long callStartEpoch, long callEndEpoch, long duration, long callId, int slotId, String simNumber) {
        this.callType = callType;
        this.phoneNumber = phoneNumber;
        this.callStartEpoch = callStartEpoch;
        this.callEndEpoch = callEndEpoch;
        this.duration = duration;
        this.callId = callId;
        this.slotId = slotId;
        this.simNumber = simNumber;
    }

    /**
     * Copies the log entry's fields through its getters; the item's contact name and subscription
     * id string are not carried over.
     */
    public Call(CallLogItem callLogItem) {
        this.callId = callLogItem.getCallId();
        this.phoneNumber = callLogItem.getNumber();
        this.callStartEpoch = callLogItem.getCallEpoch();
        this.duration = callLogItem.getDuration();
        this.slotId = callLogItem.getSlotId();
        this.simNumber = callLogItem.getSimNumber();

        int callType = callLogItem.getCallType();

        // End is start plus duration with no other adjustment, e.g. start 1000 and duration 30
        // give an end of 1030.
        this.callEndEpoch = this.callStartEpoch + this.duration;

        // Unknown call log types are reported as answered outgoing calls
        switch (callType) {
            case CallLog.Calls.INCOMING_TYPE:
                this.callType = "call_in_ended";
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                // Duration 0 gives call_out_unanswered, and duration 5 gives call_out_answered.
                this.callType = (this.duration > 0) ? "call_out_answered" : "call_out_unanswered";
                break;
            // Missed, rejected and blocked entries all collapse to the single call_missed event.
            case CallLog.Calls.MISSED_TYPE:
            case CallLog.Calls.REJECTED_TYPE:
            case CallLog.Calls.BLOCKED_TYPE:
                this.callType = "call_missed";
                break;
            default:
                this.callType = "call_out_answered";
                break;
        }
    }

    /**
     * Builds a new HashMap on each call; slot and SIM number use the same sim_info_ keys as
     * SimInfo.toJson.
     */
    public Map<String, Object> toJson() {
        Map<String, Object> data = new HashMap<>();

        data.put("call_type", callType);
        data.put("phone_number", phoneNumber);
        data.put("call_start_epoch", callStartEpoch);
        data.put("call_end_epoch", callEndEpoch);
        data.put("call_duration", duration);
        data.put("call_id", callId);
        data.put("sim_info_slot_number", slotId);
        data.put("sim_info_phone_number", simNumber);

        return data;
    }
}

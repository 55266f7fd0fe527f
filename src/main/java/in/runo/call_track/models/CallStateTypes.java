/*
 * Derived call phases, combining direction with started, answered, missed or ended.
 */
package in.runo.call_track.models;

public enum CallStateTypes {
        IDLE,
        INCOMING_STARTED,
        INCOMING_ANSWERED,
        OUTGOING_STARTED,
        MISSED,
        INCOMING_ENDED,
        OUTGOING_ENDED,
    }

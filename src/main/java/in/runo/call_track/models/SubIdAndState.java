/*
 * Tracks the subscription and phone state of the current event, using -1 for unset, and keeps the
 * state that was current before the last reset.
 */
package in.runo.call_track.models;

import in.runo.call_track.utils.LogUtils;

public class SubIdAndState {
    private int subId = -1;
    private int currentState = -1;
    private int lastState = -1;

    public void setData(int subId, int state) {
        this.subId = subId;
        this.currentState = state;
    }

    /**
     * Moves the current state into lastState, e.g. setData(2, 1) followed by reset leaves
     * lastState at 1; a second reset then sets lastState to -1.
     */
    public void reset() {
        this.subId = -1;
        this.lastState = this.currentState;
        this.currentState = -1;
        LogUtils.getInstance().d("CT:SubIdAndState", "Resetting the subIdAndState");
    }

    public int getCurrentState() {
        return currentState;
    }

    public int getLastState() {
        return lastState;
    }

    public int getSubId() {
        return subId;
    }
}

/*
 * Value object pairing a phone number with two long handles, compared by all three fields.
 */
package in.runo.call_track.models;

import java.util.Objects;

public class CallTrackInfo {
    public String phoneNumber;
    public long dispatcherHandle;
    public long callbackHandle;

    public CallTrackInfo(String phoneNumber, long dispatcherHandle, long callbackHandle) {
        this.phoneNumber = phoneNumber;
        this.dispatcherHandle = dispatcherHandle;
        this.callbackHandle = callbackHandle;
    }

    /**
     * Objects are equal only when they have the same class and all three fields match;
     * Objects.equals lets two null numbers match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CallTrackInfo that = (CallTrackInfo) o;
        return dispatcherHandle == that.dispatcherHandle && callbackHandle == that.callbackHandle && Objects.equals(phoneNumber, that.phoneNumber);
    }

    /**
     * Hashes the same fields as equals; mutating the public fields after using the object as a
     * hash key makes lookups miss it.
     */
    @Override
    public int hashCode() {
        return Objects.hash(phoneNumber, dispatcherHandle, callbackHandle);
    }
}

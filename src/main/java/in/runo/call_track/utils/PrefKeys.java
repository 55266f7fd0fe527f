/*
 * String keys for stored preferences: two callback handles, the tracking-enabled flag and the
 * tracked phone number.
 */
package in.runo.call_track.utils;

public class PrefKeys {

    public static final String DISPATCHER_CALLBACK_HANDLE_KEY = "DISPATCHER_CALLBACK_HANDLE_KEY";
    public static final String CODE_CALLBACK_HANDLE_KEY = "CODE_CALLBACK_HANDLE_KEY";
    public static final String IS_CALL_TRACK_ENABLED = "IS_CALL_TRACK_ENABLED";
    public static final String TRACK_PHONE_NUMBER = "TRACK_PHONE_NUMBER";
}

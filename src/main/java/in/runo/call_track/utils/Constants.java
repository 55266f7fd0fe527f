/*
 * Holds the shared string keys, names and limits used by the plugin. These cover channel names,
 * call-event names, keys for intent extras and for the preference file, and a ring-time limit. It
 * also lists recorder package names and the recording folders searched per recorder or device
 * maker. Members without the public modifier are visible only inside this utils package.
 */
package in.runo.call_track.utils;

public class Constants {
    /**
     * The background channel name is the main channel name with "/background" appended.
     */
    public static final String CHANNEL_NAME = "in.runo.call_track";
    public static final String BACKGROUND_CHANNEL_NAME = "in.runo.call_track/background";
    public static final String BACKGROUND_CALLBACK = "background_callback";
    public static final String CONNECTION_STATUS = "connection_status";
    public static final String CONNECTION_STATE = "connection_state";
    public static final String CONNECTION_DETAILS = "connection_details";

    /**
     * Event names for the stages of an outgoing call; incoming and missed events follow the same
     * lowercase underscore style.
     */
    public static final String CALL_OUTGOING_STARTED = "call_out_started";
    public static final String CALL_OUTGOING_UNANSWERED = "call_out_unanswered";
    public static final String CALL_OUTGOING_ANSWERED = "call_out_answered";

    public static final String CALL_INCOMING_STARTED = "call_in_started";
    public static final String CALL_INCOMING_ANSWERED = "call_in_answered";
    public static final String CALL_INCOMING_ENDED = "call_in_ended";

    public static final String CALL_MISSED = "call_missed";

    /**
     * Declared as a boxed Long, so callers unbox it when comparing it with primitive long values.
     */
    public static final Long MAX_OUTGOING_CALLS_RING_TIME = 30_000L;

    /**
     * INTENT_EXTRA_TYPE carries a type such as INTENT_TYPE_CALL_DETAILS, and the INTENT_DATA_*
     * strings name the individual call and SIM fields.
     */
    public static final String INTENT_EXTRA_DATA = "intent_data";
    public static final String INTENT_EXTRA_TYPE = "intent_type";
    public static final String INTENT_TYPE_CALL_DETAILS = "call_details";
    public static final String INTENT_DATA_CALL_ID = "call_id";
    public static final String INTENT_DATA_UNIQUE_ID = "unique_id";
    public static final String INTENT_DATA_CALL_START_EPOCH = "call_start_epoch";
    public static final String INTENT_DATA_CALL_END_EPOCH = "call_end_epoch";
    public static final String INTENT_DATA_CALL_DURATION = "call_duration";
    public static final String INTENT_DATA_CALL_TYPE = "call_type";
    public static final String INTENT_DATA_PHONE_NUMBER = "phone_number";
    /**
     * These SIM keys mirror the fields CommonUtils reads into SimInfo: slot, ICC id, subscription
     * id, carrier name, number and default-data flag.
     */
    public static final String INTENT_DATA_SIM_SLOT_NUMBER = "sim_info_slot_number";
    public static final String INTENT_DATA_SIM_ICC_ID = "sim_info_icc_id";
    public static final String INTENT_DATA_SIM_SUB_ID = "sim_info_subscriber_id";
    public static final String INTENT_DATA_SIM_CARRIER_NAME = "sim_info_carrier_name";
    public static final String INTENT_DATA_SIM_PHONE_NUMBER = "sim_info_phone_number";
    public static final String INTENT_DATA_SIM_IS_DEFAULT_INTERNET = "sim_info_is_default_internet";

    /**
     * Package-private, unlike most values here, so only classes in this utils package can read it.
     */
    static final Long ACCEPTED_TIME_DIFF = 4_000L;

    /**
     * The first string is the preference file name; the three after it are keys stored inside that
     * file.
     */
    public static final String SHARED_PREF_CALL_TRACK = "CALL_TRACK_SHARED_PREF";
    public static final String CALL_RECORDING_FOLDER_PATH = "CALL_RECORDING_FOLDER_PATH";
    public static final String CALL_RECORDING_FOLDER_URI = "CALL_RECORDING_FOLDER_URI";
    public static final String CALL_RECORDING_FILE_EXTENSION = "CALL_RECORDING_FILE_EXTENSION";

    /**
     * Package-private names matched exactly by CommonUtils.isAutoCallRecorderInstalled and
     * isCubeCallRecorderInstalled.
     */
    static final String AUTO_CALL_RECORDER_PACKAGE_NAME = "com.appstar.callrecorder";
    static final String CUBE_CALL_RECORDER_PACKAGE_NAME = "com.catalinagroup.callrecorder";
    /**
     * Relative folder paths using '/' separators; some contain spaces, so they must be joined to a
     * base path as whole strings.
     */
    static final String RECORDINGS_DIRECTORY_CUBE_CALL_RECORDER = "CubeCallRecorder/All";
    static final String RECORDINGS_DIRECTORY_AUTO_CALL_RECORDER = "CallRecordings";
    static final String RECORDINGS_DIRECTORY_XIAOMI = "MIUI/sound_recorder/call_rec";
    static final String RECORDINGS_DIRECTORY_SAMSUNG = "Call";
    static final String RECORDINGS_DIRECTORY_HUAWEI = "Sounds/CallRecord";
    static final String RECORDINGS_DIRECTORY_REALME = "Music/Recordings/Call Recordings";
    static final String RECORDINGS_DIRECTORY_OPPO = "Recording/Call Recording";
    static final String RECORDINGS_DIRECTORY_VIVO = "Record/Call";
    static final String RECORDINGS_DIRECTORY_ONEPLUS = "Record/PhoneRecord";
}

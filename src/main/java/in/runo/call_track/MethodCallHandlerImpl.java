/*
 * Serves a Flutter method channel that uses the JSON codec: onMethodCall matches each method name
 * in a switch and answers through the channel's Result. Most branches read a JSONArray of
 * positional arguments, reach the tracking service by intents, preferences, SIM, call-log or file
 * helpers, and reply at once. Three branches instead obtain a Play services Task that a shared
 * cached thread pool resolves, and a listener added after the switch sends the reply. Audio
 * compression runs through FFmpegKit under a one-minute timeout, with an AtomicBoolean keeping it
 * to one reply. startListening must come first, since it supplies the context most branches use.
 */
package in.runo.call_track;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.SessionState;
import com.arthenica.ffmpegkit.Statistics;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.runo.call_track.models.Call;
import in.runo.call_track.models.CallLogItem;
import in.runo.call_track.models.CallTrackInfo;
import in.runo.call_track.models.SimInfo;
import in.runo.call_track.services.CallTrackBackgroundService;
import in.runo.call_track.utils.CallUtils;
import in.runo.call_track.utils.CommonUtils;
import in.runo.call_track.utils.Constants;
import in.runo.call_track.utils.FileHelper;
import in.runo.call_track.utils.LogUtils;
import in.runo.call_track.utils.PermissionsManager;
import in.runo.call_track.utils.PrefUtils;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public class MethodCallHandlerImpl implements MethodChannel.MethodCallHandler {
    private static final String TAG = "CT:MethodCallHandlerImpl";
    /**
     * Shared by getFileName, getTodayFiles and getLastFiveCallLogs. A cached pool creates threads
     * on demand and reuses idle ones, so several blocking lookups can run at once while the
     * channel thread returns straight away.
     */
    ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    /**
     * Application context, set only by startListening and null before it. Most branches call
     * methods on it or pass it on.
     */
    private Context context;
    /**
     * Non-null only between startListening and stopListening; startListening uses it to notice a
     * channel that was never detached.
     */
    private MethodChannel channel;
    /**
     * Set from outside through setActivity and may be null. setCallRecordingsTrackFolder checks
     * it, while checkPermissions passes it on as it is.
     */
    private Activity mActivity;

    /**
     * Leaves context, channel and activity null; startListening and setActivity fill them later.
     */
    MethodCallHandlerImpl() {
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

        LogUtils.getInstance().d(TAG, "FG Method call is " + call.method);

        // Set only by branches whose answer comes later. When either Task is non-null after the
        // switch, its completion listener sends the reply, so those branches must not reply on
        // success.
        Task<String> futureResult = null;
        // List-valued counterpart, set only by the getTodayFiles branch.
        Task<List<String>> futureListResult = null;
        switch (call.method) {
            case "startCallTrackService":
                // Positional arguments are phone number, minimum duration and maximum duration.
                // Each duration goes through String.valueOf and Long.parseLong, so 30 gives 30,
                // while 30.5 or a missing index throws and the catch replies false.
                try {
                    LogUtils.getInstance().d(TAG, String.valueOf(call.arguments));
                    JSONArray args = (JSONArray) call.arguments;
                    if (args != null) {
                        String phoneNumber = String.valueOf(args.get(0));
                        long minDuration =  Long.parseLong(String.valueOf(args.get(1)));
                        long maxDuration = Long.parseLong(String.valueOf(args.get(2)));
                        LogUtils.getInstance().i(TAG, "Starting call tracking functionality");
                        if(context == null){
                            LogUtils.getInstance().i(TAG, "applicationContext is null");
                        }
                        CallTrackInfo callTrackInfo = new CallTrackInfo(phoneNumber, minDuration, maxDuration);
                        CallTrackInfo previousCallTrackInfo = CallTrackBackgroundService.getCallTrackInfo(context);
                        // The stored info is left untouched only when a number was stored before
                        // and equals() holds against the new info. Example: the same number with
                        // the same two durations sends re_enable_call_track. Any change, or an
                        // empty stored number, takes the else path.
                        if (!previousCallTrackInfo.phoneNumber.isEmpty() && previousCallTrackInfo.equals(callTrackInfo)){
                            //No need to do the below methods and restart the service as previous data is same as what was passed
                            LogUtils.getInstance().i(TAG, "Skipping the startCallTrackService, as callTrackInfo is same as the previous one");
                            // we will still start the service as the service would be restarted.
                            // So, we need to tell it to re-enable calltracking
                            Intent reenableCallTrackIntent = new Intent(context, CallTrackBackgroundService.class);
                            reenableCallTrackIntent.setAction("re_enable_call_track");
                            reenableCallTrackIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, callTrackInfo.phoneNumber);
                            context.startService(reenableCallTrackIntent);
                        } else {
                            LogUtils.getInstance().i(TAG, "Call track info has been changed");
                            // The new info is stored before the enable_call_track intent is sent,
                            // and the phone number also travels on the intent as an extra.
                            CallTrackBackgroundService.setCallTrackInfo(context, callTrackInfo);
                            Intent enableCallTrackIntent = new Intent(context, CallTrackBackgroundService.class);
                            enableCallTrackIntent.setAction("enable_call_track");
                            enableCallTrackIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, callTrackInfo.phoneNumber);
                            // start first time or if data was changed
                            context.startService(enableCallTrackIntent);
                        }
                        // startService only queues the intent, so true means the intent was handed
                        // over, not that tracking has begun.
                        result.success(true);
                    } else {
                        LogUtils.getInstance().e(TAG, "Unable to start callTrackService. Arguments are null");
                        result.success(false);
                    }
                } catch (Exception exception){
                    LogUtils.getInstance().e(TAG, exception.toString());
                    result.success(false);
                }
                break;
            case "stopCallTrackService":
                LogUtils.getInstance().i(TAG, "Stopping call tracking functionality");
                Intent disableCallTrackIntent = new Intent(context, CallTrackBackgroundService.class);
                disableCallTrackIntent.setAction("disable_call_track");

                // The optional first argument is the cloud telephony flag. A missing index throws
                // JSONException, which is ignored, so the flag stays false.
                JSONArray cloudTelephonyEnableArgs = (JSONArray) call.arguments;
                Boolean isCloudTelephonyEnabled = false;

                if (cloudTelephonyEnableArgs != null) {
                    try {
                        isCloudTelephonyEnabled = (Boolean) cloudTelephonyEnableArgs.get(0);
                    } catch (JSONException ignored) {
                    }
                    LogUtils.getInstance().i(TAG, "stopCallTrackService isCloudTelephonyEnabled " + isCloudTelephonyEnabled);
                }

                // The flag is kept in two places: the cloud_telephony_data preferences, through
                // apply(), which writes to disk in the background, and an extra on the disable
                // intent. The reply does not wait for the service.
                SharedPreferences cloudTelephonySharedPreferences = context.getSharedPreferences("cloud_telephony_data", Context.MODE_PRIVATE);
                SharedPreferences.Editor cloudTelephonySharedPreferencesEditor = cloudTelephonySharedPreferences.edit();
                cloudTelephonySharedPreferencesEditor.putBoolean("isCloudTelephonyEnabled", isCloudTelephonyEnabled);
                cloudTelephonySharedPreferencesEditor.apply();

                disableCallTrackIntent.putExtra("isCloudTelephonyEnabled", isCloudTelephonyEnabled);

                // stop call track
                context.startService(disableCallTrackIntent);
                result.success(true);
                break;
            case "getRecordedCallPath":
                try {
                    // Positional arguments are folder name, number, call time and call duration.
                    JSONArray args = (JSONArray) call.arguments;
                    if (args != null) {
                        String folderName = String.valueOf(args.get(0));
                        String number = String.valueOf(args.get(1));
                        long callTime;

                        // An Integer is treated as seconds and scaled to milliseconds, so 45
                        // becomes 45000. Any other value is cast to Long and used unchanged. A
                        // value of another type throws ClassCastException, and the catch replies
                        // null.
                        if (args.get(2) instanceof Integer) {
                            callTime = (int) args.get(2) * 1000L;
                        } else {
                            callTime = ((Long) args.get(2));
                        }

                        long callDuration;

                        if (args.get(3) instanceof Integer) {
                            callDuration = (int) args.get(3) * 1000L;
                        } else {
                            callDuration = ((Long) args.get(3));
                        }

                        // A number of eight or more characters is logged by its last four only, so
                        // 9876543210 logs as 3210; shorter strings are logged whole.
                        LogUtils.getInstance().d(TAG, "Fetching call recording for " + (number.length() >= 8 ? number.substring(number.length() - 4) : number));

                        // No reply here. The listener after the switch answers with the path found
                        // or with an error.
                        futureResult = getFileName(folderName, number, callTime, callDuration);
                    } else {
                        LogUtils.getInstance().e(TAG, "Unable to get Recorded Call Path. Arguments are null");
                        result.success(null);
                    }
                } catch (Exception exception) {
                    LogUtils.getInstance().e(TAG, "Exception in getRecordedCallPath. " + exception);
                    LogUtils.getInstance().e(TAG, "Arguments are " + call.arguments);
                    result.success(null);
                }
                break;
            case "getExternalDirectoryPath":
                // Answers synchronously with whatever path the file helper returns.
                String path = FileHelper.getFileHelper().getExternalFileDirectoryNew();
                result.success(path);
                break;

            case "getLastFiveCallLogs":
                try {
                    // The method only submits work to the pool, so the reply comes through the
                    // listener after the switch. This catch sees only exceptions thrown while
                    // submitting.
                    futureResult = getLastFiveCallLogs();
                } catch (Exception exception) {
                    LogUtils.getInstance().e(TAG, "Exception in getLastFiveCallLogs. " + exception);
                    result.success(false);
                }
                break;
            case "showOverlay":
                try {
                    // Asks the service to handle trigger_call_back_handle. true confirms only that
                    // the intent was sent.
                    Intent triggerCallBackHandleIntent = new Intent(context, CallTrackBackgroundService.class);
                    triggerCallBackHandleIntent.setAction("trigger_call_back_handle");
                    context.startService(triggerCallBackHandleIntent);
                    result.success(true);
                } catch (Exception exception) {
                    LogUtils.getInstance().e(TAG, "Exception in triggering call back handle. " + exception);
                    result.success(null);
                }
                break;
            case "getLogFile":
                String logFilePath = LogUtils.getInstance().getLogFilePath();
                result.success(logFilePath);
                break;
            case "getTodayFiles":
                try {
                    // Resolved on the pool like the String lookups, but answered through the list
                    // listener after the switch.
                    futureListResult = getTodayFiles();
                } catch (Exception exception){
                    LogUtils.getInstance().e(TAG, "Exception in getTodayFiles. " + exception);
                    result.success(false);
                }
                break;
            case "getCurrentTrackedSim":
                //Method for getting the current tracked sim info
                boolean isTrackAllSim = PrefUtils.getIsTrackAllSim(context);
                if(!isTrackAllSim){
                    SimInfo trackingSim = PrefUtils.getTrackingSimInfoObject(context);
                    if(trackingSim != null) {
                        result.success(trackingSim.toJson());
                    } else {
                        result.success(null);
                    }
                } else {
                    result.success(null);
                }
                break;
            case "getSimCardDetails":
                // Each SimInfo becomes its toJson map, in the same order. An empty SIM list yields
                // an empty list, not null.
                List<SimInfo> simInfoList = CommonUtils.getSimCards(context);
                List<Map<String, Object>> simInfoDataList = new ArrayList<>();
                for (int i = 0; i < simInfoList.size(); i++) {
                    simInfoDataList.add(simInfoList.get(i).toJson());
                }
                result.success(simInfoDataList);
                break;
            case "initiateCall":
                try {
                    JSONArray args = (JSONArray) call.arguments;
                    if (args != null) {
                        String phoneNumber = String.valueOf(args.get(0));
                        SimInfo simInfo;
                        // Same choice as getCurrentTrackedSim: the stored SIM when tracking one,
                        // otherwise the placeholder below.
                        boolean isTrackAllSimCard = PrefUtils.getIsTrackAllSim(context);
                        if (!isTrackAllSimCard) {
                            simInfo = PrefUtils.getTrackingSimInfoObject(context);
                        } else {
                            simInfo = null;
                        }
                        if (simInfo == null) {
                            // no sim was specified. Initiate the call using default SimInfo.
                            simInfo = new SimInfo(-5, -5, "", -1, "", "", false);
                        }
                        // The reply is true once makePhoneCallNew returns without throwing.
                        CallUtils.makePhoneCallNew(context, simInfo, phoneNumber);
                        result.success(true);
                    } else {
                        LogUtils.getInstance().e(TAG, "Unable to initiate call. Arguments are null");
                        result.success(false);
                    }
                } catch (Exception e) {
                    LogUtils.getInstance().e(TAG, "Exception in initiating call. " + e);
                    result.success(false);
                }
                break;
            case "queryCallLogs":
                try {
                    JSONArray args = (JSONArray) call.arguments;
                    if (args != null) {
                        // The JSON decoder gives an Integer or, past the int range, a Long. A
                        // non-number throws ClassCastException, which the catch below turns into
                        // a null reply.
                        long fromDateMillis = ((Number) args.get(0)).longValue();
                        long toDateMillis = ((Number) args.get(1)).longValue();
                        // A fresh Gson is built for each call and used only for the rows below.
                        Gson gson = new GsonBuilder().create();
                        // Reassigns the boolean declared in the getCurrentTrackedSim case. A
                        // declaration in one case stays in scope for the rest of the switch block,
                        // but it must be assigned before use here.
                        isTrackAllSim = PrefUtils.getIsTrackAllSim(context);
                        SimInfo trackingSim;
                        if(isTrackAllSim){
                            // if it is true, use a placeholder SimInfo covering all sims
                            trackingSim = new SimInfo(-5,-5,"",-1,"","",false);
                        } else {
                            trackingSim = PrefUtils.getTrackingSimInfoObject(context);
                        }
                        if(trackingSim != null){
                            // The SIM's subscriptionId is passed as a string, together with its
                            // iccId and the all-SIM flag. In all-SIM mode these come from the
                            // placeholder.
                            List<CallLogItem> callLogs = new CallUtils(context).queryCallLogs(fromDateMillis, toDateMillis, String.valueOf(trackingSim.subscriptionId), trackingSim.iccId, isTrackAllSim);
                            List<String> rows = new ArrayList<>();
                            for (int i = 0; i < callLogs.size(); i++) {
                                // Each row is one JSON string. The CallLogItem is wrapped in Call,
                                // turned into a map by toJson, then serialized by Gson, so the
                                // caller receives a list of strings to decode one at a time.
                                rows.add(gson.toJson(new Call(callLogs.get(i)).toJson()));
                            }
                            result.success(rows);
                        } else {
                            // Reached only when a single SIM is tracked but none is stored.
                            LogUtils.getInstance().e(TAG, "Unable to query call logs. tracking sim is null " + fromDateMillis + ","+ toDateMillis);
                            result.success(null);
                        }
                    } else {
                        LogUtils.getInstance().e(TAG, "Unable to query call logs. Arguments are null");
                        result.success(null);
                    }
                } catch (Exception exception) {
                    LogUtils.getInstance().e(TAG, "Exception in querying call logs. " + exception);
                    result.success(null);
                }
                break;
            case "getCallRecordingsTrackFolder":
                String callTrackFolder = FileHelper.getFileHelper().getCallTrackFolder();
                result.success(callTrackFolder);
                break;
            case "setCallRecordingsTrackFolder":
                try {
                    JSONArray args = (JSONArray) call.arguments;
                    if (args != null) {
                        String folderName = String.valueOf(args.get(0));
                        // On API 30 and above the folder name is parsed as a URI and passed to
                        // openDirectory with the activity; nothing is stored in this branch. Below
                        // that, the name is stored directly as the call track folder. The reply is
                        // true either way, including when a null activity makes the step skip.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            if (mActivity != null) {
                                // Only necessary for Android 11 and above
                                PermissionsManager.getInstance().openDirectory(mActivity, Uri.parse(folderName));
                            } else {
                                LogUtils.getInstance().d(TAG, "Skipping setCallRecordingsTrackFolder as mActivity is null");
                            }
                        } else {
                            FileHelper.getFileHelper().setCallTrackFolder(folderName);
                        }

                        result.success(true);
                    } else {
                        LogUtils.getInstance().e(TAG, "Unable to set CallRecordingsTrackFolder. Arguments are null");
                        result.success(false);
                    }
                } catch (Exception exception) {
                    LogUtils.getInstance().e(TAG, "Exception in setCallRecordingsTrackFolder. " + exception);
                    result.success(false);
                }

                break;
            case "deleteRecordingFile":
                try {
                    JSONArray args = (JSONArray) call.arguments;
                    if (args != null) {
                        String fileName = String.valueOf(args.get(0));
                        // The reply is the value deleteFile returns.
                        result.success(FileHelper.getFileHelper().deleteFile(fileName));
                    } else {
                        LogUtils.getInstance().e(TAG, "Unable to delete call recording file. Arguments are null");
                        result.success(false);
                    }
                } catch (Exception exception) {
                    LogUtils.getInstance().e(TAG, "Exception in deleting call recording file. " + exception);
                    result.success(false);
                }

                break;

            case "checkPermissions":
                // Replies true as soon as checkPermissions returns, whatever it found.
                PermissionsManager.getInstance().checkPermissions(mActivity, context);
                result.success(true);
                break;

            case "isCallTrackingEnabled":
                boolean areAllPermissionsEnabled = CallTrackBackgroundService.areAllPermissionsEnabled(context);
                result.success(areAllPermissionsEnabled);
                break;

            case "isGoogleDialer":
                // Method for if Google dailer is the default or not
                CallUtils callUtils = new CallUtils(context);
                result.success(callUtils.isGoogleDialer());
                break;
            case "permissionsStatus":
                boolean permissionsStatus = PermissionsManager.getInstance().arePermissionsGranted(context);
                result.success(permissionsStatus);
                break;
            case "getMemorySpace":
                // totalMem is in bytes, and dividing by 1048576 (1024 × 1024) gives whole
                // mebibytes, rounded down. Example: 4,000,000,000 bytes gives 3814.
                int totalMemoryMb = (int) (getTotalRam() / 1048576);
                result.success(totalMemoryMb);
                break;
            case "compressAudio":
                try {
                    LogUtils.getInstance().d(TAG, "Compressing audio file");
                    JSONArray args = (JSONArray) call.arguments;
                    if (args != null) {
                        String inputPath = String.valueOf(args.get(0));
                        // Positional arguments are input path, then output path. When compression
                        // starts, compressAudio replies later by itself, so this branch sends
                        // nothing.
                        String outputPath = String.valueOf(args.get(1));

                        if (inputPath != null && outputPath != null) {
                            compressAudio(inputPath, outputPath, result);
                        } else {
                            LogUtils.getInstance().e(TAG, "Invalid input or output path for audio compression.");
                            result.success(false);
                        }
                    }
                } catch (Exception exception) {
                    LogUtils.getInstance().e(TAG, "Exception in audio compression. " + exception);
                    result.success(null);
                }
                break;

            default:
                // Any name not matched above is reported as not implemented.
                result.notImplemented();
                break;
        }

        // addOnCompleteListener without an executor delivers on the main thread, where the Result
        // is answered. A failure becomes error code Call_Track_Plugin, with the exception's
        // message and the map from getExceptionDetails.
        if (futureResult != null) {
            // Method calls returning a String.
            futureResult.addOnCompleteListener(
                    task -> {
                        if (task.isSuccessful()) {
                            result.success(task.getResult());
                        } else {
                            Exception exception = task.getException();
                            result.error(
                                    "Call_Track_Plugin",
                                    exception != null ? exception.getMessage() : null,
                                    getExceptionDetails(exception));
                        }
                    });
        } else if (futureListResult != null) {
            // Method calls returning a list of String
            futureListResult.addOnCompleteListener(
                    task -> {
                        if (task.isSuccessful()) {
                            result.success(task.getResult());
                        } else {
                            Exception exception = task.getException();
                            result.error(
                                    "Call_Track_Plugin",
                                    exception != null ? exception.getMessage() : null,
                                    getExceptionDetails(exception));
                        }
                    });
        }
    }

    // Registers this handler on the plugin's method channel
    void startListening(Context context, BinaryMessenger messenger) {
        // A second startListening without stopListening detaches the old channel first, so only
        // one channel routes calls to this handler.
        if (channel != null) {
            // Stopping in order to be reinitialized with the new context.
            LogUtils.getInstance().w(TAG, "Setting a method call handler before the last was disposed.");
            stopListening();
        }

        // The JSON codec is why arguments arrive as JSONArray and numbers as Integer or Long.
        channel = new MethodChannel(messenger, Constants.CHANNEL_NAME, JSONMethodCodec.INSTANCE);
        channel.setMethodCallHandler(this);
        // The context is replaced on every call, so the latest one passed in is used from here on.
        this.context = context;
    }

    // Stop listening to the method call by detaching the method call handler from the channel
    void stopListening() {
        // With no channel it only logs, so repeated calls do nothing.
        if (channel == null) {
            LogUtils.getInstance().d(TAG, "Tried to stop listening when no MethodChannel had been initialized.");
            return;
        }

        // Clearing the handler stops further calls from reaching this object. The context and
        // activity references are kept.
        channel.setMethodCallHandler(null);
        channel = null;
    }

    /**
     * Replaces the stored activity; null is accepted.
     */
    void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * The code is always "unknown". The message is the exception's own message, which may itself
     * be null, or a fixed text when there is no exception.
     */
    private Map<String, Object> getExceptionDetails(Exception exception) {
        Map<String, Object> details = new HashMap<>();
        details.put("code", "unknown");
        if (exception != null) {
            details.put("message", exception.getMessage());
        } else {
            details.put("message", "An unknown error has occurred.");
        }
        return details;
    }

    // Get Called_recorded_path
    private Task<String> getFileName(String folderName, String number, long callTime, long callDuration) {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        cachedThreadPool.execute(() -> {
            try {
                String filePath = FileHelper.getFileHelper().getFilename(folderName, number, callTime, callDuration);
                source.setResult(filePath);
            } catch (Exception exception) {
                source.setException(exception);
            }
        });
        return source.getTask();
    }

    /**
     * Same pattern as getFileName, resolving with the list of today's file names.
     */
    private Task<List<String>> getTodayFiles() {
        TaskCompletionSource<List<String>> source = new TaskCompletionSource<>();
        cachedThreadPool.execute(() -> {
            try {
                List<String> todayFileNames = FileHelper.getFileHelper().getTodayFiles();
                source.setResult(todayFileNames);
            } catch (Exception exception){
                source.setException(exception);
            }
        });
        return source.getTask();
    }

    /**
     * Fetches call logs with a limit argument of 5 and logs each item at debug level. It resolves
     * with a fixed message even when the list is null; the items are never sent to the caller.
     */
    private Task<String> getLastFiveCallLogs() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        cachedThreadPool.execute(() -> {
            try {
                List<CallLogItem> latestCallLogs = new CallUtils(context).getLatestCallLogs(5);
                if (latestCallLogs != null) {
                    for (int i = 0; i < latestCallLogs.size(); i++) {
                        LogUtils.getInstance().d(TAG, latestCallLogs.get(i).toString());
                    }
                }
                source.setResult("Successfully fetched the last five call logs");
            } catch (Exception exception) {
                source.setException(exception);
            }
        });
        return source.getTask();
    }

    private long getTotalRam() {
        // Fills an ActivityManager.MemoryInfo and returns its totalMem, in bytes.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }
    /**
     * Converts with fixed settings (mono, 8000 Hz, 12k bitrate) and answers through result itself,
     * once, on the main thread.
     */
    private void compressAudio(String inputPath, String outputPath, MethodChannel.Result result) {
        String bitrate = "12k";  // Adjust as necessary for quality/size balance
        String channels = "1";  // 1 for mono, 2 for stereo
        String sampleRate = "8000";  // 8000 Hz for speech recordings

        // Command to convert audio to the desired specifications, each path one argument
        String[] cmd = {"-i", inputPath, "-b:a", bitrate, "-ac", channels, "-ar", sampleRate, "-y", outputPath};

        // The arguments are joined with spaces for the log only; FFmpegKit receives the array.
        LogUtils.getInstance().d(TAG, "Executing FFmpeg command: " + String.join(" ", cmd));
        // The session's end and the timeout may both answer; only the first answer is sent.
        AtomicBoolean replied = new AtomicBoolean(false);

        try {
            // Execute the FFmpeg command asynchronously
            FFmpegSession session = FFmpegKit.executeWithArgumentsAsync(cmd, completedSession -> {
                // All session details are read up front but logged only on failure.
                ReturnCode returnCode = completedSession.getReturnCode();
                String allLogs = completedSession.getAllLogsAsString();
                String failStackTrace = completedSession.getFailStackTrace();
                String output = completedSession.getOutput();
                List<Statistics> all = completedSession.getAllStatistics();

                // Check if the command was successful
                if (ReturnCode.isSuccess(returnCode)) {
                    LogUtils.getInstance().d(TAG, "Compression successful: " + outputPath);
                    replyOnce(result, replied, true);
                } else {
                    LogUtils.getInstance().e(TAG, "Compression failed with code: " + returnCode);
                    LogUtils.getInstance().e(TAG, "FFmpeg logs:\n" + allLogs);

                    // Log failure stack trace if available
                    if (failStackTrace != null) {
                        LogUtils.getInstance().e(TAG, "Failure stack trace:\n" + failStackTrace);
                    }

                    // Log output and statistics to understand any issues
                    LogUtils.getInstance().e(TAG, "Output: " + output);
                    for (Statistics stat: all) {
                        LogUtils.getInstance().e(TAG, "Statistics: " + stat.toString());
                    }

                    replyOnce(result, replied, false);
                }
            });

            // Timeout handling
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Runs 60000 ms after the start, on the main thread. A session that has already
                // ended is left alone, since its callback has replied. A running one is cancelled
                // and answered false. The cancel may also fire the completion callback with a
                // failure code, and replyOnce drops that second answer.
                if (session.getState() == SessionState.RUNNING) {
                    // If still running after 1 minute, timeout
                    LogUtils.getInstance().e(TAG, "Compression timed out. Aborting...");
                    FFmpegKit.cancel(session.getSessionId());
                    replyOnce(result, replied, false);
                }
            }, 60000);  // 60-second timeout, adjust as needed

        } catch (Exception e) {
            // Log any exception and respond with failure
            LogUtils.getInstance().e(TAG, "Error during compression: " + e);
            // Replies false directly when starting the session or posting the timeout throws.
            result.success(false);
        }
    }

    /** Answers on the main thread, as the channel requires, unless an answer was sent already. */
    private void replyOnce(MethodChannel.Result result, AtomicBoolean replied, boolean success) {
        // compareAndSet runs inside the posted task on the main thread, so the first delivered
        // reply wins and later ones are dropped. The check happens at delivery, not when the task
        // is posted.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (replied.compareAndSet(false, true)) {
                result.success(success);
            }
        });
    }
}

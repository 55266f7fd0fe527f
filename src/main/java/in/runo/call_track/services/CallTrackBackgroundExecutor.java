/*
 * Runs a headless Flutter engine for background work and links it to native call handling.
 * startBackgroundIsolate posts a runnable to the main looper that initializes the Flutter loader,
 * looks up the Dart callback from its handle, creates the engine, sets up a JSON method channel
 * with this object as handler, and runs the callback; only after that is the dispatcher marked
 * ready. Dart calls back through onMethodCall to place calls, delete or locate recording files and
 * query call logs. executeDartCallbackInBackgroundIsolate pushes intent events into Dart along
 * with the stored code callback handle. destroy removes the handler and engine and resets both
 * flags, so a later start can begin afresh.
 */
package in.runo.call_track.services;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.runo.call_track.models.Call;
import in.runo.call_track.models.CallLogItem;
import in.runo.call_track.models.SimInfo;
import in.runo.call_track.utils.CallUtils;
import in.runo.call_track.utils.Constants;
import in.runo.call_track.utils.ContextHolder;
import in.runo.call_track.utils.FileHelper;
import in.runo.call_track.utils.LogUtils;
import in.runo.call_track.utils.PrefKeys;
import in.runo.call_track.utils.PrefUtils;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class CallTrackBackgroundExecutor implements MethodChannel.MethodCallHandler {
    private static final String TAG = "CT:BGExecutor";
    /**
     * Set only in onInitialized and cleared only by destroy; isNotRunning reads it.
     */
    private final AtomicBoolean isCallbackDispatcherReady = new AtomicBoolean(false);
    /**
     * Replaced by each start attempt's context and then used for assets, preferences and the call
     * utilities.
     */
    private Context mContext;
    private FlutterEngine backgroundFlutterEngine;
    private MethodChannel backgroundChannel;
    private Handler mainHandler;
    /**
     * Plain field that blocks a second start while the posted runnable or the asynchronous loader
     * initialization is pending; cleared on success, on a failed callback lookup and by destroy.
     */
    private boolean isStartingBgIsolateInProgress = false;

    public CallTrackBackgroundExecutor(Context context) {
        mContext = context;
    }

    /**
     * Uses the application context from ContextHolder because it has no instance; afterwards both
     * handle getters fall back to 0 and isDartBackgroundHandlerRegistered returns false.
     */
    public static void removeCallbackHandlers(){
        Context context = ContextHolder.getApplicationContext();
        PrefUtils.removeFromPrefs(context, PrefKeys.DISPATCHER_CALLBACK_HANDLE_KEY);
        PrefUtils.removeFromPrefs(context, PrefKeys.CODE_CALLBACK_HANDLE_KEY);
    }

    /**
     * Also true while a start is still in progress, because readiness is only set at the end of
     * the loader callback.
     */
    public boolean isNotRunning() {
        return !isCallbackDispatcherReady.get();
    }

    /**
     * Called only from the loader completion callback, right after executeDartCallback has been
     * issued.
     */
    private void onInitialized() {
        isCallbackDispatcherReady.set(true);
        LogUtils.getInstance().i(TAG, "CallTrackBackgroundExecutor started!");
    }

    /**
     * Clearing the handler drops a queued start runnable before it runs, so a start is no longer
     * in progress.
     */
    public void destroy() {
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }

        if (backgroundFlutterEngine != null) {
            backgroundFlutterEngine.destroy();
            // Nulling the reference lets startBackgroundIsolate pass its first check again.
            backgroundFlutterEngine = null;
        }

        isStartingBgIsolateInProgress = false;
        // With both flags reset, the next startBackgroundIsolate call passes all three checks and
        // starts from scratch.
        isCallbackDispatcherReady.set(false);
    }

    /**
     * Starts only when there is no engine, no start in progress and no ready dispatcher. If the
     * callback lookup fails, the start ends there, and a later call may try again.
     */
    public void startBackgroundIsolate(Context context, long callbackHandle){
        // Checked first, so an engine must be removed through destroy before another start can
        // happen.
        if (backgroundFlutterEngine != null) {
            LogUtils.getInstance().e(TAG, "Background flutter engine is already started.");
            return ;
        }

        if (isStartingBgIsolateInProgress){
            LogUtils.getInstance().d(TAG, "Background isolate starting is already in progress");
            return;
        }

        if (isNotRunning()) {

            LogUtils.getInstance().d(TAG, "Starting background isolate");

            // Set before posting, so a second call made before the runnable runs returns at the
            // check above.
            isStartingBgIsolateInProgress = true;
            // This context replaces the one given to the constructor and is what the runnable and
            // later method calls use.
            mContext = context;
            FlutterLoader flutterLoader = new FlutterLoader();

            // Drops anything still queued on an earlier handler before a new one is made.
            if (mainHandler != null) {
                mainHandler.removeCallbacksAndMessages(null);
                mainHandler = null;
            }

            // The runnable and the loader's completion callback both go through this handler, so
            // engine creation happens on the main thread.
            mainHandler = new Handler(Looper.getMainLooper());


            Runnable myRunnable = () -> {
                        // Initialization starts here; ensureInitializationCompleteAsync then
                        // delivers the completion callback through mainHandler, with no extra
                        // Flutter arguments.
                        flutterLoader.startInitialization(mContext);
                        flutterLoader.ensureInitializationCompleteAsync(
                                ContextHolder.getApplicationContext(),
                                null,
                                mainHandler,
                                () -> {

                                    String mAppBundlePath = flutterLoader.findAppBundlePath();
                                    AssetManager mAssets = mContext.getAssets();

                                    // Clearing only the progress flag on a failed lookup leaves
                                    // the engine null and the dispatcher not ready, so all three
                                    // checks pass on the next call.
                                    FlutterCallbackInformation flutterCallback = FlutterCallbackInformation.lookupCallbackInformation(callbackHandle);
                                    if (flutterCallback == null) {
                                        LogUtils.getInstance().e(TAG, "callback handle not found");
                                        isStartingBgIsolateInProgress = false;
                                        return;
                                    }

                                    // The engine is built from the context argument captured by
                                    // the lambda, while the assets above come from mContext.
                                    backgroundFlutterEngine = new FlutterEngine(context);
                                    DartExecutor dartExecutor = backgroundFlutterEngine.getDartExecutor();

                                    LogUtils.getInstance().i(TAG, "Executor is created");

                                    LogUtils.getInstance().d(TAG, "Initializing background channel");
                                    // The channel and its handler are in place before the Dart
                                    // callback runs; JSONMethodCodec is why onMethodCall receives
                                    // its arguments as a JSONArray.
                                    backgroundChannel = new MethodChannel(dartExecutor.getBinaryMessenger(), Constants.BACKGROUND_CHANNEL_NAME, JSONMethodCodec.INSTANCE);
                                    backgroundChannel.setMethodCallHandler(this);

                                    DartExecutor.DartCallback dartCallback = new DartExecutor.DartCallback(mAssets, mAppBundlePath, flutterCallback);
                                    dartExecutor.executeDartCallback(dartCallback);

                                    // Readiness is set once the Dart callback has been issued, not
                                    // when Dart reports back.
                                    onInitialized();
                                    isStartingBgIsolateInProgress = false;

                                    LogUtils.getInstance().d(TAG, "Background isolate is created");
                        });
                    }
            ;

            mainHandler.post(myRunnable);
        }else {
            LogUtils.getInstance().d(TAG, "Skipping start background isolate as it's already running!");
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        LogUtils.getInstance().d(TAG, "BG Method call is " + call.method);
        switch (call.method) {
            case "initiateCall" -> {
                try {
                    JSONArray argumentsList = (JSONArray) call.arguments;
                    if (argumentsList != null){
                        // The first array element is the number; String.valueOf also turns a
                        // numeric JSON value into its digits.
                        String phoneNumber = String.valueOf(argumentsList.get(0));

                        SimInfo trackingSim = null;
                        // Only when a single SIM is tracked is the stored SimInfo used; tracking
                        // all SIMs, or having no stored SIM, falls back to a placeholder with -5
                        // ids.
                        boolean isTrackAllSim = PrefUtils.getIsTrackAllSim(this.mContext);
                        if (!isTrackAllSim){
                            trackingSim = PrefUtils.getTrackingSimInfoObject(this.mContext);
                        }

                        if (trackingSim == null){
                            trackingSim = new SimInfo(-5, -5, "", -1, "", "", false);
                        }
                        CallUtils.makePhoneCallNew(this.mContext,trackingSim, phoneNumber);
                        // true is sent once makePhoneCallNew returns without throwing.
                        result.success(true);
                    }else {
                        LogUtils.getInstance().e(TAG, "Unable to initiate call. Arguments are null");
                        result.success(false);
                    }
                }catch (Exception e){
                    LogUtils.getInstance().e(TAG, "Exception in initiating call. " + e);
                    result.success(false);
                }
            }
            case "deleteRecordingFile" -> {
                try {
                    JSONArray argumentsList = (JSONArray) call.arguments;
                    if (argumentsList != null){
                        String filePath = String.valueOf(argumentsList.get(0));
                        // Replies with deleteFile's own result.
                        result.success(FileHelper.getFileHelper().deleteFile(filePath));
                    }else {
                        LogUtils.getInstance().e(TAG, "Unable to delete call recording file. Arguments are null");
                        result.success(false);
                    }
                }catch (Exception e){
                    LogUtils.getInstance().e(TAG, "Exception in deleting call recording file. " + e);
                    result.success(false);
                }

            }
            case "getRecordedCallPath" -> {
                // Returns the full recording file path for the given prefix, number and time range.
                // Integer times are in seconds and converted to milliseconds.
                try {
                    JSONArray argumentsList = (JSONArray) call.arguments;
                    if (argumentsList != null){
                        String prefix = String.valueOf(argumentsList.get(0));
                        String phoneNumber = String.valueOf(argumentsList.get(1));
                        // For example, 1700000000 arrives as an Integer and becomes 1700000000000,
                        // while a value beyond int range arrives as a Long and is used unchanged.
                        Long startTime = argumentsList.get(2) instanceof Integer ? ((Integer) argumentsList.get(2)).longValue() * 1000 : (Long) argumentsList.get(2);
                        Long endTime = argumentsList.get(3) instanceof Integer ? ((Integer) argumentsList.get(3)).longValue() * 1000 : (Long) argumentsList.get(3);

                        // Numbers of at least 8 characters are logged by their last four digits
                        // only, so 9876543210 logs as 3210; shorter ones are logged whole. The
                        // full number still goes to getFilename.
                        String suffixNumber = phoneNumber.length() >= 8 ? phoneNumber.substring(phoneNumber.length() - 4) : phoneNumber;
                        LogUtils.getInstance().d(TAG, "Fetching call recording for " + suffixNumber);
                        result.success(FileHelper.getFileHelper().getFilename(prefix, phoneNumber, startTime,  endTime));
                    }else {
                        LogUtils.getInstance().e(TAG, "Unable to get Recorded Call Path. Arguments are null");
                        result.success(false);
                    }
                }catch (Exception e){
                    LogUtils.getInstance().e(TAG, "Exception in getRecordedCallPath " + e);
                    LogUtils.getInstance().e(TAG, "Arguments are " + call.arguments);
                    result.success(false);
                }
            }
            case "queryCallLogs" -> {
                try {
                    // Arguments arrive as a JSON array holding the start and end time as integers

                    JSONArray argumentsList = (JSONArray) call.arguments;
                    if (argumentsList != null){
                        // A time that fits in an int arrives as an Integer, a larger one as a
                        // Long.
                        long startTime = ((Number) argumentsList.get(0)).longValue();
                        long endTime = ((Number) argumentsList.get(1)).longValue();
                        Gson gson = new GsonBuilder().create();

                        SimInfo trackingSim = null;
                        boolean isTrackAllSim = PrefUtils.getIsTrackAllSim(this.mContext);
                        // When all SIMs are tracked, a placeholder SimInfo lets the query still
                        // run; its subscription id -5 is passed as a string, together with
                        // isTrackAllSim.
                        if (isTrackAllSim){
                            trackingSim = new SimInfo(-5, -5, "", -1,
                                    "", "", false);
                        }else {
                            trackingSim = PrefUtils.getTrackingSimInfoObject(this.mContext);
                        }

                        List<CallLogItem> callLogItemList = null;
                        // In single-SIM mode with no stored SIM, the query is skipped and the
                        // reply is null.
                        if (trackingSim != null){
                            CallUtils callUtils = new CallUtils(this.mContext);
                            callLogItemList = callUtils.queryCallLogs(startTime, endTime, String.valueOf(trackingSim.subscriptionId), trackingSim.iccId, isTrackAllSim);
                            List<String> updatedCallJson = new ArrayList<>();
                            // Each CallLogItem is wrapped in a Call, converted to its JSON form
                            // and serialized by Gson, so Dart receives a list of JSON strings in
                            // query order. A null list from queryCallLogs throws here and is
                            // answered with null by the catch.
                            for (int i = 0; i< callLogItemList.size(); i++){
                                updatedCallJson.add(gson.toJson(new Call(callLogItemList.get(i)).toJson()));
                            }
                            result.success(updatedCallJson);
                        }else {
                            LogUtils.getInstance().e(TAG, "Unable to query call logs. tracking sim is null " + startTime + "," + endTime);
                            result.success(null);
                        }
                    }else {
                        LogUtils.getInstance().e(TAG, "Unable to query call logs. Arguments are null");
                        result.success(null);
                    }
                }catch (Exception e){
                    LogUtils.getInstance().e(TAG, "Exception in querying call logs. " + e);
                    result.success(null);
                }
            }
            default -> result.notImplemented();
        }
    }

    /**
     * A dispatcher handle of 0, which is the default when the preference is missing, means none is
     * registered.
     */
    boolean isDartBackgroundHandlerRegistered() {
        return getDispatcherHandle() != 0;
    }

    /**
     * Without an engine this does nothing. The type and data extras are read as strings, and a
     * missing extra is sent as null in the map.
     */
    public void executeDartCallbackInBackgroundIsolate(Intent intent) {
        if (backgroundFlutterEngine == null) {
            LogUtils.getInstance().i(TAG, "A background message could not be handled in Dart as backgroundFlutterEngine is null.");
            return;
        }

        // Handle the message event in Dart.
        Map<String, Object> eventData = new HashMap<>();
        eventData.put(Constants.INTENT_EXTRA_TYPE, intent.getStringExtra(Constants.INTENT_EXTRA_TYPE));
        eventData.put(Constants.INTENT_EXTRA_DATA, intent.getStringExtra(Constants.INTENT_EXTRA_DATA));

        // The reply is only logged; the caller of this method gets nothing back.
        MethodChannel.Result result =
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        LogUtils.getInstance().i(TAG, "Invoke call back success");
                    }
                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        LogUtils.getInstance().e(TAG, "Error " + errorCode + " errorMessage " + errorMessage);
                    }

                    @Override
                    public void notImplemented() {
                        LogUtils.getInstance().e(TAG, "Not Implemented method background_callback");
                    }
                };

        // Dart receives an array holding the stored code callback handle, which is 0 if none is
        // stored, followed by the event map.
        backgroundChannel.invokeMethod(Constants.BACKGROUND_CALLBACK, new Object[]{getCallbackHandle(), eventData}, result);
    }

    /**
     * Both handle getters read a long with a 0 default; the cast assumes the stored value is a
     * Long.
     */
    private long getDispatcherHandle() {
        return (Long) PrefUtils.getFromPrefs(mContext, PrefKeys.DISPATCHER_CALLBACK_HANDLE_KEY, 0L);
    }

    private long getCallbackHandle() {
        return (Long) PrefUtils.getFromPrefs(mContext, PrefKeys.CODE_CALLBACK_HANDLE_KEY, 0L);
    }
}

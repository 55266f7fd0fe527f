package in.runo.call_track;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import in.runo.call_track.utils.CommonUtils;
import in.runo.example.DartSide;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The phone that a test sets up: its SIMs, its call log and its call-state broadcasts. */
public class Phone {
    public static SubscriptionInfo sim(int subscriptionId, int slotIndex, String number) {
        return SubscriptionInfoBuilder.newBuilder().setId(subscriptionId).setSimSlotIndex(slotIndex)
                .setDisplayName("Carrier " + subscriptionId).setIccId("8991000" + subscriptionId).setNumber(number)
                .buildSubscriptionInfo();
    }

    /** Puts these SIMs in the phone, and drops what the app read of the earlier ones. */
    public static void setSims(SubscriptionInfo... sims) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sims);
        CommonUtils.clearSimCards();
    }

    public static void addCallLogRow(String number, int type, long dateMillis, int durationSeconds, int subscriptionId) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.TYPE, type);
        row.put(CallLog.Calls.DATE, dateMillis);
        row.put(CallLog.Calls.DURATION, durationSeconds);
        row.put(CallLog.Calls.PHONE_ACCOUNT_ID, String.valueOf(subscriptionId));
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
    }

    /**
     * Broadcasts a call state as the phone does, waits for the receiver's delayed handling, and lets
     * the phone write the call-log row of an ended call.
     */
    public static void callState(DartSide dart, String state, String number) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        dart.idleMainLooper();
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        for (int waited = 0; mainLooper.isIdle() && waited < 3000; waited += 10) {
            DartSide.pause(10);
        }
        mainLooper.idleFor(Duration.ofSeconds(2));
    }

    /** The call events that reached Dart, each the map of intent_data. */
    public static List<JSONObject> callEvents(DartSide dart) throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        for (MethodCall call : new ArrayList<>(dart.callsFromJava)) {
            JSONObject event = ((JSONArray) call.arguments).getJSONObject(1);
            if ("call_details".equals(event.optString("intent_type"))) {
                events.add(new JSONObject(event.getString("intent_data")));
            }
        }
        return events;
    }

    public static List<String> callTypes(DartSide dart) throws JSONException {
        List<String> types = new ArrayList<>();
        for (JSONObject event : callEvents(dart)) {
            types.add(event.getString("call_type"));
        }
        return types;
    }
}

/*
 * Tests the call-tracking foreground service that startCallTrackService launches. Before each test
 * one SIM is set and tracking is started with a Dart dispatcher handle; the tests then add
 * call-log rows and send phone-state changes through Phone, and check the call types and events
 * that Java sends to Dart, and what stopping the service ends.
 */
package in.runo.call_track.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.CallLog;
import android.telephony.TelephonyManager;

import in.runo.call_track.Phone;
import in.runo.call_track.receivers.CallStateReceiver;
import in.runo.example.DartSide;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallTrackBackgroundServiceTest {
    private static final String CHANNEL = "in.runo.call_track";
    private static final String NUMBER = "9876500001";
    private DartSide dart;

    @Before
    public void startTracking() throws Exception {
        Phone.setSims(Phone.sim(1, 0, "+919999900000"));
        dart = DartSide.start();
        // Arguments are the own number, the dispatcher handle that the Dart side registered, and
        // 7.
        assertEquals(true, dart.call(CHANNEL, "startCallTrackService", new JSONArray().put("9999900000").put(dart.dispatcherHandle).put(7)));
        dart.idleMainLooper();
    }

    private CallTrackBackgroundService service() {
        return dart.service(CallTrackBackgroundService.class);
    }

    @Test
    public void startRunsTheServiceInTheForegroundAndStopEndsIt() throws Exception {
        assertNotNull(shadowOf(service()).getLastForegroundNotification());
        assertEquals(true, dart.call(CHANNEL, "isCallTrackingEnabled", null));
        long now = System.currentTimeMillis();
        Phone.addCallLogRow(NUMBER, CallLog.Calls.INCOMING_TYPE, now, 12, 1);
        // The window is in seconds, 60 either side of the row's time; each row comes back as a
        // JSON string.
        JSONArray rows = (JSONArray) dart.call(DartSide.BACKGROUND_CHANNEL, "queryCallLogs", new JSONArray().put(now / 1000 - 60).put(now / 1000 + 60));
        assertEquals(NUMBER, new JSONObject(rows.getString(0)).getString("phone_number"));

        // The same arguments again re-enable tracking without a second receiver.
        assertEquals(true, dart.call(CHANNEL, "startCallTrackService", new JSONArray().put("9999900000").put(dart.dispatcherHandle).put(7)));
        // Exactly one CallStateReceiver after the second start, so a repeated start adds no
        // receiver.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getBroadcastReceiver() instanceof CallStateReceiver).count());
        Phone.callState(dart, TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        assertEquals(List.of("call_in_started"), Phone.callTypes(dart));

        assertEquals(true, dart.call(CHANNEL, "stopCallTrackService", new JSONArray().put(false)));
        assertNull(service());
        // With the service stopped, a later idle state sends Dart no event.
        Phone.callState(dart, TelephonyManager.EXTRA_STATE_IDLE, NUMBER);
        assertEquals(List.of("call_in_started"), Phone.callTypes(dart));
        // The isolate ended with the service.
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call(DartSide.BACKGROUND_CHANNEL, "queryCallLogs", new JSONArray().put(0).put(1)));

        // A handle that Dart never registered starts no isolate, and holds up no later start.
        assertEquals(true, dart.call(CHANNEL, "startCallTrackService", new JSONArray().put("9999900000").put(-1).put(7)));
        dart.idleMainLooper();
        // A start with the registered handle still works after the failed one.
        assertEquals(true, dart.call(CHANNEL, "startCallTrackService", new JSONArray().put("9999900000").put(dart.dispatcherHandle).put(7)));
        dart.idleMainLooper();
        int callsBefore = dart.callsFromJava.size();
        assertEquals(true, dart.call(CHANNEL, "showOverlay", null));
        // showOverlay makes exactly one call into Dart.
        assertEquals(callsBefore + 1, dart.callsFromJava.size());
    }

    @Test
    public void eachCallBringsDartItsEventsWithTheCallLogRow() throws Exception {
        long now = System.currentTimeMillis();
        Phone.addCallLogRow(NUMBER, CallLog.Calls.INCOMING_TYPE, now, 42, 1);
        Phone.callState(dart, TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        Phone.callState(dart, TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER);
        Phone.callState(dart, TelephonyManager.EXTRA_STATE_IDLE, NUMBER);

        Phone.addCallLogRow("9876500002", CallLog.Calls.MISSED_TYPE, System.currentTimeMillis(), 0, 1);
        Phone.callState(dart, TelephonyManager.EXTRA_STATE_RINGING, "9876500002");
        Phone.callState(dart, TelephonyManager.EXTRA_STATE_IDLE, "9876500002");

        Phone.addCallLogRow("9876500003", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis(), 30, 1);
        Phone.callState(dart, TelephonyManager.EXTRA_STATE_OFFHOOK, "9876500003");
        Phone.callState(dart, TelephonyManager.EXTRA_STATE_IDLE, "9876500003");

        Phone.addCallLogRow("9876500004", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis(), 0, 1);
        Phone.callState(dart, TelephonyManager.EXTRA_STATE_OFFHOOK, "9876500004");
        Phone.callState(dart, TelephonyManager.EXTRA_STATE_IDLE, "9876500004");

        // Ringing, off-hook and idle give started, answered and ended; ringing then idle gives
        // missed; an outgoing call ends as answered with a 30 s row and as unanswered with a 0 s
        // row.
        assertEquals(List.of("call_in_started", "call_in_answered", "call_in_ended", "call_in_started", "call_missed",
                "call_out_started", "call_out_answered", "call_out_started", "call_out_unanswered"), Phone.callTypes(dart));
        List<JSONObject> events = Phone.callEvents(dart);
        assertEquals(NUMBER, events.get(2).getString("phone_number"));
        // The duration comes from the call-log row, 42 s, and belongs to the ended event at index
        // 2.
        assertEquals(42, events.get(2).getInt("call_duration"));
        assertEquals(1, events.get(2).getInt("sim_info_slot_number"));
        // Index 6 is call_out_answered, which carries the outgoing row's 30 s.
        assertEquals("9876500003", events.get(6).getString("phone_number"));
        assertEquals(30, events.get(6).getInt("call_duration"));
        assertEquals(0, events.get(8).getInt("call_duration"));
    }

    @Test
    public void withoutACallLogRowTheStatesTimeTheCall() throws Exception {
        // A second ringing state for the same call gives no second started event.
        Phone.callState(dart, TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        Phone.callState(dart, TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        Phone.callState(dart, TelephonyManager.EXTRA_STATE_IDLE, NUMBER);
        // A short outgoing call without a row never got past ringing.
        Phone.callState(dart, TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER);
        Phone.callState(dart, TelephonyManager.EXTRA_STATE_IDLE, NUMBER);

        assertEquals(List.of("call_in_started", "call_missed", "call_out_started", "call_out_unanswered"), Phone.callTypes(dart));
        JSONObject missed = Phone.callEvents(dart).get(1);
        assertEquals(NUMBER, missed.getString("phone_number"));
        assertEquals(0, missed.getInt("call_duration"));
        // Without a row, the SIM number comes from the SIM set before the test.
        assertEquals("+919999900000", missed.getString("sim_info_phone_number"));
    }

    @Test
    public void cloudTelephonyKeepsTheServiceForTheOverlay() throws Exception {
        assertEquals(true, dart.call(CHANNEL, "stopCallTrackService", new JSONArray().put(true)));
        // Stopping with true keeps the service running.
        assertNotNull(service());

        assertEquals(true, dart.call(CHANNEL, "showOverlay", null));
        // The overlay's first call into Dart is background_callback, and no call event is sent.
        assertEquals("background_callback", dart.callsFromJava.get(0).method);
        assertTrue(Phone.callEvents(dart).isEmpty());
        Phone.callState(dart, TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        // The ringing state adds no call into Dart, so call tracking is off while the service
        // stays.
        assertEquals(1, dart.callsFromJava.size());
    }
}

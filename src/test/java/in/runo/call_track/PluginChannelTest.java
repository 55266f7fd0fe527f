/*
 * Drives the call_track plugin channel, and the background channel where noted, from a simulated
 * Dart side on a dual-SIM phone with four call-log rows. Call-log queries return null until
 * startCallTrackService picks a tracked number. A number matching a SIM's number limits results to
 * that SIM's rows. A number matching none brings back rows from every SIM, including rows with no
 * account. The other tests cover SIM details, placing calls on the tracked SIM, permission prompts
 * with the settings fallback, and device facts such as memory, dialer and the daily log file.
 */
package in.runo.call_track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import in.runo.example.DartSide;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PluginChannelTest {
    private static final String CHANNEL = "in.runo.call_track";
    private final Application application = RuntimeEnvironment.getApplication();
    private DartSide dart;

    /** A dual-SIM phone with calls on both SIMs. */
    @Before
    public void startApp() throws Exception {
        // SIM 1 sits in slot index 0 and SIM 2 in slot index 1; the channel reports slots
        // one-based, as slot number 1 and 2.
        Phone.setSims(Phone.sim(1, 0, "+919999900001"), Phone.sim(2, 1, "+919999900002"));
        dart = DartSide.start();
        // Call-log dates are in milliseconds while query windows are in seconds: these rows fall
        // at 1_700_000_100, 1_700_000_200, 1_700_000_300 and 1_700_009_000 seconds.
        Phone.addCallLogRow("9876500001", CallLog.Calls.INCOMING_TYPE, 1_700_000_100_000L, 40, 1);
        Phone.addCallLogRow("9876500002", CallLog.Calls.OUTGOING_TYPE, 1_700_000_200_000L, 0, 2);
        Phone.addCallLogRow("9876500003", CallLog.Calls.MISSED_TYPE, 1_700_000_300_000L, 0, 1);
        Phone.addCallLogRow("9876500004", CallLog.Calls.OUTGOING_TYPE, 1_700_009_000_000L, 25, 1);
    }

    private void track(String number) {
        // Dart passes the number to track, its callback dispatcher handle and a third value; the
        // reply is true, and idling lets the service's start-up run.
        assertEquals(true, dart.call(CHANNEL, "startCallTrackService", new JSONArray().put(number).put(dart.dispatcherHandle).put(7)));
        dart.idleMainLooper();
    }

    /**
     * Each row comes back as a JSON string inside the array, so it is parsed before its
     * phone_number is read; numbers are joined with spaces in reply order.
     */
    private String numbers(Object rows) throws Exception {
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < ((JSONArray) rows).length(); i++) {
            numbers.append(new JSONObject(((JSONArray) rows).getString(i)).getString("phone_number")).append(' ');
        }
        return numbers.toString().trim();
    }

    @Test
    public void callLogsOfTheTrackedSimInTheWindow() throws Exception {
        // The window runs from 1_700_000_000 to 1_700_001_000 seconds, so the fourth row, at
        // 1_700_009_000, falls outside it.
        JSONArray window = new JSONArray().put(1_700_000_000).put(1_700_001_000);
        assertNull(dart.call(CHANNEL, "queryCallLogs", window));
        assertNull(dart.call(CHANNEL, "queryCallLogs", null));

        track("9999900001");
        // A row without an account id belongs to neither SIM.
        ContentValues noAccount = new ContentValues();
        noAccount.put(CallLog.Calls.NUMBER, "9876500005");
        noAccount.put(CallLog.Calls.DATE, 1_700_000_400_000L);
        application.getContentResolver().insert(CallLog.Calls.CONTENT_URI, noAccount);
        Object rows = dart.call(CHANNEL, "queryCallLogs", window);
        // Newest first: 03 (at 300) then 01 (at 100). 02 is on SIM 2, 04 lies outside the window
        // and 05 has no account, so none of these three appear.
        assertEquals("9876500003 9876500001", numbers(rows));
        JSONObject missed = new JSONObject(((JSONArray) rows).getString(0));
        assertEquals("call_missed", missed.getString("call_type"));
        // The missed call was on SIM 1, slot index 0, reported as slot number 1.
        assertEquals(1, missed.getInt("sim_info_slot_number"));
        assertEquals("9876500003 9876500001", numbers(dart.call(DartSide.BACKGROUND_CHANNEL, "queryCallLogs", window)));
        // A bound past the int range arrives as a Long.
        JSONArray longWindow = new JSONArray().put(1_700_000_000).put(4_000_000_000L);
        // Raising the upper bound to 4_000_000_000 brings in row 04 ahead of the others.
        assertEquals("9876500004 9876500003 9876500001", numbers(dart.call(CHANNEL, "queryCallLogs", longWindow)));
        assertEquals("9876500004 9876500003 9876500001", numbers(dart.call(DartSide.BACKGROUND_CHANNEL, "queryCallLogs", longWindow)));

        // This number matches no SIM, so rows from both SIMs and the account-less row all return:
        // 05, 03, 02, 01.
        track("9999900009");
        assertEquals("9876500005 9876500003 9876500002 9876500001", numbers(dart.call(CHANNEL, "queryCallLogs", window)));
        assertEquals("Successfully fetched the last five call logs", dart.call(CHANNEL, "getLastFiveCallLogs", null));
    }

    @Test
    public void simCardsAndTheTrackedSim() throws Exception {
        // Entries follow the SIM order; index 1 is SIM 2 with slot index 1 reported as 2 and
        // subscription id 2.
        JSONArray sims = (JSONArray) dart.call(CHANNEL, "getSimCardDetails", null);
        assertEquals(2, sims.length());
        assertEquals("+919999900002", sims.getJSONObject(1).getString("sim_info_phone_number"));
        assertEquals(2, sims.getJSONObject(1).getInt("sim_info_slot_number"));
        assertEquals(2, sims.getJSONObject(1).getInt("sim_info_subscriber_id"));

        track("9999900002");
        // The tracked number without the +91 prefix still picks SIM 2.
        assertEquals(2, ((JSONObject) dart.call(CHANNEL, "getCurrentTrackedSim", null)).getInt("sim_info_subscriber_id"));
        track("9999900009");
        // With no SIM matching the tracked number, there is no current SIM and the reply is null.
        assertNull(dart.call(CHANNEL, "getCurrentTrackedSim", null));

        // setSims also clears the app's cached SIM list, so the next read hits the subscription
        // manager again and meets the denied permission, giving an empty array.
        Phone.setSims(Phone.sim(1, 0, "+919999900001"), Phone.sim(2, 1, "+919999900002"));
        shadowOf(application).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(0, ((JSONArray) dart.call(CHANNEL, "getSimCardDetails", null)).length());
    }

    @Test
    public void aCallGoesOutOnTheTrackedSim() {
        TelecomManager telecomManager = application.getSystemService(TelecomManager.class);
        // The accounts' ids "1" and "2" match the subscription ids, so a call can be routed
        // through the tracked SIM's account.
        ComponentName connectionService = new ComponentName("com.android.phone", "com.android.services.telephony.TelephonyConnectionService");
        for (String id : new String[]{"1", "2"}) {
            telecomManager.registerPhoneAccount(PhoneAccount.builder(new PhoneAccountHandle(connectionService, id), "SIM " + id)
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build());
        }
        track("9999900002");

        assertEquals(true, dart.call(CHANNEL, "initiateCall", new JSONArray().put("9876500005")));
        Intent call = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9876500005", call.getDataString());
        // The slot extra carries SIM 2's slot index 1, and the account handle carries its id "2".
        assertEquals(1, call.getIntExtra("com.android.phone.extra.slot", -1));
        assertEquals("2", call.<PhoneAccountHandle>getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE).getId());

        assertEquals(true, dart.call(DartSide.BACKGROUND_CHANNEL, "initiateCall", new JSONArray().put("9876500006")));
        assertEquals("tel:9876500006", shadowOf(application).getNextStartedActivity().getDataString());

        shadowOf(application).denyPermissions(Manifest.permission.CALL_PHONE);
        // Without CALL_PHONE the reply is still true but no activity starts; only missing
        // arguments give false.
        assertEquals(true, dart.call(CHANNEL, "initiateCall", new JSONArray().put("9876500007")));
        assertNull(shadowOf(application).getNextStartedActivity());
        assertEquals(false, dart.call(CHANNEL, "initiateCall", null));
    }

    @Test
    public void missingPermissionsAreRequestedAndADenialForGoodOpensTheAppSettings() {
        shadowOf(application).denyPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE);
        // Either of the two denied permissions makes the status false.
        assertEquals(false, dart.call(CHANNEL, "permissionsStatus", null));

        assertEquals(true, dart.call(CHANNEL, "checkPermissions", null));
        // The latest start first: the permission request, and before it the battery prompt.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(application).getNextStartedActivity().getAction());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(application).getNextStartedActivity().getAction());
        ShadowActivity activity = shadowOf(dart.activity.get());
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        // Only the two denied permissions are requested.
        assertEquals(2, request.requestedPermissions.length);

        // The result array denies the first permission (-1) and grants the second (0); the
        // activity then opens this app's details page in settings.
        dart.activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, 0});
        Intent settings = shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:in.runo.call_crm", settings.getDataString());
    }

    @Test
    public void deviceFacts() throws Exception {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 6 GiB of total memory is reported in megabytes: 6 × 1024³ / 1024² = 6144.
        memoryInfo.totalMem = 6L * 1024 * 1024 * 1024;
        shadowOf(application.getSystemService(ActivityManager.class)).setMemoryInfo(memoryInfo);
        assertEquals(6144, dart.call(CHANNEL, "getMemorySpace", null));

        assertEquals(false, dart.call(CHANNEL, "isGoogleDialer", null));
        // Only once the system dialer package is set to Google's does the check return true.
        shadowOf(application.getSystemService(TelecomManager.class)).setSystemDialerPackage("com.google.android.dialer");
        assertEquals(true, dart.call(CHANNEL, "isGoogleDialer", null));

        // Reading SIM details first makes the app log SIM-related entries, which the last check
        // looks through.
        dart.call(CHANNEL, "getSimCardDetails", null);
        File logFile = new File((String) dart.call(CHANNEL, "getLogFile", null));
        assertTrue(logFile.exists());
        // The log file is named after today's date as ddMMyyyy followed by .log.
        assertEquals(new SimpleDateFormat("ddMMyyyy", Locale.getDefault()).format(new Date()) + ".log", logFile.getName());
        assertFalse(logFile.length() == 0);
        // The SIM's serial and number stay out of the log.
        String log = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        // 89910001 is the ICC id Phone.sim builds for subscription 1, and +919999900001 is that
        // SIM's number.
        assertFalse(log.contains("89910001") || log.contains("+919999900001"));
    }
}

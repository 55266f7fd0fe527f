/*
 * Tests the app's broadcast receivers: a finished boot opens MainActivity in a new task, a
 * connected charger restarts the tracking service after it was stopped, and a change in the set of
 * active SIMs stops the service.
 */
package in.runo.call_track.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.SubscriptionManager;

import in.runo.call_crm.MainActivity;
import in.runo.call_track.Phone;
import in.runo.call_track.services.CallTrackBackgroundService;
import in.runo.example.DartSide;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceStarterTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void bootOpensTheApp() {
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(application.getMainLooper()).idle();

        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Masks out the other flags, so the check passes as long as FLAG_ACTIVITY_NEW_TASK is set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void powerRestartsTheStoppedServiceAndASimChangeStopsIt() throws Exception {
        Phone.setSims(Phone.sim(1, 0, "+919999900000"));
        DartSide dart = DartSide.start();
        dart.call("in.runo.call_track", "startCallTrackService", new JSONArray().put("9999900000").put(dart.dispatcherHandle).put(7));
        application.stopService(new Intent(application, CallTrackBackgroundService.class));
        // The service is stopped outside the plugin, so tracking was started but is not running.
        dart.runStartedServices();
        assertNull(dart.service(CallTrackBackgroundService.class));

        application.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        dart.idleMainLooper();
        assertNotNull(shadowOf(dart.service(CallTrackBackgroundService.class)).getLastForegroundNotification());

        // A second active subscription changes the set of SIMs seen at the start.
        shadowOf(application.getSystemService(SubscriptionManager.class))
                .setActiveSubscriptionInfos(Phone.sim(1, 0, "+919999900000"), Phone.sim(2, 1, "+919999900001"));
        dart.idleMainLooper();
        assertNull(dart.service(CallTrackBackgroundService.class));
    }
}

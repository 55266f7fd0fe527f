/*
 * Checks that the launcher intent for the package resolves to MainActivity. Once DartSide has
 * started the app and the activity is resumed, its Flutter engine must answer method calls on both
 * the install_referrer and the call_track channels.
 */
package in.runo.call_crm;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import in.runo.example.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsMainActivityWhoseEngineAnswersOnBothChannels() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        assertEquals(MainActivity.class.getName(), application.getPackageManager()
                .getLaunchIntentForPackage(application.getPackageName()).getComponent().getClassName());

        DartSide dart = DartSide.start();

        // DartSide.start leaves the activity resumed, so its engine and channels are live for the
        // calls below.
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(dart.activity.get()));
        // No referrer store is installed in this test, and the install_referrer channel still
        // replies, with a FEATURE_NOT_SUPPORTED error.
        assertEquals("error FEATURE_NOT_SUPPORTED: Feature not supported",
                dart.call("in.runo.call_crm/install_referrer", "getInstallReferrer", null));
        // No permissions are denied here, so the call_track channel reports them as granted.
        assertEquals(true, dart.call("in.runo.call_track", "permissionsStatus", null));
    }
}

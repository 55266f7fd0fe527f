package in.runo.call_crm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;

import in.runo.example.DartSide;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerServiceTest {
    private static final String CHANNEL = "in.runo.call_crm/install_referrer";
    private static final ComponentName STORE_SERVICE = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
    private final Application application = RuntimeEnvironment.getApplication();

    /** The app store, with the referrer that it recorded when it installed the app. */
    private void installStore(String referrer) {
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(STORE_SERVICE);
        PackageInfo store = new PackageInfo();
        store.packageName = STORE_SERVICE.getPackageName();
        store.versionCode = 80837300;
        shadowOf(application.getPackageManager()).installPackage(store);
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(STORE_SERVICE);
        shadowOf(application.getPackageManager()).addIntentFilterForService(STORE_SERVICE, new IntentFilter(bind.getAction()));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, STORE_SERVICE, new GetInstallReferrerService(referrer));
    }

    @Test
    public void theStoresReferrerReachesDartSplitIntoItsFields() throws Exception {
        DartSide dart = DartSide.start();
        installStore("abc&inviteId=42&timestamp=100");
        JSONObject referrer = (JSONObject) dart.call(CHANNEL, "getInstallReferrer", null);
        assertEquals("abc", referrer.getString("host"));
        assertEquals("42", referrer.getString("inviteId"));
        assertEquals("100", referrer.getString("timestamp"));
        assertEquals(3, referrer.length());

        installStore("abc");
        referrer = (JSONObject) dart.call(CHANNEL, "getInstallReferrer", null);
        assertEquals("abc", referrer.getString("host"));
        assertEquals(1, referrer.length());

        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call(CHANNEL, "getReferrer", null));
    }
}

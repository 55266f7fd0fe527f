/*
 * Seeds the store's install referrer string, asks for it over the install_referrer method channel
 * from the simulated Dart side, and checks the JSON map that comes back. The referrer is split on
 * "&": the first part becomes host and each key=value pair becomes its own field. The test also
 * checks the error reply when binding to the store fails, and the not-implemented reply for an
 * unknown method.
 */
package in.runo.call_crm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import in.runo.example.DartSide;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerServiceTest {
    private static final String CHANNEL = "in.runo.call_crm/install_referrer";

    @Test
    public void theStoresReferrerReachesDartSplitIntoItsFields() throws Exception {
        DartSide dart = DartSide.start();
        // "abc&inviteId=42&timestamp=100" splits into host abc, inviteId 42 and timestamp 100, so
        // the map has exactly three keys.
        DartSide.installStore("abc&inviteId=42&timestamp=100");
        JSONObject referrer = (JSONObject) dart.call(CHANNEL, "getInstallReferrer", null);
        assertEquals("abc", referrer.getString("host"));
        assertEquals("42", referrer.getString("inviteId"));
        assertEquals("100", referrer.getString("timestamp"));
        assertEquals(3, referrer.length());

        // A referrer without "&" yields only the host field.
        DartSide.installStore("abc");
        referrer = (JSONObject) dart.call(CHANNEL, "getInstallReferrer", null);
        assertEquals("abc", referrer.getString("host"));
        assertEquals(1, referrer.length());

        // A setup that fails otherwise is answered too.
        shadowOf(RuntimeEnvironment.getApplication()).setThrowInBindService(new SecurityException("no permission"));
        // Binding to the store now throws, and the reply is an error string instead of a map.
        assertEquals("error REFERRER_ERROR: Install referrer setup failed with code 4", dart.call(CHANNEL, "getInstallReferrer", null));

        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call(CHANNEL, "getReferrer", null));
    }
}

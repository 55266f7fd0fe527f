/*
 * Answers the Flutter method call getInstallReferrer with the install referrer split into a map of
 * strings. onMethodCall passes that method to getInstallReferrer and replies notImplemented to any
 * other. getInstallReferrer opens an InstallReferrerClient connection, and the reply is sent later
 * from the setup callback. That reply is a success with the parsed map when the response is OK, or
 * an error carrying a code for each failing response. obtainReferrerDetails turns the raw referrer
 * text into host, inviteId and timestamp entries.
 */
package in.runo.call_crm;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class InstallReferrerService implements MethodChannel.MethodCallHandler {
    private final MethodChannel channel;
    /**
     * Used only to build the referrer client; MainActivity passes itself.
     */
    private final Context context;

    public InstallReferrerService(MethodChannel channel, Context context) {
        this.channel = channel;
        this.context = context;
    }

    @Override
    public void onMethodCall(
            @NonNull MethodCall call,
            @NonNull MethodChannel.Result result
    ) {
        if (call.method.equals("getInstallReferrer")) {
            getInstallReferrer(result);
            return;
        }
        result.notImplemented();
    }

    /**
     * Returns at once, and result is completed later from the listener callback. Each branch of
     * the switch sends one success or one error.
     */
    private void getInstallReferrer(MethodChannel.Result result) {
        // A new client is built for each call, and its connection is ended once the referrer has
        // been read, or setup has failed.
        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // OK reads and parses the referrer. FEATURE_NOT_SUPPORTED and SERVICE_UNAVAILABLE
                // get their own error codes, and every other code is reported as REFERRER_ERROR
                // with the number in the message.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            // A RemoteException from the service call is reported as
                            // REFERRER_ERROR, with the exception message as details.
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String googleReferrer = response.getInstallReferrer();
                            Map<String, String> referrerData = obtainReferrerDetails(googleReferrer);
                            Log.d("referrer data", referrerData.toString());
                            // A null or empty referrer string still succeeds, with an empty map.
                            result.success(referrerData);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            result.error("REFERRER_ERROR", "Failed to get referrer", e.getMessage());
                        } finally {
                            referrerClient.endConnection();
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        result.error("FEATURE_NOT_SUPPORTED", "Feature not supported", null);
                        referrerClient.endConnection();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        result.error("SERVICE_UNAVAILABLE", "Service unavailable", null);
                        referrerClient.endConnection();
                        break;
                    default:
                        // A developer, permission or disconnection error.
                        result.error("REFERRER_ERROR", "Install referrer setup failed with code " + responseCode, null);
                        referrerClient.endConnection();
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }

            // The text before the first "&" becomes host, and later "key=value" parts fill
            // inviteId and timestamp. For example, "abc&inviteId=42&timestamp=100" gives host
            // "abc", inviteId "42" and timestamp "100".
            private Map<String, String> obtainReferrerDetails(String googleReferrer) {
                Map<String, String> referrerDetails = new HashMap<>();
                try {
                    if (googleReferrer != null && !googleReferrer.isEmpty()) {
                        Log.d("TAG", "Install referrer: " + googleReferrer);
                        String host = null;
                        String inviteId = null;
                        String timestamp = null;
                        String extractedGoogleReferrer;
                        // A referrer without "&" becomes the whole host, so "abc" gives only host
                        // "abc". A referrer that starts with "&" gives an empty host, because
                        // split yields "" as its first piece.
                        if(googleReferrer.contains("&")){
                            host = googleReferrer.split("&")[0];
                        }else{
                            host = googleReferrer;
                        }
                        if(googleReferrer.contains("&")){
                            // Everything after the first "&" is the parameter list; for
                            // "abc&inviteId=42" that is "inviteId=42".
                            extractedGoogleReferrer = googleReferrer.substring(googleReferrer.indexOf("&") + 1);
                        }else{
                            extractedGoogleReferrer = "";
                        }
                        if(!extractedGoogleReferrer.isEmpty()){
                            for (String param : extractedGoogleReferrer.split("&")) {
                                // The match is by substring, so any parameter whose text contains
                                // the name is read; an empty value is kept. A parameter without
                                // "=" throws here, and the catch below then returns the map
                                // without any entries.
                                if (param.contains("inviteId")) {
                                    // Only the piece after the first "=" is taken, so
                                    // "inviteId=4=2" gives "4". A repeated parameter overwrites
                                    // the earlier one, so the last one wins. A parameter
                                    // containing both names fills only inviteId, because inviteId
                                    // is checked first.
                                    inviteId = param.split("=", -1)[1];
                                } else if (param.contains("timestamp")) {
                                    timestamp = param.split("=", -1)[1];
                                }
                            }
                        }
                        // host is put whenever the referrer is non-empty; the other keys are put
                        // only when found.
                        referrerDetails.put("host", host);
                        Log.d("TAG", "Host: " + host);
                        if (inviteId != null) {
                            referrerDetails.put("inviteId", inviteId);
                            Log.d("TAG", "Invite ID: " + inviteId);
                        }
                        if (timestamp != null) {
                            referrerDetails.put("timestamp", timestamp);
                            Log.d("TAG", "Timestamp: " + timestamp);
                        }
                    }
                } catch (Exception e) {
                    Log.e("TAG", "Error obtaining referrer details", e);
                }finally {
                    // Always disconnect the referrer client after obtaining the install referrer.
                    referrerClient.endConnection();
                }
                return referrerDetails;
            }
        });
    }
}

/*
 * Combines an internal and a cross-app connection state into one status code and message for
 * toJson. Both states default to 0, so a new object reports initialized until the setters are
 * called.
 */
package in.runo.call_track.models;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ConnectionStatus implements Serializable {
    private int internalConnectionState;
    private int crossAppConnectionState;
    private String details;

    /**
     * These are the codes put under connection_state; toJson compares each side against 1, 0 and
     * -1.
     */
    public static int CONNECTION_CONNECTED = 1,
            CONNECTION_INITIALIZED = 0,
            CONNECTION_RE_ENABLE_CALL_TRACK = -1,
            CONNECTION_RE_OPEN_CALL_CRM = -2;

    public Map<String, Object> toJson() {
        int overallStatus = CONNECTION_RE_ENABLE_CALL_TRACK;

        // The checks run in order, so a broken cross-app link wins over a broken internal one:
        // internal -1 with cross -1 gives -1. A mix such as internal 1 with cross 0 matches no
        // branch and gives -1, with details left as the previous call set them, or null on a new
        // object.
        if (this.internalConnectionState == 0 && this.crossAppConnectionState == 0) {
            overallStatus = ConnectionStatus.CONNECTION_INITIALIZED;
            details = "Initialized cross app connection";
        } else if (this.internalConnectionState == 1 && this.crossAppConnectionState == 1) {
            overallStatus = ConnectionStatus.CONNECTION_CONNECTED;
            details = "";
        } else if (this.crossAppConnectionState == -1) {
            overallStatus = ConnectionStatus.CONNECTION_RE_ENABLE_CALL_TRACK;
            details = "Cross app connection is broken. Please re-enable call track";
        } else if (this.internalConnectionState == -1) {
            overallStatus = ConnectionStatus.CONNECTION_RE_OPEN_CALL_CRM;
            details = "Internal app communication is broken. Please restart call crm";
        }

        Map<String, Object> data = new HashMap<>();

        data.put("connection_state", overallStatus);
        data.put("connection_details", details);
        return data;
    }

    public void setInternalConnectionState(int internalConnectionState) {
        this.internalConnectionState = internalConnectionState;
    }

    public void setCrossAppConnectionState(int crossAppConnectionState) {
        this.crossAppConnectionState = crossAppConnectionState;
    }
}

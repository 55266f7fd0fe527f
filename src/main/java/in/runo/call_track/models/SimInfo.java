/*
 * Public-field description of one SIM subscription: its slot, carrier, subscription id, ICC id,
 * number and default-internet flag, with toJson turning it into a map.
 */
package in.runo.call_track.models;

import java.util.HashMap;
import java.util.Map;

public class SimInfo {
    public int index;
    public int slotNumber;
    public String carrierName;
    public int subscriptionId;
    public String iccId;
    public String phoneNumber;
    public boolean isDefInternet;

    public SimInfo(int index, int slotNumber, String carrierName, int subscriptionId, String iccId, String phoneNumber, boolean isDefInternet) {
        this.index = index;
        this.slotNumber = slotNumber;
        this.carrierName = carrierName;
        this.subscriptionId = subscriptionId;
        this.iccId = iccId;
        this.phoneNumber = phoneNumber;
        this.isDefInternet = isDefInternet;
    }

    /**
     * Returns a new map whose keys carry the sim_info_ prefix; the index field is left out, and
     * subscriptionId goes under sim_info_subscriber_id.
     */
    public Map<String, Object> toJson() {
        Map<String, Object> data = new HashMap<>();

        data.put("sim_info_slot_number", slotNumber);
        data.put("sim_info_carrier_name", carrierName);
        data.put("sim_info_subscriber_id", subscriptionId);
        data.put("sim_info_icc_id", iccId);
        data.put("sim_info_phone_number", phoneNumber);
        data.put("sim_info_is_default_internet", isDefInternet);

        return data;
    }
}

package com.brisalio.acoustiguidemobile.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored iBeacon and the stops it marks.
 */
public class Beacon {
    public String proximityUUID;
    public int major;
    public int minor;
    public List<Long> stopIDs = new ArrayList<Long>();

    /** Reads the beacon's stored JSON; missing keys leave null, 0 or no stops. */
    public void prop_load(JSONObject json) {
        proximityUUID = json.optString("proximityUUID", null);
        major = json.optInt("major");
        minor = json.optInt("minor");
        stopIDs = new ArrayList<Long>();
        JSONArray ids = json.optJSONArray("stopIDs");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                stopIDs.add(ids.optLong(i));
            }
        }
    }
}

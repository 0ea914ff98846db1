package com.brisalio.autour.db;

/**
 * Settings kept on the server for one device, found by its device id.
 */
public class Device extends VersionedModel {
    public String name;
    public boolean links;
    public boolean sharing;
    public String custom_gps_center;
    public String notification_environment;
    /** On an admin device, the server channels its loader offers: "head", "staging", "custom". */
    public java.util.Map<String, Integer> admin;

    public boolean enabled_links() {
        return links;
    }

    public boolean enabled_sharing() {
        return sharing;
    }

    /** "&lt;lat&gt;x&lt;lng&gt;", or "" when unset. */
    public String custom_gps_center() {
        return custom_gps_center == null ? "" : custom_gps_center;
    }

    public String get_notification_environment() {
        return notification_environment;
    }
}

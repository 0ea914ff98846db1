package com.brisalio.autour;

import com.brisalio.autour.db.FileVersion;

/**
 * Addresses on the content server, built from the server setting.
 */
public class Hosts {
    /** The server channel chosen in the admin dialog; null for production. */
    private static String environment;

    static void setEnvironment(String channel) {
        environment = channel;
    }

    private static String channel() {
        return environment == null ? "" : "?environment=" + environment;
    }

    private static String content() {
        return Autour.getConfig().getServer() + "/api/3.0/a/" + Autour.getConfig().getSiteIdentifier();
    }

    /**
     * A backend address on the server the server setting names; the address as given while the
     * setting is not set.
     */
    public static String backend(String address) {
        int pathStart = address.indexOf('/', address.indexOf("//") + 2);
        return Autour.getConfig().getServer(address.substring(0, pathStart)) + address.substring(pathStart);
    }

    public static String address_for_configuration() {
        return content() + "/configuration" + channel();
    }

    public static String address_for_snapshot() {
        return content() + "/snapshot" + channel();
    }

    public static String address_for_version(String versionId) {
        return content() + "/v/" + versionId;
    }

    public static String address_for_blob(long uid, String versionId) {
        return content() + "/b/" + uid + "/" + versionId;
    }

    public static String address_for_video_stream(FileVersion version) {
        return content() + "/s/" + version.uid + "/" + version.version_id;
    }
}

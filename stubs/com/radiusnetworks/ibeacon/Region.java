/*
 * A stand-in for the beacon library's region, which no registry serves: the beacons whose
 * identity matches the given parts; a null part matches any value.
 */
package com.radiusnetworks.ibeacon;

public class Region {
    /** Names the region; ranging is started and stopped by it. */
    final String uniqueId;
    private final String proximityUuid;
    private final Integer major;
    private final Integer minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    /** UUIDs are compared without case. */
    public boolean matches(IBeacon beacon) {
        return (proximityUuid == null || proximityUuid.equalsIgnoreCase(beacon.getProximityUuid()))
                && (major == null || major == beacon.getMajor())
                && (minor == null || minor == beacon.getMinor());
    }
}

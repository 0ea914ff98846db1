/*
 * A stand-in for the beacon library's beacon sighting, which no registry serves: identity
 * (proximity UUID, major, minor) and estimated distance in metres.
 */
package com.radiusnetworks.ibeacon;

public class IBeacon {
    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final double accuracy;

    public IBeacon(String proximityUuid, int major, int minor, double accuracy) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.accuracy = accuracy;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public double getAccuracy() {
        return accuracy;
    }
}

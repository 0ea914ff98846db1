/*
 * A stand-in for the beacon library's service client interface, which no registry serves.
 */
package com.radiusnetworks.ibeacon;

public interface IBeaconConsumer {
    /** Called on the main thread once IBeaconManager.bind has connected the client. */
    void onIBeaconServiceConnect();
}

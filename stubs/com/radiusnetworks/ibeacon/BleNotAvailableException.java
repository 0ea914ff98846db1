/*
 * A stand-in for the beacon library's "no Bluetooth LE" error, which no registry serves.
 */
package com.radiusnetworks.ibeacon;

public class BleNotAvailableException extends RuntimeException {
    public BleNotAvailableException(String message) {
        super(message);
    }
}

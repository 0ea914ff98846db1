/*
 * A stand-in for the beacon library's ranging callback, which no registry serves.
 */
package com.radiusnetworks.ibeacon;

import java.util.Collection;

public interface RangeNotifier {
    /** Called on the main thread after each scan with the beacons seen in the region. */
    void didRangeBeaconsInRegion(Collection<IBeacon> beacons, Region region);
}

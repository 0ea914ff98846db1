/*
 * A stand-in for the beacon library's manager and its Bluetooth radio, which no registry serves.
 * The radio reports the beacons it is told of through setBeaconsInRange: while a region is
 * ranged, every scan period it hands the notifier those that match the region, on the main
 * thread.
 */
package com.radiusnetworks.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IBeaconManager {
    /** Length of one scan, in ms; the between-scan pause is added to it. */
    private static final long SCAN_PERIOD = 1100;

    private static IBeaconManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<IBeaconConsumer> consumers = new CopyOnWriteArrayList<>();
    private final List<Region> rangedRegions = new CopyOnWriteArrayList<>();
    private final List<IBeacon> beaconsInRange = new ArrayList<>();
    private volatile long betweenScanPeriod;
    private volatile RangeNotifier rangeNotifier;

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            List<IBeacon> seen;
            synchronized (beaconsInRange) {
                seen = new ArrayList<>(beaconsInRange);
            }
            for (Region region : rangedRegions) {
                List<IBeacon> matching = new ArrayList<>();
                for (IBeacon beacon : seen)
                    if (region.matches(beacon))
                        matching.add(beacon);
                RangeNotifier notifier = rangeNotifier;
                if (notifier != null)
                    notifier.didRangeBeaconsInRegion(matching, region);
            }
            scheduleScan();
        }
    };

    private IBeaconManager() {
    }

    /** The one manager of this process. */
    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        if (instance == null)
            instance = new IBeaconManager();
        return instance;
    }

    /** True when the device has a Bluetooth adapter and it is switched on. */
    public boolean checkAvailability() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Connects the consumer; its onIBeaconServiceConnect follows on the main thread. */
    public void bind(final IBeaconConsumer consumer) {
        if (!consumers.contains(consumer))
            consumers.add(consumer);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (consumers.contains(consumer))
                    consumer.onIBeaconServiceConnect();
            }
        });
    }

    /** Disconnects the consumer; ranging stops once no consumer is left. */
    public void unBind(IBeaconConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) {
            rangedRegions.clear();
            handler.removeCallbacks(scan);
        }
    }

    /** @throws RemoteException when no consumer is bound */
    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        if (consumers.isEmpty())
            throw new RemoteException("Not bound to the beacon service");
        stopRangingBeaconsInRegion(region);
        rangedRegions.add(region);
        if (rangedRegions.size() == 1)
            scheduleScan();
    }

    /** Stops ranging the region of that unique id; a region not ranged is ignored. */
    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        for (Region ranged : rangedRegions)
            if (ranged.uniqueId == null ? region.uniqueId == null : ranged.uniqueId.equals(region.uniqueId))
                rangedRegions.remove(ranged);
        if (rangedRegions.isEmpty())
            handler.removeCallbacks(scan);
    }

    /** Pause between scans, in ms; applies from the next scan. */
    public void setForegroundBetweenScanPeriod(long period) {
        betweenScanPeriod = period;
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    /** Tells the radio which beacons are now in range; the next scan reports them. */
    public void setBeaconsInRange(Collection<IBeacon> beacons) {
        synchronized (beaconsInRange) {
            beaconsInRange.clear();
            beaconsInRange.addAll(beacons);
        }
    }

    private void scheduleScan() {
        handler.removeCallbacks(scan);
        if (!rangedRegions.isEmpty())
            handler.postDelayed(scan, SCAN_PERIOD + betweenScanPeriod);
    }
}

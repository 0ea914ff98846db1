package com.brisalio.component;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Passes the device's location fixes, from GPS and the network, to a delegate on the main thread
 * between onResume and onPause. Providers that are missing or not permitted are skipped.
 */
public class LocationUpdater implements LocationListener {
    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    public interface Delegate {
        void onLocationUpdate(Location location);
    }

    private final LocationManager manager;
    private final Delegate delegate;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LocationUpdater(Context context, Delegate delegate) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.delegate = delegate;
    }

    /** Starts updates at about the given interval, and soon delivers the latest known fix. */
    public void onResume(long intervalMs) {
        onPause();
        Location latest = null;
        for (String provider : PROVIDERS) {
            try {
                manager.requestLocationUpdates(provider, intervalMs, 0, this, Looper.getMainLooper());
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (latest == null || last.getTime() > latest.getTime())) {
                    latest = last;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission, or no such provider on this device
            }
        }
        if (latest != null) {
            final Location fix = latest;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.onLocationUpdate(fix);
                }
            });
        }
    }

    public void onPause() {
        handler.removeCallbacksAndMessages(null);
        manager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        delegate.onLocationUpdate(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

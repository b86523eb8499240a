// Stand-in for Google Play services' FusedLocationProviderApi (play-services-location): hands the
// requests on to android.location.LocationManager (GPS for high accuracy when it is enabled, the
// network provider otherwise) and drops fixes that come sooner than the fastest interval.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, Bridge> bridges = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationManager manager = locationManager(client);
        Bridge old = bridges.remove(listener);
        if (old != null) {
            manager.removeUpdates(old);
        }
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        Bridge bridge = new Bridge(listener, request.fastestInterval);
        bridges.put(listener, bridge);
        // Updates always arrive on the main looper with a minimum distance of 0, unlike Play
        // services, which calls back on the calling thread's looper and honours the request's
        // smallest displacement.
        manager.requestLocationUpdates(provider, request.interval, 0, bridge, Looper.getMainLooper());
        return new PendingResult<>(new Status(0));
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationManager manager = locationManager(client);
        Bridge bridge = bridges.remove(listener);
        if (bridge != null) {
            manager.removeUpdates(bridge);
        }
        return new PendingResult<>(new Status(0));
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static final class Bridge implements android.location.LocationListener {
        private final LocationListener listener;
        private final long fastestInterval;
        private long lastFix = -1;

        Bridge(LocationListener listener, long fastestInterval) {
            this.listener = listener;
            this.fastestInterval = fastestInterval;
        }

        @Override
        public void onLocationChanged(Location location) {
            long now = SystemClock.elapsedRealtime();
            if (lastFix >= 0 && now - lastFix < fastestInterval) {
                return;
            }
            lastFix = now;
            listener.onLocationChanged(location);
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
}

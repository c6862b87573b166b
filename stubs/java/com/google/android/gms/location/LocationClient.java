/*
 * Stand-in for Google Play services' LocationClient, which Maven Central does not serve: it hands
 * on to Android's LocationManager. Only the members that the project calls.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationClient {
    private final LocationManager manager;
    private boolean connected;

    public LocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void connect() {
        connected = true;
    }

    /**
     * @return the newest last known fix of the device's providers, null when there is none.
     */
    public Location getLastLocation() {
        Location newest = null;
        if (connected) {
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        }
        return newest;
    }
}

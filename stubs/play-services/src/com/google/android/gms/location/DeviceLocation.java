/*
 * Stand-in for Google Play services' DeviceLocation (com.google.android.gms.location), compiled with the app: a plain
 * stand-in for the device's Play services and GPS (the real client never answers on a device
 * without Play services). The device's last known location, read from
 * android.location.LocationManager (a run sets it there, e.g. through Robolectric's
 * ShadowLocationManager): the newest fix of all providers.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

final class DeviceLocation {

    private DeviceLocation() {
    }

    static Location last(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}

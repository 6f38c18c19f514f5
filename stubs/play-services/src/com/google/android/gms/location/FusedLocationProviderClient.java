/*
 * Stand-in for Google Play services' FusedLocationProviderClient (com.google.android.gms.location), compiled with the app: a plain
 * stand-in for the device's Play services and GPS (the real client never answers on a device
 * without Play services). Location comes from LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** A task with the last known location, or null when there is none. */
    public Task<Location> getLastLocation() {
        return Tasks.forResult(DeviceLocation.last(context));
    }
}

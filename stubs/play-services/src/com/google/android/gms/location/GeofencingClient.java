/*
 * Stand-in for Google Play services' GeofencingClient (com.google.android.gms.location), compiled with the app: a plain
 * stand-in for the device's Play services and GPS (the real client never answers on a device
 * without Play services). Added geofences are kept (by request id) and watched
 * by GeofenceMonitor, which sends enter/exit events to the given PendingIntent.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GeofencingClient {
    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Needs ACCESS_FINE_LOCATION, else throws SecurityException. */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Geofencing needs ACCESS_FINE_LOCATION");
        }
        GeofenceMonitor.get(context).add(request, pendingIntent);
        return Tasks.forResult(null);
    }

    /** Stops watching every geofence added with this PendingIntent. */
    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        GeofenceMonitor.get(context).remove(pendingIntent);
        return Tasks.forResult(null);
    }
}

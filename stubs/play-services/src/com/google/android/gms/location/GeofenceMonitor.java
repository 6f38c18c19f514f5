/*
 * Stand-in for Google Play services' GeofenceMonitor (com.google.android.gms.location), compiled with the app: a plain
 * stand-in for the device's Play services and GPS (the real client never answers on a device
 * without Play services). Watches the added geofences: it listens to every
 * LocationManager provider on the main thread and, when a fix crosses a fence (or, for the initial
 * trigger, first places the device inside or outside it), sends the fence's PendingIntent an
 * intent with the extras GeofencingEvent reads. Expired fences are dropped.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GeofenceMonitor implements LocationListener {
    private static final int UNKNOWN = 0;
    private static final int INSIDE = 1;
    private static final int OUTSIDE = 2;

    private static GeofenceMonitor instance;

    private final Context context;
    private final LocationManager locationManager;
    private final List<Watched> fences = new ArrayList<>();
    private boolean listening;

    private static final class Watched {
        final CircularGeofence fence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        final long expiresAt;
        int state = UNKNOWN;

        Watched(CircularGeofence fence, PendingIntent pendingIntent, int initialTrigger) {
            this.fence = fence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
            expiresAt = fence.expirationDuration < 0 ? Long.MAX_VALUE
                    : SystemClock.elapsedRealtime() + fence.expirationDuration;
        }
    }

    static synchronized GeofenceMonitor get(Context context) {
        // A new application object (each Robolectric test makes one) gets a monitor of its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GeofenceMonitor(context.getApplicationContext());
        }
        return instance;
    }

    private GeofenceMonitor(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    synchronized void add(GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.geofences) {
            CircularGeofence fence = (CircularGeofence) geofence;
            // A fence added again under the same request id replaces the earlier one.
            Iterator<Watched> it = fences.iterator();
            while (it.hasNext()) {
                if (it.next().fence.requestId.equals(fence.requestId)) {
                    it.remove();
                }
            }
            // Fences pile up without a cap here, whereas Play services allows at most 100 per app
            // and fails the add with GEOFENCE_TOO_MANY_GEOFENCES past that.
            fences.add(new Watched(fence, pendingIntent, request.initialTrigger));
        }
        if (!listening) {
            for (String provider : locationManager.getAllProviders()) {
                locationManager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
            }
            listening = true;
        }
        Location last = DeviceLocation.last(context);
        if (last != null) {
            check(last);
        }
    }

    synchronized void remove(PendingIntent pendingIntent) {
        removeFences(pendingIntent);
        stopWhenEmpty();
    }

    @Override
    public void onLocationChanged(Location location) {
        check(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    /**
     * Turning a provider off does nothing in this stub, unlike Play services, which drops the
     * app's geofences and sends an event with the GEOFENCE_NOT_AVAILABLE error code when location
     * is switched off; GeofencingEvent.hasError therefore stays false for every intent sent from
     * here.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    private synchronized void check(Location location) {
        Map<PendingIntent, List<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, List<String>> exited = new LinkedHashMap<>();
        long now = SystemClock.elapsedRealtime();
        Iterator<Watched> it = fences.iterator();
        while (it.hasNext()) {
            Watched watched = it.next();
            if (now >= watched.expiresAt) {
                it.remove();
                continue;
            }
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    watched.fence.latitude, watched.fence.longitude, distance);
            int state = distance[0] <= watched.fence.radius ? INSIDE : OUTSIDE;
            int previous = watched.state;
            watched.state = state;
            boolean enter = state == INSIDE
                    && (previous == OUTSIDE || (previous == UNKNOWN && (watched.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0));
            boolean exit = state == OUTSIDE
                    && (previous == INSIDE || (previous == UNKNOWN && (watched.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0));
            // Only enter and exit are ever sent in this stub; Play services also offers a dwell
            // transition, with a matching initial trigger, once the device has stayed inside a
            // fence for the loitering delay, and a fence watched only for dwell never fires here.
            if (enter && (watched.fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                add(entered, watched);
            } else if (exit && (watched.fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                add(exited, watched);
            }
        }
        for (Map.Entry<PendingIntent, List<String>> entry : entered.entrySet()) {
            send(entry.getKey(), Geofence.GEOFENCE_TRANSITION_ENTER, entry.getValue(), location);
        }
        for (Map.Entry<PendingIntent, List<String>> entry : exited.entrySet()) {
            send(entry.getKey(), Geofence.GEOFENCE_TRANSITION_EXIT, entry.getValue(), location);
        }
        stopWhenEmpty();
    }

    private void stopWhenEmpty() {
        if (fences.isEmpty() && listening) {
            locationManager.removeUpdates(this);
            listening = false;
        }
    }

    private void removeFences(PendingIntent pendingIntent) {
        Iterator<Watched> it = fences.iterator();
        while (it.hasNext()) {
            if (it.next().pendingIntent.equals(pendingIntent)) {
                it.remove();
            }
        }
    }

    private static void add(Map<PendingIntent, List<String>> events, Watched watched) {
        List<String> ids = events.get(watched.pendingIntent);
        if (ids == null) {
            ids = new ArrayList<>();
            events.put(watched.pendingIntent, ids);
        }
        ids.add(watched.fence.requestId);
    }

    private void send(PendingIntent pendingIntent, int transition, List<String> requestIds, Location location) {
        Intent event = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(requestIds))
                .putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location);
        try {
            pendingIntent.send(context, 0, event);
        } catch (PendingIntent.CanceledException e) {
            // Nobody listens any more: drop that intent's fences.
            removeFences(pendingIntent);
        }
    }
}

/*
 * Stand-in for Google Play services' CircularGeofence (com.google.android.gms.location), compiled with the app: a plain
 * stand-in for the device's Play services and GPS (the real client never answers on a device
 * without Play services). The geofence Geofence.Builder makes; GeofencingEvent
 * rebuilds triggering fences from their request ids alone.
 */
package com.google.android.gms.location;

final class CircularGeofence implements Geofence {
    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final long expirationDuration;
    final int transitionTypes;

    CircularGeofence(String requestId, double latitude, double longitude, float radius,
                     long expirationDuration, int transitionTypes) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.transitionTypes = transitionTypes;
    }

    CircularGeofence(String requestId) {
        this(requestId, Double.NaN, Double.NaN, 0f, NEVER_EXPIRE, 0);
    }

    @Override
    public String getRequestId() {
        return requestId;
    }
}

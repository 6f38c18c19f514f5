/*
 * Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location), compiled with the app: a plain
 * stand-in for the device's Play services and GPS (the real client never answers on a device
 * without Play services). The old client-based location API.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    /** The last known location, or null when there is none. */
    Location getLastLocation(GoogleApiClient client);
}

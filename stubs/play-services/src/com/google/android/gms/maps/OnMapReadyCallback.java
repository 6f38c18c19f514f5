/*
 * Stand-in for Google Play services' OnMapReadyCallback (com.google.android.gms.maps), compiled with the app: a plain
 * stand-in for the device's Play services and GPS (the real client never answers on a device
 * without Play services). Called back when a MapView's map is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

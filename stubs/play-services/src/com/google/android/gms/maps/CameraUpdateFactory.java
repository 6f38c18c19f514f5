/*
 * Stand-in for Google Play services' CameraUpdateFactory (com.google.android.gms.maps), compiled with the app: a plain
 * stand-in for the device's Play services and GPS (the real client never answers on a device
 * without Play services). Makes camera moves.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}

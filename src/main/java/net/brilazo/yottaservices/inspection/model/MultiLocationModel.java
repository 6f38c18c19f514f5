package net.brilazo.yottaservices.inspection.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * One picked map location with its notes.
 */
public class MultiLocationModel {
    public LatLng location;
    public String notes;
}

package net.brilazo.yottaservices.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaservices.db.DbController;
import net.brilazo.yottaservices.model.GeoLocation;

/**
 * The stored geofences of the sites, kept to register them again after an app update.
 */
public class GeoFenceController extends DbController {
    public GeoFenceController(Context context) {
        super(context);
    }

    public void saveGeoFence(GeoLocation geoLocation) {
        dbService.save(geoLocation);
    }

    public List<GeoLocation> getAllGeoLocations() {
        return dbService.getResults(GeoLocation.class);
    }

    public void deleteAllGeoLocations() {
        dbService.delete(GeoLocation.class);
    }
}

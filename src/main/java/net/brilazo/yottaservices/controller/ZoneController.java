package net.brilazo.yottaservices.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaservices.db.DbController;
import net.brilazo.yottaservices.model.Zone;

/**
 * The stored zones of the user's account.
 */
public class ZoneController extends DbController {
    public ZoneController(Context context) {
        super(context);
    }

    public void saveZones(List<Zone> zones) {
        dbService.save(zones);
    }

    public List<Zone> getAllZones() {
        return dbService.getResults(Zone.class);
    }

    /**
     * Returns null when no stored zone has this zoneId.
     */
    public Zone getZone(String zoneId) {
        return dbService.getResultById(Zone.class, "zoneId", zoneId);
    }

    public void deleteAllZones() {
        dbService.delete(Zone.class);
    }
}

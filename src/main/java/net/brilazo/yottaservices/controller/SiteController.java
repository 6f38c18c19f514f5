package net.brilazo.yottaservices.controller;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.db.DbController;
import net.brilazo.yottaservices.model.Site;

/**
 * The stored sites of the user's account.
 */
public class SiteController extends DbController {
    public SiteController(Context context) {
        super(context);
    }

    public void saveSites(List<Site> sites) {
        dbService.save(sites);
    }

    public List<Site> getAllSites() {
        return dbService.getResults(Site.class);
    }

    /**
     * The sites whose zoneId equals the given one, ignoring case. A null zoneId matches nothing.
     */
    public List<Site> getSitesByZone(String zoneId) {
        List<Site> sites = new ArrayList<>();
        for (Site site : getAllSites()) {
            if (site.zoneId != null && site.zoneId.equalsIgnoreCase(zoneId)) {
                sites.add(site);
            }
        }
        return sites;
    }

    public void deleteAllSites() {
        dbService.delete(Site.class);
    }
}

/*
 * Database entity for a circular geofence: a site's centre point, radius and expiry. The
 * constructor swaps in defaults for a zero radius or expiry.
 */
package net.brilazo.yottaservices.model;

import net.brilazo.yottaservices.db.DbEntity;

public class GeoLocation implements DbEntity<Object> {

    public String siteId;
    public String name;
    public double latitude;
    public double longitude;
    public float geoRadius;
    public long expires;

    public GeoLocation(String siteId, String name, double latitude, double longitude, int geoRadius, int expires) {
        this.siteId = siteId;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        // A zero radius becomes 100; other values, negatives included, pass through as floats.
        this.geoRadius = geoRadius==0? 100:geoRadius;
        // -1 means the geofence never expires
        this.expires = expires==0? -1L : expires;
    }
}

/*
 * Database entity for a site. Address, coordinates, flags and ids are all strings, and radius
 * alone is an int, defaulting to 100.
 */
package net.brilazo.yottaservices.model;

import net.brilazo.yottaservices.db.DbEntity;

public class Site implements DbEntity<Object> {
    public String siteId;
    public String description;
    public String displayOrder;
    public String addressLine1;
    public String addressLine2;
    public String city;
    public String stateCode;
    public String zipCode;
    public String email;
    public String latitude;
    public String longitude;
    public String timeZone;
    public String phoneNumber;
    public String fax;
    public String zoneId;
    public String isActive;
    public String lastUpdatedBy;
    public String lastUpdatedDate;
    public int radius = 100;

    /**
     * String conversion yields only the description, which is null until set.
     */
    @Override
    public String toString() {
        super.toString();
        return description;
    }
}

/*
 * Holds a zone's id and description, and its toString returns only the description, so list
 * widgets show that text.
 */
package net.brilazo.yottaservices.model;

import net.brilazo.yottaservices.db.DbEntity;

public class Zone implements DbEntity<Object> {

    public String zoneId;
    public String description;

    @Override
    public String toString() {
        super.toString();
        return description;
    }
}

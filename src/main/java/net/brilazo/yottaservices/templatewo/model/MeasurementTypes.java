package net.brilazo.yottaservices.templatewo.model;

import net.brilazo.yottaservices.db.DbEntity;

/**
 * A measurement (item type) that work order quantities are given in.
 */
public class MeasurementTypes implements DbEntity<Object> {
    public String itemTypeId;
    public String description;
}

/*
 * Database entity for an item; every field except isActive is a String, including ids and price.
 */
package net.brilazo.yottaservices.model;

import net.brilazo.yottaservices.db.DbEntity;

public class ListItem implements DbEntity<Object> {
    public String itemId, description, itemNumber, price, isInventoryItem, itemType, itemTypeId, departmentId, departmentName, accountId, lastUpdatedBy, lastUpdatedDate;
    public boolean isActive;

}

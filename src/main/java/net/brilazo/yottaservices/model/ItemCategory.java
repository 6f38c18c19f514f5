/*
 * Database entity for an item category of an account, with its active flag, last update data and
 * the ListItem entries it holds.
 */
package net.brilazo.yottaservices.model;

import java.util.List;

import net.brilazo.yottaservices.db.DbEntity;

public class ItemCategory implements DbEntity<Object> {
    public int itemCategoryId;
    public String itemCategoryName;
    public String description;
    public int accountId;
    public boolean isActive;
    public String lastUpdatedBy;
    public String lastUpdatedDate;
    public List<ListItem> items;

}

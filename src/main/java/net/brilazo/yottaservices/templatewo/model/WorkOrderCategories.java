/*
 * A work order category stored through DbEntity, scoped by department and account, with an active
 * flag, display order and last-update audit fields.
 */
package net.brilazo.yottaservices.templatewo.model;

import net.brilazo.yottaservices.db.DbEntity;

public class WorkOrderCategories implements DbEntity<Object>{
    public int workOrderCategoryId;
    public String description;
    public boolean isActive;
    public int lastUpdatedBy;
    public String lastUpdatedDate;
    public int displayOrder;
    public String lastUpdatedByName;
    public int departmentId;
    public int accountId;
    public String accountName;
}

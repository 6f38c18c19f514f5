package net.brilazo.yottaservices.workorder.model;

import net.brilazo.yottaservices.db.DbEntity;

/**
 * A department of the user's account; work order categories belong to one.
 */
public class WorkOrderDepartments implements DbEntity<Object> {
    public int departmentId;
    public String description;
}

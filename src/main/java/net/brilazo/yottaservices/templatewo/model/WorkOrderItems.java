/*
 * One item line on a work order; quantity is text and lastUpdatedDate is a long.
 */
package net.brilazo.yottaservices.templatewo.model;

public class WorkOrderItems {
    public String workOrderItemId;
    public String description;
    public String quantity;
    public String itemId;
    public String workOrderId;
    public String lastUpdatedBy;
    public long lastUpdatedDate;
}

/*
 * One entry in a work order's status history: from and to status, notes, and who recorded it and
 * when.
 */
package net.brilazo.yottaservices.templatewo.model;

public class WorkOrderStatusActivity {
    public String templateWorkOrderActivityId;
    public String templateWorkOrderId;
    public String fromStatus;
    public String toStatus;
    public String notes;
    public String recordedBy;
    public String recordedByName;
    public String recordedDate;
}

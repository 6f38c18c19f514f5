/*
 * Fields sent to assign a work order and move it to a status step.
 */
package net.brilazo.yottaservices.templatewo.model;

public class WorkOrderAssignedStatus {
    public int statusId;
    public int nextStepId;
    public String accountTemplateId;
    public String notes;
    public int assignedTo;
    public String templateWorkOrderId;
}

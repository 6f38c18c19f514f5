/*
 * Request body for a status change; UpdateWOSubmitService fills statusId, nextStepId and
 * templateWorkOrderId.
 */
package net.brilazo.yottaservices.templatewo.model;

public class WorkOrderChangedStatus {
    public int statusId;
    public int nextStepId;
    public String notes;
    public String templateWorkOrderId;
}

/*
 * One time-in/time-out span on a work order; WorkOrder.getTotalDuration adds up duration across
 * all slots.
 */
package net.brilazo.yottaservices.templatewo.model;

public class WorkOrderTimeSlot {
    public String comment;
    public String templateWorkOrderTimeSlotId;
    public String templateWorkOrderId;
    public String timeIn;
    public String timeOut;
    public int duration;

}

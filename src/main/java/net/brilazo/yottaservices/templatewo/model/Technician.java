package net.brilazo.yottaservices.templatewo.model;

/**
 * A user assigned to a work order.
 */
public class Technician {
    public int assignedTo;
    public String assignedToName;
    public String templateWorkOrderId;
}

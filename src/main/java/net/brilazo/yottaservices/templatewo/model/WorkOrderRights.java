/*
 * Three int flags for the submit, approve and assigned rights on work orders.
 */
package net.brilazo.yottaservices.templatewo.model;

public class WorkOrderRights {
    public int submit;
    public int approve;
    public int assigned;
}

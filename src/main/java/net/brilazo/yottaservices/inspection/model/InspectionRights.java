package net.brilazo.yottaservices.inspection.model;

/**
 * Inspection permissions, each 1 when granted.
 */
public class InspectionRights {
    public int submit;
    public int pending;
    public int approved;
    public int updateSite;
    public int reInspection;
}

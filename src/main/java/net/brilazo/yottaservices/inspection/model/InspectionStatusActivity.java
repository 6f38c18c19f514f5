package net.brilazo.yottaservices.inspection.model;

/**
 * One row of an inspection's status history.
 */
public class InspectionStatusActivity {
    public String fromStatus;
    public String toStatus;
    public String notes;
    public String recordedByName;
    public String recordedDate;
}

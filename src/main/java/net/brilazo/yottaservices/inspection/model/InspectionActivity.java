package net.brilazo.yottaservices.inspection.model;

/**
 * A workflow action on an inspection (approve, reject, send back), sent with its notes.
 */
public class InspectionActivity {
    public int flag;
    public int inspectionId;
    public int modelWorkFlowStepId;
    public String notes;
}

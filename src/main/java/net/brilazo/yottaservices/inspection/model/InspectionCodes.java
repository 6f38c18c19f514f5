package net.brilazo.yottaservices.inspection.model;

/**
 * A code-review entry of a question; value is true when the code is ticked.
 */
public class InspectionCodes {
    public String id;
    public String code;
    public String description;
    public boolean value;

    public InspectionCodes(String id, String code, String description) {
        this.id = id;
        this.code = code;
        this.description = description;
    }
}

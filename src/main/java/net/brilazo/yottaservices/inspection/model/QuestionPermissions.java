package net.brilazo.yottaservices.inspection.model;

/**
 * Whether a question is shown and editable while submitting and while approving.
 */
public class QuestionPermissions {
    public boolean submitDisplay;
    public boolean submitEdit;
    public boolean approveDisplay;
    public boolean approveEdit;
}

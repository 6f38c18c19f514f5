package net.brilazo.yottaservices.templatewo.model;

/**
 * At which work order steps a template question may be edited: on submit, on approval, while
 * the technician works on it and on closing.
 */
public class TemplateQuestionPermissions {
    public boolean submitEdit;
    public boolean approveEdit;
    public boolean myWorkOrdersEdit;
    public boolean closingEdit;
}

package net.brilazo.yottaservices.templatewo.model;

/**
 * Template work order permissions, each 1 when granted.
 */
public class TemplateWorkOrderRights {
    public int admin;
    public int allSubmitted;
    public int submit;
    public int approve;
    public int assigned;
    public int review;
}

/*
 * Holds one int right value for each project inspection action, from viewing and creating to
 * re-inspection.
 */
package net.brilazo.yottaservices.projectInspections.model;

public class ProjectInspectionRights {

    public int view;

    public int create;

    public int submit;

    public int pending;

    public int approved;

    public int updateSite;

    public int reInspection;

}

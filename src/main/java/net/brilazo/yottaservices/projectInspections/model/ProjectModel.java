/*
 * Plain data holder for a project inspection model entry: account model id and name, project ids,
 * active and delete flags, and last-update details.
 */
package net.brilazo.yottaservices.projectInspections.model;

public class ProjectModel {

    public String accountInspectionModelId;

    public String accountInspectionModelName;

    public int projectInspectionModelId;

    public int projectInspectionId;

    public boolean isActive;

    public boolean isDelete;

    public int lastUpdatedBy;

    public String lastUpdatedDate;
}

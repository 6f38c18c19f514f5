/*
 * Database entity holding a user's identity, contact data, picture and signature paths, and rights
 * objects for several modules. pInsRights and literals start as new objects and allowUserEmails
 * starts at 1, while allowGroupEmails and allowExternalEmails start at 0. The other rights
 * objects, roles and applicationEssentials stay null until assigned.
 */
package net.brilazo.yottaservices.model;

import java.util.ArrayList;

import net.brilazo.yottaservices.db.DbEntity;
import net.brilazo.yottaservices.inspection.model.InspectionRights;
import net.brilazo.yottaservices.inspection.model.YottaLiterals;
import net.brilazo.yottaservices.projectInspections.model.ProjectInspectionRights;
import net.brilazo.yottaservices.pwo.model.ProjectRights;
import net.brilazo.yottaservices.templatewo.model.TemplateWorkOrderRights;
import net.brilazo.yottaservices.templatewo.model.WorkOrderRights;

public class UserProfile implements DbEntity<Object> {
    public int userId;
    public int accountId;
    public int defaultZoneId;
    public String firstName;
    public String middleName;
    public String lastName;
    public String phoneNumber;
    public String profilePicture;
    public String email;
    public ProjectInspectionRights pInsRights=new ProjectInspectionRights();
    public InspectionRights inspectionRights;
    public String profileSignature;
    public String localProfilePic;
    public String localSignature;
    public ArrayList<String> roles;
    public boolean needGeofence;
    public ProjectRights pwoRights;
    public String lastUpdatedDate;
    public WorkOrderRights workOrderRights;
    public TemplateWorkOrderRights templateWORights;
    public int allowUserEmails=1;
    public int allowGroupEmails;
    public int allowExternalEmails;
    public YottaLiterals literals=new YottaLiterals();
    public ApplicationEssentials applicationEssentials;

    /**
     * Joins the name parts with single spaces; a missing middle name is left out.
     */
    public String getProfileName() {
        // A middle name made only of spaces is kept. Example: first A and last C give "A C"; a
        // null first or last name prints as the text null.
        if (middleName == null || middleName.isEmpty()) {
            return String.format("%s %s", firstName, lastName);
        }
        return String.format("%s %s %s", firstName, middleName, lastName);
    }
}

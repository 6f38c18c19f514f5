/*
 * Plain data holder for a resident's profile: contact numbers, unit and lease details, and
 * resident status. Each status and type appears twice, as a text value and as a separate id
 * string. All dates are kept as long values, while ids are strings.
 */
package net.brilazo.yottaservices.model;

public class Profile {
    public String userId;
    public String unitId;
    public String leaseId;
    public String name;
    public String email;
    public String daytimePhone;
    public String eveningPhone;
    public String mobile;
    public String otherPhone;
    public String residentType;
    public String leaseStatus;
    public String residentStatus;
    public long moveInDate;
    public long leaseEndDate;
    public long lastUpdatedDate;
    public String unitNumber;
    public String tenantUnitId;
    public String dBAName;
    public String LeaseType;
    public String residentTypeId;
    public String leaseStatusId;
    public String residentStatusId;
    public String dBAId;
    public String leaseTypeId;
    public String leaseTerm;
    public String leaseTermId;
    public boolean isLeaseSigned;
    public long leaseSignedDate;
    public long leaseStartDate;
}

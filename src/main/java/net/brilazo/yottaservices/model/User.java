/*
 * Plain holder for a user account: names, login and lockout data, confirmation flags, profile
 * pictures and role ids. passwordHash and securityStamp are carried as strings; roles is an int
 * array that stays null until assigned, and isUserSelected starts false.
 */
package net.brilazo.yottaservices.model;

public class User {
    public int userId;
    public String firstName;
    public String middleName;
    public String lastName;
    public String userName;
    public String passwordHash;
    public String securityStamp;
    public String phoneNumber;
    public boolean phoneNumberConfirmed;
    public boolean twoFactorEnabled;
    public String lockoutEndDateUtc;
    public boolean lockoutEnabled;
    public int accessFailedCount;
    public boolean isActive;
    public String profilePicture;
    public int accountId;
    public String email;
    public boolean emailConfirmed;
    public int defaultZoneId;
    public int lastUpdatedBy;
    public String lastUpdatedDate;
    public boolean isSystemUser;
    public String webProfilePicture;
    public int[] roles;
    public boolean isUserSelected;

}

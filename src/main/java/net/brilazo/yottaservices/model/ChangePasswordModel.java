/*
 * Holds the current password, the new password and its confirmation as strings.
 */
package net.brilazo.yottaservices.model;

public class ChangePasswordModel {
    public String confirmNewPassword;
    public String currentPassword;
    public String newPassword;
}

/*
 * Holds a user id and the last login time as a long.
 */
package net.brilazo.yottaservices.model;

public class Login {
    public String userId;
    public long lastLoginDate;
}

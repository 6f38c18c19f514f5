/*
 * Carries the single email address of a forgotten-password request.
 */
package net.brilazo.yottaservices.model;

public class ForgotPasswordModel {
    public String email;
}

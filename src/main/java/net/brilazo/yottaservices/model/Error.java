/*
 * Holds three error text fields: error, error_description and message.
 */
package net.brilazo.yottaservices.model;

public class Error {
    public String error;
    public String error_description;
    public String message;
}

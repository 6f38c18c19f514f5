/*
 * Common response envelope fields: success flag, message and status code.
 */
package net.brilazo.yottaservices.api.result;

public class BaseResult {
    public boolean successful;
    public String message;
    public int statusCode;

}

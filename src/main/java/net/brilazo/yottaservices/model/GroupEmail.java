/*
 * Holds one email address of an email group, with its ids and last update.
 */
package net.brilazo.yottaservices.model;

public class GroupEmail {

    public int groupEmailId;
    public int groupId;
    public String emailId;
    public int lastUpdatedBy;
    public String lastUpdatedDate;

}

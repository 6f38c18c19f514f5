/*
 * Describes an email group of a site with its addresses; emailIds stays null until assigned, and
 * isGroupSelected starts false.
 */
package net.brilazo.yottaservices.model;

import java.util.List;

public class GroupEmailList {

    public String groupName;
    public int siteId;
    public int lastUpdatedBy;
    public String lastUpdatedDate;
    public int groupId;
    public boolean isDefaultGroup;
    public List<GroupEmail> emailIds = null;
    public boolean isGroupSelected;
}

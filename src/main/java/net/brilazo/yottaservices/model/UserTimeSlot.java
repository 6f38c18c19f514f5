/*
 * Database entity recording when a user's time at a site began and ended, with a sync flag.
 */
package net.brilazo.yottaservices.model;

import net.brilazo.yottaservices.db.DbEntity;

public class UserTimeSlot implements DbEntity<Object> {

    public String userId;
    public String siteId;
    public String timeIn;
    public String timeOut;
    public boolean isDataSync;
    public String id;


    public UserTimeSlot(){
        this.isDataSync = false;
    }

    /**
     * Leaves timeIn, timeOut and id null, and isDataSync at its default false.
     */
    public UserTimeSlot(String uId, String site) {
        this.userId = uId;
        this.siteId = site;

    }
}

/*
 * Database entity for an email recipient; the constructor sets name and address, leaving userId
 * null and isSelected false.
 */
package net.brilazo.yottaservices.model;

import net.brilazo.yottaservices.db.DbEntity;

public class Email implements DbEntity<Object> {
    public String email;
    public Long userId;
    public String userName;
    public boolean isSelected;

    public Email(String userName, String email) {
        this.userName = userName;
        this.email = email;
    }
}

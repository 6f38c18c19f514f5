/*
 * Holds the fields of a login response, all kept as strings, including token timing values; typed
 * as DbEntity<Object>.
 */
package net.brilazo.yottaservices.api.result;

import net.brilazo.yottaservices.db.DbEntity;

public class LoginResult implements DbEntity<Object> {
    public String access_token;
    public String token_type;
    public String userId;
    public String userName;
    public String expires_in;
    public String features;
    public String tokenIssued;
    public String tokenExpires;
}

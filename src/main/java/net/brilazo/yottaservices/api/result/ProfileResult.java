/*
 * Response envelope whose data payload is the user's Profile object.
 */
package net.brilazo.yottaservices.api.result;

import net.brilazo.yottaservices.model.Profile;

public class ProfileResult extends BaseResult {
    public Profile data;
}

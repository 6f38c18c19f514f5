/*
 * Wraps a UserProfile so it can be sent in a profile update request.
 */
package net.brilazo.yottaservices.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaservices.model.UserProfile;

public class UpdateProfileRequest extends AbstractDataRequest {
    public UserProfile userProfile;
}

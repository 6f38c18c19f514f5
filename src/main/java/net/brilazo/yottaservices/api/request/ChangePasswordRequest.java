/*
 * Carries the current, new and confirmation passwords for a password-change request.
 */
package net.brilazo.yottaservices.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class ChangePasswordRequest extends AbstractDataRequest {
    public String currentPassword;
    public String newPassword;
    public String confirmPassword;
}

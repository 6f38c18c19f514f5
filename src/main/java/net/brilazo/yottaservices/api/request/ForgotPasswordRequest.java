/*
 * Carries the emailId for a forgotten-password request, beside the inherited request fields.
 */
package net.brilazo.yottaservices.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class ForgotPasswordRequest extends AbstractDataRequest {
    public String emailId;
}

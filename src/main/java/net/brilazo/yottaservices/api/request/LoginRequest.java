/*
 * Carries the user name and password for a login request.
 */
package net.brilazo.yottaservices.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class LoginRequest extends AbstractDataRequest {
    public String userName;
    public String password;
}

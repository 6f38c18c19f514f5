/*
 * Profile request carrying only the fields inherited from AbstractDataRequest.
 */
package net.brilazo.yottaservices.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class ProfileRequest extends AbstractDataRequest {
}

/*
 * Carries the siteId for a group email request, beside the inherited fields.
 */
package net.brilazo.yottaservices.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GroupEmailRequest extends AbstractDataRequest {
    public String siteId;
}

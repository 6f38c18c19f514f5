/*
 * Request object that adds one site identifier string to the base data request.
 */
package net.brilazo.yottaservices.templatewo.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetWOTechniciansForSiteRequest extends AbstractDataRequest {

    public String siteId;

}

/*
 * Request object that adds one template work-order identifier to the base data request.
 */
package net.brilazo.yottaservices.templatewo.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetWorkOrderActivityRequest extends AbstractDataRequest {

    public String templateWorkOrderId;

}

/*
 * Request that adds an inspectionId to AbstractDataRequest, held as a String rather than an int.
 */
package net.brilazo.yottaservices.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetInsectionDetailsRequest extends AbstractDataRequest {

    public String inspectionId;

    public GetInsectionDetailsRequest() {
        super();
    }


}

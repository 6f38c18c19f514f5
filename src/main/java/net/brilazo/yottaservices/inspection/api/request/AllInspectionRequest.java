/*
 * Request type that adds no fields or behaviour to AbstractDataRequest; only its class tells it
 * apart.
 */
package net.brilazo.yottaservices.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class AllInspectionRequest extends AbstractDataRequest {

    public AllInspectionRequest() {
        super();
    }


}

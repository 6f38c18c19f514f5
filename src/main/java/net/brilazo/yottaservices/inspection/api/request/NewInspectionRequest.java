/*
 * Request that adds one String field, InspectionModelId, to AbstractDataRequest; it stays null
 * until it is set.
 */
package net.brilazo.yottaservices.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class NewInspectionRequest extends AbstractDataRequest {
    public String InspectionModelId;

    public NewInspectionRequest() {
        super();
    }
}

/*
 * Request that adds one InspectionActivity, inspectionState, to AbstractDataRequest; nothing shown
 * here sets or reads it.
 */
package net.brilazo.yottaservices.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaservices.inspection.model.InspectionActivity;

public class RejectInspectionRequest extends AbstractDataRequest {

    public InspectionActivity inspectionState;

    public RejectInspectionRequest() {
        super();
    }


}

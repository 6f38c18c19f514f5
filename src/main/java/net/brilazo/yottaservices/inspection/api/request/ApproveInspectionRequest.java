/*
 * Request holding a raw data string, the Inspection and an InspectionActivity state, next to the
 * fields AbstractDataRequest supplies; nothing shown here fills or reads them.
 */
package net.brilazo.yottaservices.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.inspection.model.InspectionActivity;

public class ApproveInspectionRequest extends AbstractDataRequest {

    public String data;

    public Inspection inspection;

    public InspectionActivity inspectionState;


    public ApproveInspectionRequest() {
        super();
    }


}

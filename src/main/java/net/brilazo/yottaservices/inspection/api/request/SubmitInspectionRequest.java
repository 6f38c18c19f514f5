/*
 * Request that adds a raw data string and an Inspection to AbstractDataRequest; nothing shown here
 * sets or reads either.
 */
package net.brilazo.yottaservices.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaservices.inspection.model.Inspection;

public class SubmitInspectionRequest extends AbstractDataRequest {

    public String data;

    public Inspection inspection;

    public SubmitInspectionRequest() {
        super();
    }


}

/*
 * Request object pairing a WorkOrder model with a separate data string, on top of the base data
 * request.
 */
package net.brilazo.yottaservices.templatewo.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaservices.templatewo.model.WorkOrder;

public class SubmitWORequest extends AbstractDataRequest {

    public WorkOrder workOrder;
    public String data;

}

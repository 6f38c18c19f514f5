/*
 * Request object carrying a WorkOrderChangedStatus payload in its status field, on top of the base
 * data request.
 */
package net.brilazo.yottaservices.templatewo.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaservices.templatewo.model.WorkOrderChangedStatus;

public class PutWorkOrderRequest extends AbstractDataRequest {

    public WorkOrderChangedStatus status;
}

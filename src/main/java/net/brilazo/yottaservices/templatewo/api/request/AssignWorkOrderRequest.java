/*
 * Request payload that carries a work-order assigned status on top of the base data request.
 */
package net.brilazo.yottaservices.templatewo.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaservices.templatewo.model.WorkOrderAssignedStatus;

public class AssignWorkOrderRequest extends AbstractDataRequest {

    public WorkOrderAssignedStatus status;

}

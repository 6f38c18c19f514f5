/*
 * Carries a changed-status payload; UpdateWoService fills it, sets its request delegate and
 * executes it through that delegate.
 */
package net.brilazo.yottaservices.templatewo.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaservices.templatewo.model.WorkOrderChangedStatus;

public class StartWorkOrderRequest extends AbstractDataRequest {

    public WorkOrderChangedStatus status;
}

/*
 * Extends BaseResult with a single public field that holds a WorkOrder payload.
 */
package net.brilazo.yottaservices.templatewo.api.result;

import net.brilazo.yottaservices.api.result.BaseResult;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;

public class WorkOrderSubmitResult extends BaseResult {

    public WorkOrder data;

}

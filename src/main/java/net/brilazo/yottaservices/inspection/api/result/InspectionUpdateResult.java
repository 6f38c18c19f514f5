package net.brilazo.yottaservices.inspection.api.result;

import net.brilazo.yottaservices.api.result.BaseResult;
import net.brilazo.yottaservices.inspection.model.Inspection;

/**
 * Update response that adds the updated inspection to the BaseResult fields.
 */
public class InspectionUpdateResult extends BaseResult {

    public Inspection data;

}

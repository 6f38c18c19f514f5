/*
 * Adds nothing to BaseResult, so it carries only what BaseResult defines.
 */
package net.brilazo.yottaservices.templatewo.api.result;

import net.brilazo.yottaservices.api.result.BaseResult;

public class WorkOrderActivityResult extends BaseResult {

}

/*
 * Response envelope whose data payload is an ApplicationEssentials object.
 */
package net.brilazo.yottaservices.api.result;

import net.brilazo.yottaservices.model.ApplicationEssentials;

public class EssentialsResult extends BaseResult {
    public ApplicationEssentials data;
}

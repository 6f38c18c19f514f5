/*
 * Wraps a UserTimeSlotsModel so it can be sent in a time slot update request.
 */
package net.brilazo.yottaservices.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaservices.model.UserTimeSlotsModel;

public class UpdateUserTimeSlotRequest extends AbstractDataRequest {
    public UserTimeSlotsModel model;
}

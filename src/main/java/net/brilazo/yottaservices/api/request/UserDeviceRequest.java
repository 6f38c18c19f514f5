/*
 * Carries a DeviceTokenModel that is created with the request, so data starts non-null.
 */
package net.brilazo.yottaservices.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaservices.model.DeviceTokenModel;

public class UserDeviceRequest extends AbstractDataRequest {
    public DeviceTokenModel data = new DeviceTokenModel();
}

/*
 * Request type that adds no fields to the base data request.
 */
package net.brilazo.yottaservices.templatewo.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetWorkOrderRequest extends AbstractDataRequest {
}

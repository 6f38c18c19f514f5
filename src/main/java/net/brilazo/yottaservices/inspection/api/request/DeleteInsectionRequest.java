/*
 * Request that adds a single int inspectionId to AbstractDataRequest, which defaults to 0 until
 * set.
 */
package net.brilazo.yottaservices.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class DeleteInsectionRequest extends AbstractDataRequest {
    public int inspectionId;

    public DeleteInsectionRequest() {
        super();
    }
}

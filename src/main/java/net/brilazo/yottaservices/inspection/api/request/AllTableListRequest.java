/*
 * Request type that adds nothing to AbstractDataRequest; TableListBuilder casts to it for both
 * list requests.
 */
package net.brilazo.yottaservices.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class AllTableListRequest extends AbstractDataRequest {

    public AllTableListRequest() {
        super();
    }


}

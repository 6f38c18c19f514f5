/*
 * Request that adds one SendInspectionEmails value, emailUsers, to AbstractDataRequest; nothing
 * shown here sets or reads it.
 */
package net.brilazo.yottaservices.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaservices.inspection.model.SendInspectionEmails;

public class SendInspectionEmailRequest extends AbstractDataRequest {

    public SendInspectionEmails emailUsers;

    public SendInspectionEmailRequest() {
        super();
    }

}

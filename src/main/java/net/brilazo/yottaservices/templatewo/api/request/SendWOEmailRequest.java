/*
 * Request object carrying a SendWorkOrderEmails payload in its emailUsers field, on top of the
 * base data request.
 */
package net.brilazo.yottaservices.templatewo.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaservices.templatewo.model.SendWorkOrderEmails;

public class SendWOEmailRequest extends AbstractDataRequest {

    public SendWorkOrderEmails emailUsers;

}

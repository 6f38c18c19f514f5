package net.brilazo.yottaservices.templatewo.model;

import java.util.ArrayList;

/**
 * Body of the work order e-mail call: the chosen addresses and the comments.
 */
public class SendWorkOrderEmails {
    public ArrayList<String> emailIds;
    public String comments;
    public String templateWorkOrderId;
}

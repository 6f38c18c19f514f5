package net.brilazo.yottaservices.inspection.model;

import java.util.ArrayList;

/**
 * Body of the inspection e-mail calls: the chosen addresses and group ids, and the comments.
 */
public class SendInspectionEmails {
    public ArrayList<String> emailIds;
    public ArrayList<String> groupIds;
    public int inspectionId;
    public String comments;
}

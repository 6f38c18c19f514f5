package net.brilazo.yottaservices.projectInspections.model;

/**
 * Model object class to hold attachment information.
 **/
public class Attachment {
    /**
     * Identifier of this attachment record.
     */
    public String id;

    public String attachmentId;

    /**
     * In the sample data, a URL made from id plus the same extension as attachmentName.
     */
    public String uploadedAttachment;

    public String attachmentName;
}

/*
 * Plain data holder for one attachment: ids, uploaded location and display name.
 */
package net.brilazo.yottaservices.pwo.model;

public class Attachment {

    public String attachmentId;

    public String id;

    public String uploadedAttachment;

    public String attachmentName;

}

package net.brilazo.yottaservices.templatewo.model;

import net.brilazo.yottaservices.enums.MediaState;

/**
 * Base of the work order photos, videos and recordings. localPath is the file on the device,
 * uploadedAttachment its uploaded copy; isDelete marks one the user removed.
 */
public abstract class Media {
    public String id;
    public String localPath;
    public String uploadedAttachment;
    public String attachmentName;
    public String attachmentTypeId;
    public String attachmentStatusId;
    public double latitude;
    public double longitude;
    public boolean isDelete;
    public MediaState state;
}

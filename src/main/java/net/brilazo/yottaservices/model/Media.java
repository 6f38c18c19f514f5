/*
 * Shared fields of every attached media item: ids, remote and local paths, a deletion flag,
 * coordinates, state and kind.
 */
package net.brilazo.yottaservices.model;

import net.brilazo.yottaservices.enums.MediaState;

public abstract class Media implements IMedia {

    public String id;
    public String inspectionAttachmentId;
    public String awsPath;
    public String localPath;
    public String attachmentName;
    public boolean isdeleted;
    public double latitude;
    public double longitude;
    public MediaState state;
    public int inspectionAttachmentTypeId;
    public String inspectionTableViewAttachmentId;
    public String inspectionTableViewRowId;
    /**
     * Kind code set by the subclass constructors: 1 Image, 2 Audio, 3 Video, 5 Document.
     */
    public int type;

}

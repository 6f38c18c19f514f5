/*
 * One file attached to a work order, with its upload location as latitude and longitude, upload
 * date, uploader and status.
 */
package net.brilazo.yottaservices.templatewo.model;

public class WorkOrderAttachments {
    public String templateWorkOrderAttchmentId;
    public String templateWorkOrderId;
    public String attachmentName;
    public String attachmentTypeId;
    public String uploadedAttachment;
    public double latitude;
    public double longitude;
    public String uploadedDate;
    public String uploadedBy;
    public String attachmentStatusId;
}

/*
 * Mutable data record for a project work order: ids, state, dates held as strings, budget figures,
 * owner and audit user fields, and its work orders and attachments. Both lists start empty rather
 * than null, so callers can add to them directly.
 */
package net.brilazo.yottaservices.pwo.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.brilazo.yottaservices.db.DbEntity;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

public class Project implements DbEntity<Object> {

    public String id;

    public String projectWorkOrderId;

    public String projectWorkOrderNumber;

    public String title;

    public WorkOrderState state;

    public String submittedDate;

    public String createdDate;

    public String projectedCompletionDate;

    public String lastUpdatedDate;

    public String description;



    public double budgetAllocated;

    public double budgetUsed;

    public String projectApprovedBy;

    public String baselineEndDate;

    public String baselineStartDate;

    public int accountId;

    public String projectOwner;

    public int statusId;

    public int createdBy;

    public String createdByName;

    public int lastUpdatedBy;

    public String lastUpdatedByName;

    public  List<WorkOrder> workOrders = new ArrayList<>();

    public List<Attachment> attachments = new ArrayList<>();

    public boolean isLocal;

    public Project() {}


    /**
     * Builds 21 placeholder attachments, because the loop runs i from 0 through 20 inclusive.
     */
    private static List<Attachment> getSampleAttachments() {
        List<Attachment> items = new ArrayList<>();
        String[] labels = new String[] {".xls", ".xlsx", ".doc", ".docx", ".ppt", ".pptx", ".pdf", ".jpeg", ".png", ".mp3", ".avi"};

        for (int i = 0; i <= 20; i++) {
            Attachment wo = new Attachment();
            // The id is the current time in milliseconds as text, so items made within the same
            // millisecond get equal ids.
            wo.id = System.currentTimeMillis() + "";

            // nextInt(11) yields 0 to 10, one index per entry in labels; for example, index 6
            // gives ".pdf", so item 3 gets a name ending "3.pdf" and a URL ending in its id plus
            // ".pdf".
            String extension = labels[(new Random()).nextInt(11)];

            wo.uploadedAttachment = "http://files.example/" + wo.id + extension;
            wo.attachmentName = "Randome " + i + extension;

         items.add(wo);
        }

        return items;
    }

}

/*
 * Model for a project inspection record: owner, approver, number, title, status, dates,
 * description, and child lists of project models, attachments and inspections, plus static
 * builders for sample data. getProjects creates five local OPEN records and fills each one's
 * attachment list from getSampleAttachments, which makes 21 attachments with randomly chosen file
 * suffixes. getSampleInspections is separate, and getProjects leaves each inspections list empty.
 */
package net.brilazo.yottaservices.projectInspections.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.brilazo.yottaservices.db.DbEntity;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.projectInspections.enums.ProjectInspectionState;
import net.brilazo.yottaservices.utils.Utils;

/**
 * Model object class to holds Project Inspections information.
 **/
public class ProjectInspection implements DbEntity<Object> {
    public String id;

    public String projectInspectionId;

    public String projectOwner;

    public String projectApprovedBy;

    public String projectInspectionNumber;

    public String title;

    /**
     * getProjects sets this to the OPEN state's index, so it mirrors the state field.
     */
    public int statusId;

    public int accountId;

    public String createdDate;

    public int createdBy;

    public String createdByName;

    public String lastUpdatedDate;

    public int lastUpdatedBy;

    public String lastUpdatedByName;

    public String baselineStartDate;

    public String baselineEndDate;

    public String projectedCompletionDate;

    public String description;

    public String submittedDate;

    public boolean isLocal;

    public ProjectInspectionState state;

    /**
     * Stays null unless assigned, because unlike the two lists below it has no initializer.
     */
    public List<ProjectModel> projectModels;

    /**
     * Both lists start empty so callers can add to them directly, as getProjects does with addAll.
     */
    public List<Attachment> attachments = new ArrayList<>();

    public List<Inspection> inspections = new ArrayList<>();


    /**
     * Builds five demo projects, all local and OPEN, each with 21 sample attachments.
     */
    public static ArrayList<ProjectInspection> getProjects() {
        ArrayList<ProjectInspection> projects = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            ProjectInspection projectInspection = new ProjectInspection();
            projectInspection.id = UUID.randomUUID().toString();
            projectInspection.description = "DEMO Problem Description for Test";
            projectInspection.title = "Demo Summary for PWO";
            // Uses the clock in milliseconds as a decimal string, rather than the loop index.
            projectInspection.projectInspectionNumber = System.currentTimeMillis() + "";
            projectInspection.isLocal = true;
            projectInspection.state = ProjectInspectionState.OPEN;
            projectInspection.statusId = ProjectInspectionState.OPEN.getIndex();
            projectInspection.submittedDate = Utils.getCurrentTime();
            // Each project gets its own freshly built list of 21 attachments.
            projectInspection.attachments.addAll(getSampleAttachments());
            projects.add(projectInspection);
        }
        return projects;
    }

    /**
     * The loop runs i from 0 through 20 inclusive, which gives 21 attachments. nextInt(11) returns
     * 0 to 10, so it covers every index of the 11-entry suffix array. Example: i = 3 with index 6
     * gives the name Randome 3.pdf and an upload path ending in the attachment's UUID plus .pdf.
     * attachmentId is not set.
     */
    private static List<Attachment> getSampleAttachments() {
        List<Attachment> attachments = new ArrayList<>();
        String[] postfix = {".xls", ".xlsx", ".doc", ".docx", ".ppt", ".pptx", ".pdf", ".jpeg", ".png", ".mp3", ".avi"};

        for (int i = 0; i <= 20; i++) {
            Attachment attachment = new Attachment();
            attachment.id = UUID.randomUUID().toString();
            String randomUrl = postfix[new Random().nextInt(11)];
            attachment.uploadedAttachment = "http://SomthingAtSomething.com/" + attachment.id + randomUrl;
            attachment.attachmentName = "Randome " + i + randomUrl;
            attachments.add(attachment);
        }
        return attachments;
    }

    /**
     * Calls Inspection.getSampleInspection five times and returns the results in a new list.
     */
    public static List<Inspection> getSampleInspections() {
        List<Inspection> inspections = new ArrayList<>();
        for (int i = 0; i< 5; i++)
            inspections.add(Inspection.getSampleInspection());
        return inspections;
    }
}

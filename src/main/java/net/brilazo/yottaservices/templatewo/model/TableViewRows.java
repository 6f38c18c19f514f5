package net.brilazo.yottaservices.templatewo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a template table question: its cell answers and its before/after media, both
 * present from the start.
 */
public class TableViewRows {
    public List<TableViewAnswers> tableViewAnswers = new ArrayList<>();
    public WorkOrderMedia attachments = new WorkOrderMedia();
}

package net.brilazo.yottaservices.inspection.model;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.model.Attachments;

/**
 * One row of a table question: its cell answers and its media, both present from the start.
 */
public class TableViewRows {
    public int inspectionTableViewRowId;
    public List<TableViewAnswers> tableViewAnswers = new ArrayList<>();
    public Attachments attachments = new Attachments();
}

package net.brilazo.yottaservices.inspection.model;

/**
 * One column of a table question.
 */
public class TableViewColoumns {
    public int accountInspectionModelTableViewColumnId;
    public int questionTypeId;
    public String columnName;
}

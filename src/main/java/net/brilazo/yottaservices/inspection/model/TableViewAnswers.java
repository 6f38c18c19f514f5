package net.brilazo.yottaservices.inspection.model;

/**
 * The answer of one table cell, keyed by its column.
 */
public class TableViewAnswers {
    public int accountInspectionModelTableViewColumnId;
    public String answer;
    public String signatureLocalUrl;
}

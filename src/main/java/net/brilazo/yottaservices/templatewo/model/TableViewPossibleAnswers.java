package net.brilazo.yottaservices.templatewo.model;

/**
 * An option of a table column; for a LABEL column, the text of one row.
 */
public class TableViewPossibleAnswers {
    public String description;
}

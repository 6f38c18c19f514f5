package net.brilazo.yottaservices.templatewo.model;

/**
 * The answer of one table cell, keyed by its column.
 */
public class TableViewAnswers {
    public int accountTemplateTableViewColumnId;
    public int questionTypeId;
    public String answer;
    public String signatureLocalUrl;

    public TableViewAnswers() {
    }

    /**
     * An empty cell of the given column.
     */
    public TableViewAnswers(TableViewColoumns column) {
        this.accountTemplateTableViewColumnId = column.accountTemplateTableViewColumnId;
        this.questionTypeId = column.questionTypeId;
    }
}

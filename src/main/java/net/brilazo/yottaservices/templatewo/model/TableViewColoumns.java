package net.brilazo.yottaservices.templatewo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One column of a template table question, with the options of a LABEL column.
 */
public class TableViewColoumns {
    public int accountTemplateTableViewColumnId;
    public int questionTypeId;
    public String columnName;
    public List<TableViewPossibleAnswers> tableViewPossibleAnswers = new ArrayList<>();
}

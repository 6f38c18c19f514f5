/*
 * Looks up table-view entries in work-order lists by id: one finds the column for a question type,
 * the other a row's answer for a column id, each returning the first match in list order or null
 * when none matches.
 */
package net.brilazo.yottaservices.templatewo;

import java.util.List;

import net.brilazo.yottaservices.templatewo.model.TableViewAnswers;
import net.brilazo.yottaservices.templatewo.model.TableViewColoumns;

public class WorkorderUtils {

    /**
     * A null list throws NullPointerException when iterated; an empty list returns null.
     */
    public TableViewColoumns getColumnForQuestiontype(List<TableViewColoumns> columns, int questiontypeid){
        for (TableViewColoumns coloumns : columns) {
            if (coloumns.questionTypeId == questiontypeid) {
                return coloumns;
            }
        }
        return null;
    }

    /**
     * The break keeps the first matching answer when several share one column id.
     */
    public TableViewAnswers getAnswerForColumnInRow(List<TableViewAnswers> answers, int clmid){
        TableViewAnswers resultAns = null;
            for (TableViewAnswers ans : answers) {
                if (ans.accountTemplateTableViewColumnId == clmid) {
                    resultAns = ans;
                    break;
                }
            }

        return resultAns;
    }
}

package net.brilazo.yottaservices;

import net.brilazo.yottaservices.inspection.model.TableViewRows;
import net.brilazo.yottaservices.inspection.views.BaseQuestionView;
import net.brilazo.yottaservices.templatewo.views.WoBaseQuestionView;

/**
 * The question and table row being edited right now. A question view or table view puts itself
 * here before it opens a media, map or signature screen, and that screen hands its result back
 * through it. Only one inspection question and one work order question are held at a time.
 */
public class Session {

    private static BaseQuestionView currentQuestion;
    private static WoBaseQuestionView currentWoQuestion;
    private static TableViewRows inspectionTableRow;
    private static net.brilazo.yottaservices.templatewo.model.TableViewRows woTableRow;

    private Session() {}

    public static BaseQuestionView getCurrentQuestion() {
        return currentQuestion;
    }

    public static void setCurrentQuestion(BaseQuestionView question) {
        currentQuestion = question;
    }

    public static WoBaseQuestionView getCurrentWoQuestion() {
        return currentWoQuestion;
    }

    public static void setCurrentTemplateQuestion(WoBaseQuestionView question) {
        currentWoQuestion = question;
    }

    public static TableViewRows getInspectionTableRow() {
        return inspectionTableRow;
    }

    public static void setInspectionTableRow(TableViewRows row) {
        inspectionTableRow = row;
    }

    public static net.brilazo.yottaservices.templatewo.model.TableViewRows getWoTableRow() {
        return woTableRow;
    }

    public static void setWoTableRow(net.brilazo.yottaservices.templatewo.model.TableViewRows row) {
        woTableRow = row;
    }
}

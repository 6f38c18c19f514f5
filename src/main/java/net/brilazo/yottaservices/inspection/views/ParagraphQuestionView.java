package net.brilazo.yottaservices.inspection.views;

import android.content.Context;
import android.util.AttributeSet;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.model.Question;
import net.brilazo.yottaservices.utils.TextValidationsUtil;

/**
 * Multi-line text question: a TextQuestionView with the paragraph layout and the paragraph rules.
 */
public class ParagraphQuestionView extends TextQuestionView {

    public ParagraphQuestionView(Context context) {
        super(context);
    }

    public ParagraphQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParagraphQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ParagraphQuestionView(Context context, Question question, boolean isEditable) {
        super(context, question, isEditable);
    }

    @Override
    protected int getLayout() {
        return R.layout.question_paragraph;
    }

    /**
     * Validation 2 is a length rule and 3 a pattern rule, as for work-order paragraphs; questions
     * without a rule accept any text of the allowed length.
     */
    @Override
    protected boolean validateRule(TextValidationsUtil util, String answer) {
        switch (question.dataValidationId) {
            case 2:
                return util.isValidParagraphText(answer, question.paragraphTextValidationId, question.paragraphValidationNumber);
            case 3:
                return util.isValidParagraphRegularExpression(answer, question.regularExpressionValidationId, question.validationPattern);
            default:
                return true;
        }
    }
}

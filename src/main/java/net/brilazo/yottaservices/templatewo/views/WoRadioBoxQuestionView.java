/*
 * Renders a question's possible answers as radio buttons, restores the stored selection, and on
 * each selection records the chosen text, flags only the matching possible answer and saves.
 * Buttons get sequential view ids starting at 1000 in list order, and
 * question.selectedAnswerPositon stores such an id. A restored selection therefore depends on the
 * list keeping its order.
 */
package net.brilazo.yottaservices.templatewo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.templatewo.model.PossibleAnswer;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestion;

public class WoRadioBoxQuestionView extends WoBaseQuestionView implements RadioGroup.OnCheckedChangeListener {

    private RadioGroup possibleAnswersHolder;
    private LayoutInflater inflater;
    private TextView clear;

    public WoRadioBoxQuestionView(Context context) {
        super(context);
        init();
    }

    public WoRadioBoxQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WoRadioBoxQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WoRadioBoxQuestionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public WoRadioBoxQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        init();
    }

    /**
     * The inflater must exist before setRadioButtonPossibleAnswers inflates each button; the
     * question text is set before the options are built.
     */
    public void init() {
        inflater = LayoutInflater.from(mContext);
        LinearLayout radioView = (LinearLayout) this.inflate(mContext, R.layout.wo_question_radiobutton, this);
        possibleAnswersHolder = (RadioGroup) radioView.findViewById(R.id.wo_radio_question_options);
        setQuestionString(radioView);
        setRadioButtonPossibleAnswers();
    }

    private void setRadioButtonPossibleAnswers() {
        // Ids follow list position: the first answer gets 1000 and the third gets 1002.
        int counter = 1000;
        for (PossibleAnswer answer : question.possibleAnswers) {
            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.radio_button, possibleAnswersHolder, false);
            radioButton.setText(answer.description);
            radioButton.setId(counter);
            // The tag carries the PossibleAnswer so that onCheckedChanged can match it by
            // accountTemplatePossibleAnswerId.
            radioButton.setTag(answer);
            radioButton.setChecked(answer.value);
            counter++;
            if (!question.isEditable) {
                radioButton.setEnabled(false);
            }
            possibleAnswersHolder.addView(radioButton);
        }
        // A stored id that matches no button, such as 0, leaves the selection set by the answers'
        // value flags.
        if (possibleAnswersHolder.findViewById(question.selectedAnswerPositon) != null) {
            possibleAnswersHolder.check(question.selectedAnswerPositon);
        }
        // The listener is attached only after the restoring checks, so building the view does not
        // save.
        if (question.isEditable) {
            possibleAnswersHolder.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        RadioButton button = radioGroup.findViewById(id);
        question.selectedAnswerPositon = id;
        question.answer = button != null ? button.getText().toString() : "";
        PossibleAnswer pa = (PossibleAnswer) button.getTag();
        for (PossibleAnswer possibleAnswer : question.possibleAnswers) {
            // Every possible answer is rewritten, and only the one whose id equals the tagged
            // answer's ends up true.
            possibleAnswer.value = pa.accountTemplatePossibleAnswerId == possibleAnswer.accountTemplatePossibleAnswerId;
            question.isAnswered = true;
        }
        saveWorkOrder();
    }

    /**
     * The listener is removed during clearing because clearCheck reports a change with id -1, for
     * which no button exists. The stored id is reset to 0, which matches no button on rebuild, and
     * every value flag is cleared before saving.
     */
    private void clearSelection() {
        possibleAnswersHolder.setOnCheckedChangeListener(null);
        question.selectedAnswerPositon = 0;
        question.isAnswered = false;
        possibleAnswersHolder.clearCheck();
        question.isAnswered = false;
        for (PossibleAnswer ans : question.possibleAnswers) {
            ans.value = false;
        }
        saveWorkOrder();
        possibleAnswersHolder.setOnCheckedChangeListener(this);
    }
}

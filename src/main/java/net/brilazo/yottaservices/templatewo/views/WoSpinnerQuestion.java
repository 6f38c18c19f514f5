/*
 * Shows a template question as a dropdown of its possible answers and marks the chosen one in the
 * model. setSpinnerPossibleAnswers binds the answers list directly as the adapter's data and
 * preselects the answer whose value flag is set. For editable questions it also registers this
 * view as the selection listener. Each later selection by the user sets value on the matching
 * answer only, copies its description to question.answer and saves the work order.
 */
package net.brilazo.yottaservices.templatewo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.templatewo.model.PossibleAnswer;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestion;

public class WoSpinnerQuestion extends WoBaseQuestionView implements AdapterView.OnItemSelectedListener {

    private LinearLayout spinnerQuestionView;
    private Spinner spinner;
    /**
     * The spinner reports its first layout as a selection; that one is not the user's answer.
     */
    private boolean isFirstSelection = true;
    private ArrayAdapter<PossibleAnswer> adapter;

    public WoSpinnerQuestion(Context context) {
        super(context);
        init();
    }

    public WoSpinnerQuestion(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WoSpinnerQuestion(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public WoSpinnerQuestion(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public WoSpinnerQuestion(Context context, TemplateQuestion question) {
        super(context, question);
        init();
    }

    public void init() {
        this.question = question;
        spinnerQuestionView = (LinearLayout) inflate(mContext, R.layout.wo_question_spinner, this);
        spinner = spinnerQuestionView.findViewById(R.id.wo_dropdown_options);
        setQuestionString(spinnerQuestionView);
        setSpinnerPossibleAnswers(mContext);
    }

    private void setSpinnerPossibleAnswers(Context c) {
        adapter = new ArrayAdapter<PossibleAnswer>(mContext, android.R.layout.simple_list_item_1,
                question.possibleAnswers);
        spinner.setAdapter(adapter);
        // Preselection happens before the listener is attached, and isFirstSelection skips the
        // first selection the spinner reports.
        spinner.setSelection(adapter.getPosition(findPossibleAnswerPosition(question.possibleAnswers)));
        if (question.isEditable) {
            spinner.setOnItemSelectedListener(this);
        } else {
            spinner.setEnabled(false);
        }
    }

    /**
     * Returns the last answer whose value is set, or null when none is set; for values false,
     * true, true it returns the third.
     */
    private PossibleAnswer findPossibleAnswerPosition(List<PossibleAnswer> possibleAnswers) {
        PossibleAnswer possibleAnswer = null;
        for (int i = 0; i < possibleAnswers.size(); i++) {
            if (possibleAnswers.get(i).value) {
                possibleAnswer = possibleAnswers.get(i);
            }
        }
        return possibleAnswer;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (isFirstSelection) {
            isFirstSelection = false;
            return;
        }
        // i indexes the same list that backs the adapter, so it maps straight to a possible
        // answer.
        PossibleAnswer possibleAnswer = question.possibleAnswers.get(i);
        int selectedPossibleAnsId = possibleAnswer.accountTemplatePossibleAnswerId;
        question.answer = possibleAnswer.description;

        // update the model
        for (PossibleAnswer ans : question.possibleAnswers) {
            // Matching is by accountTemplatePossibleAnswerId, so every answer sharing the selected
            // id is marked true.
            ans.value = (selectedPossibleAnsId == ans.accountTemplatePossibleAnswerId);
            question.isAnswered = true;
        }
        // save the update
        saveWorkOrder();
    }

    /**
     * When nothing is selected, the previous answer stays in the model.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}

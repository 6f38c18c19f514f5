/*
 * Shows one question as a drop-down of its possible answers and keeps each answer's value flag in
 * step with the chosen row. init inflates the layout, fills the spinner, restores the saved choice
 * and wires the media buttons to the BaseQuestionView click handling. Row positions are answer
 * indexes shifted by one because of the leading empty row, and selectedPosition remembers the row
 * on screen so onItemSelected acts only on real changes. A change rewrites every value flag,
 * updates question.answer and isAnswered, adjusts follow-up questions, saves and calls clearSign,
 * and calls refreshInspectionUI only when a follow-up call reports a change.
 */
package net.brilazo.yottaservices.inspection.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.inspection.model.PossibleAnswer;
import net.brilazo.yottaservices.model.Question;

/**
 * Drop-down question: one possible answer may be chosen. The first row is an empty choice, so an
 * unanswered question shows nothing selected.
 */
public class SpinnerQuestionView extends BaseQuestionView implements AdapterView.OnItemSelectedListener {

    private LinearLayout spinnerQuestionView;
    private Spinner spinner;
    /**
     * The spinner row currently shown, where 0 is the empty row and row n is
     * accountPossibleAnswers entry n-1.
     */
    private int selectedPosition;

    public SpinnerQuestionView(Context context) {
        super(context);
    }

    public SpinnerQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SpinnerQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        // isEditable is set before init because setSpinnerPossibleAnswers reads it to choose
        // between listening and disabling.
        this.isEditable = isEditable;
        init(context, question);
    }

    public void init(Context context, Question question) {
        this.question = question;
        this.mContext = context;
        spinnerQuestionView = (LinearLayout) inflate(mContext, R.layout.question_spinner, this);
        spinner = (Spinner) spinnerQuestionView.findViewById(R.id.dropdown_options);
        setQuestionString(spinnerQuestionView);
        setSpinnerPossibleAnswers();
        setupMediaActions();
    }

    private void setSpinnerPossibleAnswers() {
        List<String> descriptions = new ArrayList<>();
        // Row 0 is the empty choice, so answer i sits at row i+1.
        descriptions.add("");
        int selected = 0;
        if (question.accountPossibleAnswers != null) {
            for (int i = 0; i < question.accountPossibleAnswers.size(); i++) {
                PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(i);
                descriptions.add(possibleAnswer.description);
                // If several answers are flagged, the last one wins. For example, answers
                // [Yes=false, No=true] give rows ["", "Yes", "No"] and selected = 2.
                if (possibleAnswer.value) {
                    selected = i + 1;
                    // With no flagged answer, isAnswered is left as it was and row 0 is shown.
                    question.isAnswered = true;
                }
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, descriptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Set without animation before the listener, so restoring the answer does not save again.
        selectedPosition = selected;
        spinner.setSelection(selected, false);
        if (isEditable) {
            spinner.setOnItemSelectedListener(this);
        } else {
            // A read-only spinner shows the stored answer but gets no listener, so it never writes
            // to the question.
            spinner.setEnabled(false);
        }
    }

    private void setupMediaActions() {
        image = (ImageButton) spinnerQuestionView.findViewById(R.id.inspection_picture_action);
        voice = (ImageButton) spinnerQuestionView.findViewById(R.id.inspection_voice_action);
        video = (ImageButton) spinnerQuestionView.findViewById(R.id.inspection_video_action);
        comments = (ImageButton) spinnerQuestionView.findViewById(R.id.inspection_comments_action);
        addContent = (ImageButton) spinnerQuestionView.findViewById(R.id.inspection_add_content);

        image.setOnClickListener(this);
        voice.setOnClickListener(this);
        video.setOnClickListener(this);
        comments.setOnClickListener(this);
        addContent.setOnClickListener(this);

        if (question.isFailedQuestion) {
            setFailedBg();
        }
        refreshMediaActions();
    }

    /**
     * Works like a radio choice: follow-ups of the old answer are cleared, those of the new one
     * shown. The empty row clears the answer.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner also reports the restored row on its first layout; only a change is saved.
        if (position == selectedPosition) {
            return;
        }
        selectedPosition = position;
        // Row 0 maps to no answer; any other row maps back to index position - 1.
        PossibleAnswer selectedAnswer = position > 0 ? question.accountPossibleAnswers.get(position - 1) : null;
        boolean refreshUI = false;
        for (PossibleAnswer possibleAnswer : question.accountPossibleAnswers) {
            if (possibleAnswer.value && possibleAnswer != selectedAnswer) {
                // The clear call comes before "|| refreshUI" so it runs for every previously
                // chosen answer even after refreshUI is already true.
                refreshUI = clearInspectionFollowUps(possibleAnswer) || refreshUI;
            }
            // After the loop only the chosen answer has value true, or none when the empty row was
            // picked.
            possibleAnswer.value = possibleAnswer == selectedAnswer;
        }
        if (selectedAnswer != null) {
            question.answer = selectedAnswer.description;
            question.isAnswered = true;
            // The follow-up update is likewise placed first so it always runs.
            refreshUI = updateInspectionFollowUps(selectedAnswer) || refreshUI;
        } else {
            question.answer = "";
            question.isAnswered = false;
        }
        saveInspection();
        clearSign();
        if (refreshUI) {
            refreshInspectionUI();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void setFailedBg() {
        // Context.getDrawable(int) exists only from API 21, so older versions set the background
        // by resource id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            spinner.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            spinner.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            spinner.setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
        } else {
            spinner.setBackgroundResource(R.drawable.edit_txt_bg);
        }
    }
}

/*
 * Shows a question's answer on a SeekBar whose progress is an offset from question.scaleFromValue,
 * with a label showing the actual value out of scaleToValue. The stored value lives in the first
 * possible answer as a decimal string. setScaleProgress reads it, and every progress change writes
 * it through addAnswerToQuestion followed by saveWorkOrder.
 */
package net.brilazo.yottaservices.templatewo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.templatewo.model.PossibleAnswer;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestion;

public class WoScaleQuestionView extends WoBaseQuestionView implements SeekBar.OnSeekBarChangeListener {

    private LinearLayout scaleQuestionView;
    private LayoutInflater inflater;
    private SeekBar rating;
    private TextView ratingText;
    /**
     * Single-item list that becomes question.possibleAnswers on each change.
     */
    private ArrayList<PossibleAnswer> answers = new ArrayList<>();

    public WoScaleQuestionView(Context context) {
        super(context);
        init();
    }

    public WoScaleQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WoScaleQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WoScaleQuestionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public WoScaleQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        init();
    }

    public void init() {
        scaleQuestionView = (LinearLayout) this.inflate(mContext, R.layout.wo_question_scale, this);
        rating = (SeekBar) scaleQuestionView.findViewById(R.id.wo_scale_answer);
        ratingText = scaleQuestionView.findViewById(R.id.rating_text);
        setQuestionString(scaleQuestionView);
        // Progress is restored before the listener is attached, so restoring does not save. setMax
        // then gives the bar a range of 0 to scaleToValue minus scaleFromValue: a 1 to 5 scale
        // gives 0 to 4.
        setScaleProgress();
        rating.setMax(question.scaleToValue - question.scaleFromValue);
        if (question.isEditable) {
            rating.setOnSeekBarChangeListener(this);
        } else {
            rating.setEnabled(false);
        }
    }

    private void setScaleProgress() {
        int progress = 0;
        List<PossibleAnswer> possibleAnswers = question.possibleAnswers;
        if (possibleAnswers != null && possibleAnswers.size() > 0) {
            String answer = possibleAnswers.get(0).answer;
            if (answer != null && answer.length() > 0) {
                // Turns the stored real value into an offset: with scaleFromValue 1, a stored "3"
                // becomes progress 2.
                progress = Integer.parseInt(answer) - question.scaleFromValue;
                question.isAnswered = true;
            }
        }
        rating.setProgress(progress);
        setScaling(progress);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        setScaling(progress);
        addAnswerToQuestion(progress);
        saveWorkOrder();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Adds the offset back for display: progress 2 on a 1 to 5 scale reads "Scale: 3/5".
     */
    public void setScaling(int progress) {
        ratingText.setText(String.format("Scale: %d/%d", (progress + question.scaleFromValue), question.scaleToValue));
    }

    private void addAnswerToQuestion(int progress) {
        PossibleAnswer pa;
        // The first answer is read before answers is cleared, since after one change
        // question.possibleAnswers is this same list. Any other possible answers are dropped.
        if (question.possibleAnswers != null && question.possibleAnswers.size() > 0) {
            pa = question.possibleAnswers.get(0);
        } else {
            pa = new PossibleAnswer();
        }
        // Stores the real value, progress plus scaleFromValue, formatted with ENGLISH digits.
        pa.answer = String.format(Locale.ENGLISH, "%d", progress + question.scaleFromValue);
        answers.clear();
        answers.add(pa);
        pa.value = true;
        question.isAnswered = true;
        question.possibleAnswers = answers;
    }
}

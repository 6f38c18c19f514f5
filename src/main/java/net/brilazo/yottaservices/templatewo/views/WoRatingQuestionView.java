/*
 * Shows a question's answer as a RatingBar whose star count and maximum both equal
 * question.scaleToValue, and stores the chosen whole rating as a decimal string in the first
 * possible answer. Only user changes are saved. On creation, setScaleProgress reads the stored
 * value back.
 */
package net.brilazo.yottaservices.templatewo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.templatewo.model.PossibleAnswer;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestion;

public class WoRatingQuestionView extends WoBaseQuestionView implements RatingBar.OnRatingBarChangeListener {

    private LinearLayout ratingView;
    private RatingBar rating;
    /**
     * Reused single-item list that replaces question.possibleAnswers on every save.
     */
    private ArrayList<PossibleAnswer> answers = new ArrayList<>();

    public WoRatingQuestionView(Context context) {
        super(context);
        init();
    }

    public WoRatingQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WoRatingQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WoRatingQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        init();
    }

    public void init() {
        ratingView = (LinearLayout) this.inflate(mContext, R.layout.wo_question_rating, this);
        rating = (RatingBar) ratingView.findViewById(R.id.rating_answer);
        setQuestionString(ratingView);
        rating.setMax(question.scaleToValue);
        rating.setNumStars(question.scaleToValue);
        if (question.isEditable) {
            rating.setOnRatingBarChangeListener(this);
        } else {
            rating.setEnabled(false);
        }
        // The listener is already attached, but setRating reports fromUser as false, so restoring
        // does not save.
        setScaleProgress();
    }

    private void setScaleProgress() {
        int progress = 0;
        List<PossibleAnswer> possibleAnswers = question.possibleAnswers;
        if (possibleAnswers != null && possibleAnswers.size() > 0) {
            String answer = possibleAnswers.get(0).answer;
            if (answer != null && answer.length() > 0) {
                // A stored "3" shows three stars and counts as answered; a missing or empty answer
                // shows zero.
                progress = Integer.parseInt(answer);
                question.isAnswered = true;
            }
        }
        rating.setRating(progress);
    }

    private void addAnswerToQuestion(int answer) {
        PossibleAnswer pa;
        // The first answer is taken before answers is cleared, because after one save
        // question.possibleAnswers is this same list, and clearing first would empty it. Any other
        // possible answers are dropped from the question.
        if (question.possibleAnswers != null && question.possibleAnswers.size() > 0) {
            pa = question.possibleAnswers.get(0);
        } else {
            pa = new PossibleAnswer();
        }
        pa.answer = String.format(Locale.ENGLISH, "%d", answer);
        answers.clear();
        answers.add(pa);
        pa.value = true;
        question.isAnswered = true;
        question.possibleAnswers = answers;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float value, boolean fromUser) {
        if (fromUser) {
            // The float rating is truncated, so 3.5 stars stores "3".
            addAnswerToQuestion((int) value);
            saveWorkOrder();
        }
    }
}

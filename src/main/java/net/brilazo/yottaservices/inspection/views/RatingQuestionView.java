/*
 * Shows a numeric inspection question as a star RatingBar whose star count and maximum both come
 * from the question's scaleToValue. The rating is kept as decimal text in the first possible
 * answer: setScaleProgress reads it back during init, and a user change rewrites it through
 * addAnswerToQuestion and saves the inspection. In read-only mode the bar is disabled and no
 * listener is attached.
 */
package net.brilazo.yottaservices.inspection.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.inspection.model.PossibleAnswer;
import net.brilazo.yottaservices.model.Question;

public class RatingQuestionView extends BaseQuestionView implements RatingBar.OnRatingBarChangeListener{
    
    private LinearLayout ratingView;
    private RatingBar rating;

    public RatingQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public RatingQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public RatingQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, null);
    }

    public RatingQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    @Override
    protected void setFailedBg(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The background goes on the rating_answer_layout child, looked up on each call; API
            // 21 and later use Context.getDrawable, older versions setBackgroundResource.
            findViewById(R.id.rating_answer_layout).setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        }else{
            findViewById(R.id.rating_answer_layout).setBackgroundResource(R.drawable.failed_answer_bg);
        }

    }

    @Override
    protected void resetQuestionBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Passing null or resource 0 removes the background entirely rather than restoring a
            // default one.
            findViewById(R.id.rating_answer_layout).setBackground(null);
        }else{
            findViewById(R.id.rating_answer_layout).setBackgroundResource(0);
        }
    }

    public void init(Context context, Question question){
        this.question = question;
        mContext = context;
        ratingView = (LinearLayout)inflate(mContext, R.layout.question_rating, this);
        rating = (RatingBar)ratingView.findViewById(R.id.rating_answer);
        if (question == null) {
            return;
        }
        setQuestionString(ratingView);
        // Maximum and star count both equal scaleToValue, so a scale to 5 shows five stars rated 0
        // to 5.
        rating.setMax(question.scaleToValue);
        rating.setNumStars(question.scaleToValue);
        if(isEditable){
            // The listener is attached before setScaleProgress sets the stored rating, but
            // onRatingChanged ignores changes not made by the user, so restoring does not save.
            rating.setOnRatingBarChangeListener(this);
        }else{
            rating.setEnabled(false);
        }
        
        setScaleProgress();
        setupMediaActions();
    }

    private void setupMediaActions() {
        image = (ImageButton) ratingView.findViewById(R.id.inspection_picture_action);
        voice = (ImageButton) ratingView.findViewById(R.id.inspection_voice_action);
        video = (ImageButton) ratingView.findViewById(R.id.inspection_video_action);
        comments = (ImageButton) ratingView.findViewById(R.id.inspection_comments_action);
        addContent = (ImageButton) ratingView.findViewById(R.id.inspection_add_content);
        image.setOnClickListener(this);
        voice.setOnClickListener(this);
        video.setOnClickListener(this);
        comments.setOnClickListener(this);
        addContent.setOnClickListener(this);
        if(question.isFailedQuestion)
            setFailedBg();
        refreshMediaActions();
    }

    
    private void setScaleProgress() {
        int answer = 0;
        List<PossibleAnswer> possibleAnswers = question.accountPossibleAnswers;
        if (possibleAnswers != null && possibleAnswers.size() > 0) {
            // Only the first answer is read: "4" becomes a rating of 4 and marks the question
            // answered, while a null or empty string leaves 0 and the answered flag untouched.
            // Non-numeric text makes Integer.parseInt throw.
            String stringAnswer = possibleAnswers.get(0).answer;
            if (stringAnswer != null && stringAnswer.length() > 0) {
                answer = Integer.parseInt(stringAnswer);
                question.isAnswered = true;
            }
        }
        rating.setRating(answer);
    }
    /**
     * Reused list that becomes the question's accountPossibleAnswers on the first change, so later
     * changes clear and refill the very list the question holds.
     */
    private ArrayList<PossibleAnswer> answers = new ArrayList<>();
    
    private void addAnswerToQuestion(int ratingValue){
        PossibleAnswer possibleAnswer;
        if(question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0){
            // The answer is taken before answers.clear(), so when the question already holds this
            // list the same object survives the clear and is added back. The result is always a
            // one-element list with the rating in English-locale digits, e.g. 3 stored as "3".
            possibleAnswer = question.accountPossibleAnswers.get(0);
        }else{
            possibleAnswer = new PossibleAnswer();
        }
        possibleAnswer.answer = String.format(Locale.ENGLISH, "%d", ratingValue);
        answers.clear();
        answers.add(possibleAnswer);
        possibleAnswer.value = true;
        question.isAnswered = true;
        question.accountPossibleAnswers = answers;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
        if(b){
            // The cast to int drops any fraction, so 3.5 is stored as 3; only changes made by the
            // user (b true) are stored and saved.
            addAnswerToQuestion((int)v);
            saveInspection();
            clearSign();
        }
    }
}

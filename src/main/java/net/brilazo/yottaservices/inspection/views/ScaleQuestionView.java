/*
 * Shows a numeric inspection question on a SeekBar covering scaleFromValue to scaleToValue, with a
 * label showing the current value. Because a SeekBar starts at 0, progress is kept as an offset:
 * stored value minus scaleFromValue when loading, progress plus scaleFromValue when saving. The
 * value lives as text in the first possible answer, and each progress change rewrites it and saves
 * the inspection.
 */
package net.brilazo.yottaservices.inspection.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.inspection.model.PossibleAnswer;
import net.brilazo.yottaservices.model.Question;

public class ScaleQuestionView extends BaseQuestionView implements SeekBar.OnSeekBarChangeListener {

    private LinearLayout textView;
    private SeekBar rating;
    private TextView ratingText;

    public ScaleQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public ScaleQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public ScaleQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, null);
    }

    public ScaleQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    public void init(Context context, Question question) {
        this.question = question;
        mContext = context;
        textView = (LinearLayout) inflate(mContext, R.layout.question_scale, this);
        rating = (SeekBar) textView.findViewById(R.id.inspection_scale_answer);
        ratingText = (TextView) textView.findViewById(R.id.rating_text);
        if (question == null) {
            return;
        }
        setQuestionString(textView);

        // Progress is set before setMax, and the listener is attached only after both, so
        // restoring the stored value never reaches onProgressChanged or saves. For a scale from 1
        // to 10 the bar gets a maximum of 9.
        setScaleProgress();

        rating.setMax(question.scaleToValue - question.scaleFromValue);
        if (isEditable) {
            rating.setOnSeekBarChangeListener(this);
        } else {
            rating.setEnabled(false);
        }
        setupMediaActions();
    }

    protected void setScaleProgress() {
        int answer = 0;
        List<PossibleAnswer> possibleAnswers = question.accountPossibleAnswers;
        if (possibleAnswers != null && possibleAnswers.size() > 0) {
            String stringAnswer = possibleAnswers.get(0).answer;
            if (stringAnswer != null && stringAnswer.length() > 0) {
                // Converts the stored value to an offset; with scaleFromValue 1, a stored "7"
                // gives progress 6. A null or empty answer leaves progress 0, which shows
                // scaleFromValue, without marking the question answered; non-numeric text makes
                // Integer.parseInt throw.
                answer = Integer.parseInt(stringAnswer) - question.scaleFromValue;
                question.isAnswered = true;
            }
        }
        rating.setProgress(answer);
        setScaling(answer);
    }

    private void setupMediaActions() {
        image = (ImageButton) textView.findViewById(R.id.inspection_picture_action);
        voice = (ImageButton) textView.findViewById(R.id.inspection_voice_action);
        video = (ImageButton) textView.findViewById(R.id.inspection_video_action);
        comments = (ImageButton) textView.findViewById(R.id.inspection_comments_action);
        addContent = (ImageButton) textView.findViewById(R.id.inspection_add_content);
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

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // The fromUser flag is not checked, so every step of a drag, and any programmatic change
        // once the listener is attached, rewrites the answer and saves the inspection.
        setScaling(i);
        addAnswerToQuestion(i);
        saveInspection();
        clearSign();
    }

    /**
     * Owned list that replaces the question's accountPossibleAnswers on the first change; later
     * changes clear and refill it.
     */
    private ArrayList<PossibleAnswer> answers = new ArrayList<>();

    private void addAnswerToQuestion(int ratingValue) {
        PossibleAnswer possibleAnswer;
        if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
            // The first answer is held before answers.clear(), so it survives even when the
            // question already points at this list. The offset is turned back into the scale
            // value, e.g. progress 6 with scaleFromValue 1 is stored as "7" in English-locale
            // digits.
            possibleAnswer = question.accountPossibleAnswers.get(0);
        } else {
            possibleAnswer = new PossibleAnswer();
        }
        possibleAnswer.answer = String.format(Locale.ENGLISH, "%d", ratingValue + question.scaleFromValue);
        answers.clear();
        answers.add(possibleAnswer);
        possibleAnswer.value = true;
        question.isAnswered = true;
        question.accountPossibleAnswers = answers;
    }

    private void setScaling(int progress) {
        // Shows the real value against the top of the scale, e.g. progress 6 on a 1 to 10 scale
        // reads "Scale: 7/10".
        ratingText.setText(String.format(Locale.ENGLISH, "Scale: %d/%d", (progress + question.scaleFromValue), question.scaleToValue));
    }

    @Override
    protected void setFailedBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The failed marker is drawn on the SeekBar itself; Context.getDrawable needs API 21,
            // so older versions use setBackgroundResource.
            rating.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            rating.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rating.setBackground(null);
        } else {
            rating.setBackgroundResource(0);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}

/*
 * Shows a check-box question. It inflates `question_checkbox` into itself and adds one `CheckBox`
 * per possible answer, each tagged with its `PossibleAnswer`. A toggle writes the checked state
 * back to that answer, marks the question answered, saves and clears the signature. Constructors
 * without a question only inflate the layout. The failed state is shown by swapping the answer
 * holder's background.
 */
package net.brilazo.yottaservices.inspection.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.inspection.model.PossibleAnswer;
import net.brilazo.yottaservices.model.Question;

public class CheckBoxQuestionView extends BaseQuestionView implements CompoundButton.OnCheckedChangeListener {

    private LinearLayout checkboxQuestionView, possibleAnswersHolder;
    private LayoutInflater inflater;

    public CheckBoxQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, null);
    }

    public CheckBoxQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public CheckBoxQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * `isEditable` is set before init so the answer boxes are created with the right listener or
     * disabled state.
     */
    public CheckBoxQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    public void init(Context context, Question question) {
        this.question = question;
        this.mContext = context;
        inflater = LayoutInflater.from(mContext);
        // Attaching to this view makes the returned root this view itself; lookups then search the
        // inflated children.
        checkboxQuestionView = (LinearLayout) inflate(mContext, R.layout.question_checkbox, this);
        possibleAnswersHolder = ((LinearLayout) checkboxQuestionView.findViewById(R.id.inspection_checkbox_question_options));
        // With no question, only the empty layout is built; no answers or button bindings are set
        // up.
        if (question == null) {
            return;
        }
        setQuestionString(checkboxQuestionView);
        setCheckBoxPossibleAnswers();
        setupMediaActions();

    }

    /**
     * Any answer already true marks the question answered; unchecked answers never reset that
     * flag.
     */
    private void setCheckBoxPossibleAnswers() {
        for (PossibleAnswer accountpossibleAnswer : question.accountPossibleAnswers) {
            // Not attached at inflate time, so each box is configured first and added explicitly
            // below.
            CheckBox accPossibleanswer = (CheckBox) inflater.inflate(R.layout.check_box, possibleAnswersHolder, false);
            accPossibleanswer.setText(accountpossibleAnswer.description);
            accPossibleanswer.setChecked(accountpossibleAnswer.value);
            if (accountpossibleAnswer.value) {
                question.isAnswered = true;
            }

            if (isEditable) {
                accPossibleanswer.setOnCheckedChangeListener(this);
            } else {
                accPossibleanswer.setEnabled(false);
            }

            // The tag lets `onCheckedChanged` find the model answer to update.
            accPossibleanswer.setTag(accountpossibleAnswer);
            possibleAnswersHolder.addView(accPossibleanswer);
        }
    }

    /**
     * The five buttons must exist in `question_checkbox`. A saved failed state is redrawn before
     * the icons refresh.
     */
    private void setupMediaActions() {

        image = (ImageButton) checkboxQuestionView.findViewById(R.id.inspection_picture_action);
        voice = (ImageButton) checkboxQuestionView.findViewById(R.id.inspection_voice_action);
        video = (ImageButton) checkboxQuestionView.findViewById(R.id.inspection_video_action);
        comments = (ImageButton) checkboxQuestionView.findViewById(R.id.inspection_comments_action);
        addContent = (ImageButton) checkboxQuestionView.findViewById(R.id.inspection_add_content);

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
     * Unchecking also counts as answering, because `isAnswered` is set to true either way.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        PossibleAnswer checkedAnswer = (PossibleAnswer) buttonView.getTag();
        checkedAnswer.value = isChecked;
        question.isAnswered = true;
        saveInspection();
        clearSign();

    }

    /**
     * On API 21 and later, `Context.getDrawable(int)` is used; older versions set the resource id
     * directly. `resetQuestionBg` follows the same split.
     */
    @Override
    protected void setFailedBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            possibleAnswersHolder.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            possibleAnswersHolder.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            possibleAnswersHolder.setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
        } else {
            possibleAnswersHolder.setBackgroundResource(R.drawable.edit_txt_bg);
        }
    }


}

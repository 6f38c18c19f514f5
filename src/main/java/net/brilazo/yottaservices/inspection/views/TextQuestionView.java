/*
 * Shows a single-line text question backed by question.answer, with an optional maximum length and
 * validation rules. init restores the stored text and, if that text is invalid, shows the error
 * without saving. In edit mode the text watcher only clears the shown error, while onFocusChange
 * is the one place that writes the answer, validity and answered flag and then calls
 * saveInspection and clearSign. validateAnswer first applies the minimum length and then, when
 * required, the rule that validateRule picks by dataValidationId. getLayout and validateRule are
 * protected, so a subclass can swap the layout, which must keep the same ids, or change the rule
 * check.
 */
package net.brilazo.yottaservices.inspection.views;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.model.Question;
import net.brilazo.yottaservices.utils.TextValidationsUtil;

/**
 * Single-line text question. The answer is stored in question.answer when the entry loses focus,
 * checked against the question's data validation.
 */
public class TextQuestionView extends BaseQuestionView implements View.OnFocusChangeListener {

    private LinearLayout mainHolder;
    private TextInputLayout textContainer;
    private EditText answerTxt;

    public TextQuestionView(Context context) {
        super(context);
    }

    public TextQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        // isEditable is read inside init, so it must be set before init runs.
        this.isEditable = isEditable;
        init(context, question);
    }

    public void init(Context context, Question question) {
        this.question = question;
        this.mContext = context;
        mainHolder = (LinearLayout) inflate(mContext, getLayout(), this);
        textContainer = (TextInputLayout) mainHolder.findViewById(R.id.text_answer_container);
        answerTxt = (EditText) mainHolder.findViewById(R.id.text_answer);
        // With errors enabled, the field layout has room for the message before any error appears.
        textContainer.setErrorEnabled(true);
        textContainer.setError(null);

        if (question.isLengthRequired && question.maxLength > 0) {
            // LengthFilter blocks typing past maxLength; with maxLength 10 the eleventh character
            // is refused.
            answerTxt.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(question.maxLength)});
        }
        if (question.answer != null) {
            answerTxt.setText(question.answer);
        }
        // A stored answer is checked at load time, but isAnswerValid is recomputed without saving.
        if (!TextUtils.isEmpty(question.answer)) {
            question.isAnswered = true;
            question.isAnswerValid = validateAnswer(question.answer);
            if (!question.isAnswerValid) {
                setErrorText();
            }
        }
        if (isEditable) {
            answerTxt.setOnFocusChangeListener(this);
            answerTxt.addTextChangedListener(answerWatcher);
        } else {
            answerTxt.setEnabled(false);
        }
        setQuestionString(mainHolder);
        setupMediaActions();
    }

    protected int getLayout() {
        return R.layout.question_text;
    }

    private void setupMediaActions() {
        image = (ImageButton) mainHolder.findViewById(R.id.inspection_picture_action);
        voice = (ImageButton) mainHolder.findViewById(R.id.inspection_voice_action);
        video = (ImageButton) mainHolder.findViewById(R.id.inspection_video_action);
        comments = (ImageButton) mainHolder.findViewById(R.id.inspection_comments_action);
        addContent = (ImageButton) mainHolder.findViewById(R.id.inspection_add_content);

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
     * Any edit hides the shown error; the stored validity changes only when focus is lost.
     */
    private TextWatcher answerWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            textContainer.setError(null);
        }
    };

    /**
     * Losing focus stores the text, valid or not, and saves; invalid text also shows the error.
     * Unchanged text is not saved again.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            String answer = answerTxt.getText().toString();
            // Equal text means nothing changed. A null stored answer never equals the text, so
            // leaving an empty field the first time stores "" and saves.
            if (answer.equals(question.answer)) {
                return;
            }
            question.answer = answer;
            question.isAnswered = answer.length() > 0;
            // Empty text is counted as valid but unanswered.
            question.isAnswerValid = answer.length() == 0 || validateAnswer(answer);
            if (!question.isAnswerValid) {
                setErrorText();
            }
            saveInspection();
            clearSign();
        }
    }

    private boolean validateAnswer(String answer) {
        // The minimum length applies only with isLengthRequired; with minLength 3, "ab" fails
        // before any rule is checked.
        if (question.isLengthRequired && question.minLength > 0 && answer.length() < question.minLength) {
            return false;
        }
        // Without isDataValidationRequired, any text that passes the length check is valid.
        return !question.isDataValidationRequired || validateRule(new TextValidationsUtil(), answer);
    }

    /**
     * Validation 1 is a text rule, 2 a number rule and 3 a pattern rule; questions without a rule,
     * or with a length rule only, accept any text of the allowed length.
     */
    protected boolean validateRule(TextValidationsUtil util, String answer) {
        switch (question.dataValidationId) {
            case 1:
                return util.isValidText(answer, question.textValidationId, question.validationText);
            case 2:
                return util.isValidNumber(answer, question.numberValidationId, question.validationNumber, question.validationNumberTo);
            case 3:
                return util.isValidRegularExpression(answer, question.regularExpressionValidationId, question.validationPattern);
            default:
                return true;
        }
    }

    private void setErrorText() {
        // Without customErrorText, the message is data_provided, then the question description,
        // then not_valid, joined by single spaces.
        String text = question.customErrorText != null ? question.customErrorText : String.format("%s %s %s",
                mContext.getResources().getString(R.string.data_provided), question.description,
                mContext.getResources().getString(R.string.not_valid));
        textContainer.setError(text);
    }

    @Override
    protected void setFailedBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textContainer.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            textContainer.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        // Resource id 0 removes the background that marked a failed answer.
        textContainer.setBackgroundResource(0);
    }
}

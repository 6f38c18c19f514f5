/*
 * Shows a single text field for a paragraph question, restores any stored answer together with its
 * validity, and commits the text when the field loses focus. Validation runs only when
 * question.isDataValidationRequired is set, and dataValidationId routes it to a
 * TextValidationsUtil check. Every commit writes question.answer and the validity flags, then
 * calls saveWorkOrder. A TextWatcher clears the error on the TextInputLayout at each edit, and the
 * next failed commit sets it again.
 */
package net.brilazo.yottaservices.templatewo.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestion;
import net.brilazo.yottaservices.utils.TextValidationsUtil;

/**
 * Custom view to populate paragraph type question and set its answer.
 */
public class WoParagraphQuestionView extends WoBaseQuestionView implements View.OnFocusChangeListener {

    /**
     * The listeners are attached to this field only for editable questions.
     */
    private EditText answerTxt;
    private LinearLayout mainHolder;
    /**
     * Wrapper that displays the validation message for the answer field.
     */
    private TextInputLayout textContainer;

    public WoParagraphQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(null);
    }

    public WoParagraphQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(null);
    }

    public WoParagraphQuestionView(Context context) {
        super(context);
        init(null);
    }

    /**
     * Only this constructor supplies a question, so only it restores the answer, attaches
     * listeners and sets the question text.
     */
    public WoParagraphQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        init(question);
    }

    /**
     * The parameter shadows the inherited field and is dereferenced below; when it is null only the layout is set up.
     */
    public void init(TemplateQuestion question) {
        mainHolder = (LinearLayout) this.inflate(getContext(), R.layout.wo_question_paragraph, this);
        textContainer = mainHolder.findViewById(R.id.wo_paragraph_container);
        answerTxt = (EditText) mainHolder.findViewById(R.id.wo_text_answer);
        // Error display is turned on once here, and setError(null) starts the field with no
        // message.
        textContainer.setErrorEnabled(true);
        textContainer.setError(null);
        if (question == null) {
            return;
        }

        if (question.isEditable) {
            answerTxt.setOnFocusChangeListener(this);
            answerTxt.addTextChangedListener(answerWatcher);
        } else {
            answerTxt.setEnabled(false);
        }
        answerTxt.setFocusableInTouchMode(true);
        answerTxt.setFocusable(true);
        if (question.answer != null) {
            answerTxt.setText(question.answer);
        }
        // A restored non-empty answer is validated again: an answer that fails its regular
        // expression shows the error at once and is flagged invalid, but still counts as answered.
        if (!TextUtils.isEmpty(question.answer)) {
            if (question.isDataValidationRequired) {
                if (!validateAnswer(question.answer, question.dataValidationId)) {
                    setErrorText();
                    question.isAnswerValid = false;
                } else {
                    question.isAnswerValid = true;
                }
            } else {
                question.isAnswerValid = true;
            }
            question.isAnswered = true;
        }
        if (!TextUtils.isEmpty(question.hint)) {
            answerTxt.setHint(question.hint);
        }
        // The question text is set only when a question is present, after the answer state has
        // been restored.
        setQuestionString(mainHolder);
    }

    /**
     * Clears the error after every edit so an old message does not stay while the user types; it
     * does not validate again.
     */
    private TextWatcher answerWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (textContainer != null) {
                textContainer.setError(null);
            }
        }
    };

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Losing focus has three outcomes. A non-empty answer that is valid, or needs no
        // validation, is stored and marked answered and valid. An invalid one is stored as typed,
        // flagged invalid and shown with the error, leaving isAnswered unchanged. An empty one
        // unmarks the question and stores the empty string.
        if (!hasFocus) {//Focus is lost
            String answer = answerTxt.getText().toString();
            if (answer != null && answer.length() > 0) {
                if (question.isDataValidationRequired && validateAnswer(answer, question.dataValidationId)) {
                    question.isAnswered = true;
                    addAnswerToQuestion(answer);
                } else if (!question.isDataValidationRequired) {
                    question.isAnswered = true;
                    addAnswerToQuestion(answer);
                } else {
                    setErrorText();
                    question.isAnswerValid = false;
                    question.answer = answer;
                    saveWorkOrder();
                }
            } else if (answer.length() == 0) {
                question.isAnswered = false;
                addAnswerToQuestion(answer);
            }
        } else {//Focus is present
            // Gaining focus can only mark an existing answer invalid; it never sets the flag back
            // to true or shows an error.
            String answer = answerTxt.getText().toString();
            if (question.isDataValidationRequired && !TextUtils.isEmpty(answer) && !validateAnswer(answer, question.dataValidationId)) {
                question.isAnswerValid = false;
            }
        }
    }

    /**
     * Id 2 applies the paragraph-text rules and id 3 a regular expression, each with settings read
     * from the question. Any other id returns false, so when validation is required such an answer
     * always fails.
     */
    private boolean validateAnswer(String answer, int dataValidationId) {
        TextValidationsUtil util = new TextValidationsUtil();
        boolean isValid = false;
        switch (dataValidationId) {
            case 2:
                isValid = util.isValidParagraphText(answer, question.paragraphTextValidationId, question.paragraphValidationNumber);
                break;
            case 3:
                isValid = util.isValidRegularExpression(answer, question.regularExpressionValidationId, question.validationPattern);
                break;
        }
        return isValid;
    }

    /**
     * Marks the answer valid without checking; it is reached only from passed or unvalidated
     * answers and from the empty-answer path.
     */
    private void addAnswerToQuestion(String text) {
        question.answer = text;
        question.isAnswerValid = true;
        saveWorkOrder();
    }

    private void setErrorText() {
        // Falls back to the data_provided and not_valid strings around the question description,
        // joined by spaces.
        String text = question.customErrorText != null ? question.customErrorText : String.format("%s %s %s", mContext.getResources().getString(R.string.data_provided), question.description, mContext.getResources().getString(R.string.not_valid));
        textContainer.setError(text);
    }
}

/*
 * Renders one label and EditText per box in question.multiTextBoxes, pre-filling saved values and
 * flagging invalid ones. In editable mode this view listens for focus loss on every entry. Each
 * change updates that box's value, answered and valid flags, recomputes question.isAnswered as
 * "any box answered", then calls saveInspection and clearSign. Media buttons and the failed
 * background are set up after the entries; in read-only mode the entries are disabled.
 */
package net.brilazo.yottaservices.inspection.views;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.inspection.model.InspectionMultiTextBox;
import net.brilazo.yottaservices.model.Question;

/**
 * Question with one labelled text entry per multi-text box. Each box is validated on its own and
 * saved when its entry loses focus, as in the work-order multi-text question.
 */
public class InspectionMultiTextView extends BaseQuestionView implements View.OnFocusChangeListener {

    private LinearLayout multiTextQuestion;
    private LinearLayout multiTextContainer;
    private LayoutInflater inflater;

    public InspectionMultiTextView(Context context) {
        super(context);
    }

    public InspectionMultiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InspectionMultiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InspectionMultiTextView(Context context, Question question, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    public void init(Context context, Question question) {
        this.question = question;
        this.mContext = context;
        inflater = LayoutInflater.from(mContext);
        multiTextQuestion = (LinearLayout) inflate(mContext, R.layout.question_multitext, this);
        // Assigned before setupMediaActions runs, because setFailedBg and resetQuestionBg paint
        // this container.
        multiTextContainer = (LinearLayout) multiTextQuestion.findViewById(R.id.multiText);
        setQuestionString(multiTextQuestion);
        setMultiTextEntries();
        setupMediaActions();
    }

    /**
     * Each entry is tagged with its box, so onFocusChange finds the box to update.
     */
    private void setMultiTextEntries() {
        // Assumes multiTextBoxes is not null; with an empty list only the question text and the
        // media actions appear.
        for (InspectionMultiTextBox textBox : question.multiTextBoxes) {
            // Inflated with attachToRoot false so the entry gets layout params from the container;
            // it is added explicitly at the end of the loop.
            LinearLayout entry = (LinearLayout) inflater.inflate(R.layout.text_entry, multiTextContainer, false);
            TextView text = (TextView) entry.findViewById(R.id.multitext_label);
            EditText editText = (EditText) entry.findViewById(R.id.multitext_entry);
            text.setText(textBox.labelName);
            editText.setTag(textBox);
            // Only a saved non-empty value sets the flags here; an empty box keeps whatever
            // isAnswered and isAnswerValid it already had.
            if (!TextUtils.isEmpty(textBox.value)) {
                editText.setText(textBox.value);
                textBox.isAnswered = true;
                textBox.isAnswerValid = checkForValidAnswer(textBox.value, textBox.dataValidationId);
                if (!textBox.isAnswerValid) {
                    setErrorText(editText, textBox);
                }
            }
            if (isEditable) {
                editText.setOnFocusChangeListener(this);
            } else {
                // Read-only entries are disabled and get no focus listener, so they never trigger
                // a save.
                editText.setEnabled(false);
            }
            multiTextContainer.addView(entry);
        }
    }

    private void setupMediaActions() {
        image = (ImageButton) multiTextQuestion.findViewById(R.id.inspection_picture_action);
        voice = (ImageButton) multiTextQuestion.findViewById(R.id.inspection_voice_action);
        video = (ImageButton) multiTextQuestion.findViewById(R.id.inspection_video_action);
        comments = (ImageButton) multiTextQuestion.findViewById(R.id.inspection_comments_action);
        addContent = (ImageButton) multiTextQuestion.findViewById(R.id.inspection_add_content);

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
     * Losing focus stores the text, valid or not, and saves; unchanged text is not saved again.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            EditText editText = (EditText) view;
            InspectionMultiTextBox textBox = (InspectionMultiTextBox) editText.getTag();
            String value = editText.getText().toString();
            // A null stored value counts as empty, so leaving an untouched empty box returns
            // early. For example, stored null with text "" skips the save.
            if (value.equals(textBox.value == null ? "" : textBox.value)) {
                return;
            }
            textBox.value = value;
            textBox.isAnswered = value.length() > 0;
            // Empty text counts as valid, so clearing a box drops its invalid state. For example,
            // with id 1, "12a" is invalid and "" is valid.
            textBox.isAnswerValid = value.length() == 0 || checkForValidAnswer(value, textBox.dataValidationId);
            if (!textBox.isAnswerValid) {
                setErrorText(editText, textBox);
            }
            // True while at least one box holds text; for example, boxes holding "5" and "" give
            // true.
            question.isAnswered = isAnyBoxAnswered();
            saveInspection();
            clearSign();
        }
    }

    private boolean isAnyBoxAnswered() {
        for (InspectionMultiTextBox textBox : question.multiTextBoxes) {
            if (textBox.isAnswered) {
                return true;
            }
        }
        return false;
    }

    /**
     * Id 1 needs digits only and id 2 text that is not digits only; any other id accepts anything.
     */
    private boolean checkForValidAnswer(String text, int dataValidationId) {
        // For id 1, "007" passes and "7.5" fails because the dot is not a digit; for id 2 the same
        // inputs give the opposite results.
        switch (dataValidationId) {
            case 1:
                return TextUtils.isDigitsOnly(text);
            case 2:
                return !TextUtils.isDigitsOnly(text);
            default:
                return true;
        }
    }

    private void setErrorText(TextView textView, InspectionMultiTextBox textBox) {
        // A question-level customErrorText replaces the built message, which otherwise joins
        // data_provided, the box label and not_valid with single spaces.
        textView.setError(question.customErrorText != null ? question.customErrorText : String.format("%s %s %s",
                mContext.getResources().getString(R.string.data_provided), textBox.labelName,
                mContext.getResources().getString(R.string.not_valid)));
    }

    @Override
    protected void setFailedBg() {
        // Context.getDrawable exists only from API 21, so older releases fall back to
        // setBackgroundResource with the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            multiTextContainer.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            multiTextContainer.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        // Resource id 0 removes the background that setFailedBg set.
        multiTextContainer.setBackgroundResource(0);
    }
}

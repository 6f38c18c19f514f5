/*
 * Builds one labelled text field for each multi-text box of the question, fills it from the box's
 * stored value, and validates and stores the field's text when it loses focus. Each field is tied
 * back to its box through the view id: every EditText takes its box's id, and getIndexForSelection
 * turns a focus event into the box index. Every stored change goes through addAnswerToQuestion,
 * which writes the box and calls saveWorkOrder. The inflater and the container must be set up in
 * init before setMultiTextEntries runs.
 */
package net.brilazo.yottaservices.templatewo.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.templatewo.model.MultiTextBox;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestion;

public class WoMultiTextView extends WoBaseQuestionView implements View.OnFocusChangeListener {

    /**
     * Root returned by inflating the question layout into this view; the entry container is found
     * in it, and the three-argument constructor hands it to setQuestionString.
     */
    private LinearLayout multiTextQuestion;
    /**
     * Receives one inflated text_entry row per box, in list order.
     */
    private LinearLayout multiTextContainer;
    private LayoutInflater inflater;

    public WoMultiTextView(Context context) {
        super(context);
        init(null);
    }

    public WoMultiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(null);
    }

    public WoMultiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(null);
    }

    public WoMultiTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(null);
    }

    /**
     * init does not use its parameter; setMultiTextEntries reads the inherited question field.
     */
    public void init(TemplateQuestion question) {
        // Created first because setMultiTextEntries inflates every row with it.
        inflater = LayoutInflater.from(mContext);
        multiTextQuestion = (LinearLayout) this.inflate(mContext, R.layout.wo_question_multitext, this);
        multiTextContainer = (LinearLayout) multiTextQuestion.findViewById(R.id.wo_multiText);
        setMultiTextEntries();
    }

    public WoMultiTextView(Context context, TemplateQuestion question) {
        super(context, question);
        init(question);
        // setQuestionString needs multiTextQuestion, which exists only after init has inflated the
        // layout.
        setQuestionString(multiTextQuestion);
    }

    private void setMultiTextEntries() {
        // Rows are inflated without attaching so each can be filled before addView. A stored value
        // is validated at once: for example, "12a" under validation id 1 fails isDigitsOnly, so
        // the field shows the error and the box is marked invalid. Any non-empty box also marks
        // the whole question answered.
        for (MultiTextBox textBox : question.multiTextBoxes) {
            LinearLayout entry = (LinearLayout) inflater.inflate(R.layout.text_entry, multiTextContainer, false);
            TextView text = (TextView) entry.findViewById(R.id.multitext_label);
            EditText editText = (EditText) entry.findViewById(R.id.multitext_entry);
            text.setText(textBox.labelName);
            // onFocusChange finds the box through this view id, so if two boxes share an id, both
            // fields resolve to the later box.
            editText.setId(textBox.accountTemplateQuestionMultiTextBoxId);
            // Fields of a non-editable question get no listener, so they never write back.
            if (question.isEditable) {
                editText.setOnFocusChangeListener(this);
            } else {
                editText.setEnabled(false);
            }
            if (!TextUtils.isEmpty(textBox.value)) {
                editText.setText(textBox.value);
                if (!checkForValidAnswer(textBox.value, textBox.dataValidationId)) {
                    // Unlike the focus path, this message names the question description rather
                    // than the box label.
                    setErrorText(editText, question.customErrorText);
                    textBox.isAnswerValid = false;
                } else {
                    textBox.isAnswerValid = true;
                }
                question.isAnswered = true;
            }
            multiTextContainer.addView(entry);
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Losing focus commits the text; gaining focus only re-checks it.
        if (!b) {
            EditText editText = (EditText) view;
            String value;
            // A result of -1 means no box has this view id, and the event is ignored.
            int pos = getIndexForSelection(editText.getId());
            if (pos >= 0) {
                value = editText.getText().toString();
                if (value != null && value.length() > 0) {
                    // A valid non-empty entry marks the box answered and is stored as valid.
                    if (checkForValidAnswer(value, question.multiTextBoxes.get(pos).dataValidationId)) {
                        question.multiTextBoxes.get(pos).isAnswered = true;
                        addAnswerToQuestion(value, pos);
                    } else {
                        editText.setError(question.customErrorText != null ? question.customErrorText : String.format("%s %s %s", mContext.getResources().getString(R.string.data_provided), question.multiTextBoxes.get(pos).labelName, mContext.getResources().getString(R.string.not_valid)));
                        // addAnswerToQuestion sets isAnswerValid to true and saves, so the invalid
                        // flag must be set after it and saved a second time. The box's isAnswered
                        // flag keeps its earlier value.
                        addAnswerToQuestion(value, pos);
                        question.multiTextBoxes.get(pos).isAnswerValid = false;
                        saveWorkOrder();
                    }
                } else {
                    // An emptied field unmarks the box and stores the empty string, which
                    // addAnswerToQuestion marks valid.
                    if (value == null || value.length() == 0) {
                        question.multiTextBoxes.get(pos).isAnswered = false;
                        addAnswerToQuestion(value, pos);
                    }
                }
            }
        } else {
            // On focus gain, a failing current text marks the box invalid without showing an
            // error; passing text leaves the flag as it was.
            EditText editText = (EditText) view;
            String value;
            int pos = getIndexForSelection(editText.getId());
            if (pos >= 0) {
                value = editText.getText().toString();
                if (value != null) {
                    if (!checkForValidAnswer(value, question.multiTextBoxes.get(pos).dataValidationId)) {
                        question.multiTextBoxes.get(pos).isAnswerValid = false;
                    }
                }
            }
        }
    }

    /**
     * The scan keeps the last match, so it returns the highest index whose box id equals the view
     * id, or -1 when none does.
     */
    private int getIndexForSelection(int id) {
        int pos = -1;
        for (int i = 0; i < question.multiTextBoxes.size(); i++) {
            if (question.multiTextBoxes.get(i).accountTemplateQuestionMultiTextBoxId == id) {
                pos = i;
            }
        }
        return pos;
    }

    /**
     * Null text is always invalid. Id 1 accepts only digits ("123" passes, "12a" fails), id 2
     * accepts only text that is not all digits ("12a" passes, "123" fails), and any other id
     * accepts everything.
     */
    private boolean checkForValidAnswer(String text, int dataValidationId) {
        boolean isValid = false;
        if (text != null) {
            switch (dataValidationId) {
                case 1:
                    isValid = TextUtils.isDigitsOnly(text); //true gives numeric data
                    break;
                case 2:
                    isValid = !TextUtils.isDigitsOnly(text); //true gives text data
                    break;
                default:
                    isValid = true;
                    break;
            }
        }
        return isValid;
    }

    /**
     * Always marks the box valid and saves; callers that found the text invalid override the flag
     * afterwards.
     */
    private void addAnswerToQuestion(String text, int pos) {
        MultiTextBox textBox = question.multiTextBoxes.get(pos);
        textBox.value = text;
        textBox.isAnswerValid = true;
        saveWorkOrder();
    }

    /**
     * Uses the custom text when it is set, otherwise joins the two string resources around the
     * question description with spaces.
     */
    private void setErrorText(TextView textView, String customText) {
        textView.setError(customText == null ? String.format("%s %s %s", mContext.getResources().getString(R.string.data_provided), question.description, mContext.getResources().getString(R.string.not_valid)) : customText);
    }
}

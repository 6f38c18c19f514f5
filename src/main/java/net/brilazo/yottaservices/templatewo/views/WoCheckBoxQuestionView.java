/*
 * Renders a multiple-choice checkbox question by inflating one CheckBox per possible answer into
 * the options container, each tagged with its PossibleAnswer. Toggling a box writes the new state
 * straight back into that PossibleAnswer, marks the question answered and asks the base class to
 * save the work order. The question model is therefore edited in place, not copied.
 */
package net.brilazo.yottaservices.templatewo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.templatewo.model.PossibleAnswer;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestion;

/**
 * Handles checkbox question element/view
 */
public class WoCheckBoxQuestionView extends WoBaseQuestionView implements CompoundButton.OnCheckedChangeListener {


    private LinearLayout checkboxQuestionView;

    private LinearLayout possibleAnswersHolder;

    private LayoutInflater inflater;

    public WoCheckBoxQuestionView(Context context) {
        super(context);
        init();
    }

    public WoCheckBoxQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WoCheckBoxQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WoCheckBoxQuestionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public WoCheckBoxQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        this.init();
    }

    /**
     * Relies on mContext and question having been set by the question constructor; the inflater is
     * kept for building the per-answer checkboxes.
     */
    public void init(){
        this.inflater = LayoutInflater.from(mContext);
        checkboxQuestionView = (LinearLayout) inflate(mContext, R.layout.wo_question_checkbox, this);
        possibleAnswersHolder = (LinearLayout) checkboxQuestionView.findViewById(R.id.wo_checkbox_question_options);

        setQuestionString(checkboxQuestionView);
        setCheckBoxPossibleAnswers();
    }

    private void setCheckBoxPossibleAnswers(){
        for (PossibleAnswer possibleAnswer : question.possibleAnswers){
            // Inflated with attachToRoot false so the returned view is the CheckBox itself, which
            // is then added explicitly below.
            CheckBox checkBox = (CheckBox)this.inflater.inflate(R.layout.check_box, possibleAnswersHolder, false);

            checkBox.setText(possibleAnswer.description);
            // The saved state is applied before the listener is attached, so restoring existing
            // values does not trigger a save.
            checkBox.setChecked(possibleAnswer.value);
            if(question.isEditable){
                checkBox.setOnCheckedChangeListener(this);
            }else{
                checkBox.setEnabled(false);
            }
            // The tag lets onCheckedChanged find which PossibleAnswer to update without keeping a
            // separate index.
            checkBox.setTag(possibleAnswer);

            possibleAnswersHolder.addView(checkBox);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PossibleAnswer possibleAnswer = (PossibleAnswer) buttonView.getTag();

        possibleAnswer.value = isChecked;

        // Any toggle counts as answered, including unchecking every box.
        question.isAnswered = true;
        
        this.saveWorkOrder();
    }
}

/*
 * Shows a single-choice inspection question as a radio group built from the question's possible
 * answers, with media action buttons and a clear icon. init inflates the layout and, when a
 * question is given, adds one radio button per answer, restores the saved choice and wires the
 * buttons. A user selection goes through onCheckedChanged, which sets value true only on the
 * answer whose id matches, stores the chosen id and text on the question, updates follow-ups and
 * saves. The clear icon asks for confirmation before clearRadioAnswer wipes the answer, media,
 * notes and code reviews. The question object is shared with the base class and is changed in
 * place.
 */
package net.brilazo.yottaservices.inspection.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.inspection.InspectionUtils;
import net.brilazo.yottaservices.inspection.model.InspectionCodes;
import net.brilazo.yottaservices.inspection.model.PossibleAnswer;
import net.brilazo.yottaservices.model.Attachments;
import net.brilazo.yottaservices.model.Question;

public class RadioBoxQuestionView extends BaseQuestionView implements RadioGroup.OnCheckedChangeListener {

    private LinearLayout checkboxQuestionView;
    private RadioGroup possibleAnswersHolder;
    private LinearLayout    questionContainer;
    private ImageView       clear;
    private LayoutInflater inflater;

    /**
     * Like the other layout constructors, this passes a null question to init, so only the layout
     * is inflated and no answers or listeners are set up.
     */
    public RadioBoxQuestionView(Context context) {
        super(context);
        init(context, null);
    }


    public RadioBoxQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public RadioBoxQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, null);
    }

    /**
     * isEditable must be assigned before init, because init reads it to decide whether buttons are
     * enabled and listeners are attached.
     */
    public RadioBoxQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    

    /**
     * The child views are looked up before the null check so they exist even without a question.
     * The three steps after the early return all need a non-null question.
     */
    public void init(Context context, Question question) {
        this.question = question;
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        checkboxQuestionView = (LinearLayout) inflate(context, R.layout.question_radiobutton, this);
        questionContainer = (LinearLayout)checkboxQuestionView.findViewById(R.id.radio_container);
        possibleAnswersHolder = (RadioGroup) checkboxQuestionView.findViewById(R.id.inspection_radio_question_options);
        clear = (ImageView) checkboxQuestionView.findViewById(R.id.clear_selection);
        if (question == null)
            return;
        setQuestionString(checkboxQuestionView);
        setRadioButtonPossibleAnswers();
        setupMediaActions();
    }

    private void setRadioButtonPossibleAnswers() {
        // radio button ids start at 1000
        int viewIndex = 1000;
        // Each button carries its PossibleAnswer as its tag and gets the next id, so three answers
        // receive ids 1000, 1001 and 1002; onCheckedChanged uses the tag to find the answer behind
        // a checked id. A button whose answer value is already true starts checked and marks the
        // question answered.
        for (PossibleAnswer possibleAnswer : question.accountPossibleAnswers) {
            
            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.radio_button, possibleAnswersHolder, false);
            radioButton.setText(possibleAnswer.description);
            radioButton.setId(viewIndex);
            radioButton.setTag(possibleAnswer);
            radioButton.setChecked(possibleAnswer.value);
            viewIndex++;
            if(possibleAnswer.value){
                question.isAnswered = true;
            }
            if(!isEditable){
                radioButton.setEnabled(false);
            }
            possibleAnswersHolder.addView(radioButton);
        }

        // Restores the saved selection only when a button with that id exists here; the 0 written
        // by clearRadioAnswer is not among the ids assigned above, so a cleared question stays
        // unchecked.
        if(possibleAnswersHolder.findViewById(question.selectedAnswerPositon) !=null)
            possibleAnswersHolder.check(question.selectedAnswerPositon);
        
        // Listeners are attached only after the saved state is restored, so the setChecked and
        // check calls above never reach onCheckedChanged and trigger a save. The clear icon stays
        // hidden until something is checked and is always hidden in read-only mode.
        if(isEditable) {
            clear.setOnClickListener(this);
            possibleAnswersHolder.setOnCheckedChangeListener(this);
            if(possibleAnswersHolder.getCheckedRadioButtonId() == -1)
                clear.setVisibility(View.INVISIBLE);

        }else{
            clear.setVisibility(View.INVISIBLE);
        }
    }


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
        if(question.isFailedQuestion)
            setFailedBg();
        refreshMediaActions();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

        // clearCheck reports an id of -1, for which no button is found, so this branch runs only
        // for a real selection.
        RadioButton checkedButton = (RadioButton) radioGroup.findViewById(checkedId);
        if(checkedButton != null){
            PossibleAnswer selectedAnswer = (PossibleAnswer) checkedButton.getTag();
            boolean refreshUI = false;
            // A previously selected answer has its follow-ups cleared first, then every answer's
            // value is recomputed against the selected accountPossibleAnswerId; for example,
            // moving from answer A to B clears A's follow-ups and leaves only B set.
            for (PossibleAnswer possibleAnswer : question.accountPossibleAnswers) {
                if (possibleAnswer.value)
                    refreshUI = clearInspectionFollowUps(possibleAnswer);
                possibleAnswer.value = selectedAnswer.accountPossibleAnswerId == possibleAnswer.accountPossibleAnswerId;
                question.isAnswered = true;
            }
            // The checked id and button text are stored on the question so the next init can
            // restore the choice through check(). refreshUI is true if clearing or adding
            // follow-ups reported a change, and the inspection UI is rebuilt only then, after the
            // save.
            if(checkedButton.isChecked()) {
                question.selectedAnswerPositon = checkedId;
                question.answer = checkedButton.getText().toString();
                refreshUI = updateInspectionFollowUps(selectedAnswer) || refreshUI;
            }
            saveInspection();
            clearSign();
            
            if(refreshUI){
                refreshInspectionUI();
            }
            clear.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void setFailedBg(){
        // Context.getDrawable exists only from API 21, so older devices fall back to
        // setBackgroundResource with the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            questionContainer.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        }else{
            questionContainer.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            questionContainer.setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
        }else{
            questionContainer.setBackgroundResource(R.drawable.edit_txt_bg);
        }
    }

    @Override
    public void onClick(View view) {
        // The clear icon opens the confirmation dialog; every click is still passed to the base
        // handler, and media button clicks are handled only there, because this override reacts to
        // the clear icon alone.
        if(view.getId() == R.id.clear_selection) {
            showClearDialog();
        }
        super.onClick(view);
    }

    private void clearRadioAnswer() {
        InspectionUtils inspectionUtils = new InspectionUtils();
        // The listener is detached for the whole reset so clearCheck and the answer updates below
        // are not handled as a user selection; it is reattached at the end.
        possibleAnswersHolder.setOnCheckedChangeListener(null);
        question.selectedAnswerPositon = 0;
        question.isAnswered = false;
        // Stored media is deleted through InspectionUtils and attachments replaced with an empty
        // Attachments; the lines below also reset notes, the comments icon, the failed background
        // and every code review flag, so nothing of the old answer remains.
        inspectionUtils.deleteQuestionMedia(getQuestion());
        question.attachments = new Attachments();
        question.isFailedQuestion = false;
        question.notes = null;
        comments.setImageResource(R.drawable.comments_drawable);
        resetQuestionBg();
        if(question.accountQuestionCodeReviews != null) {
            for (InspectionCodes inspectionCode : question.accountQuestionCodeReviews)
                inspectionCode.value = false;
        }
        possibleAnswersHolder.clearCheck();
        question.isAnswered = false;
        boolean refreshUI = false;
        // Only answers that were selected are switched off and have their follow-ups cleared;
        // refreshUI then decides whether the inspection UI must be rebuilt after the save.
        for (PossibleAnswer possibleAnswer : question.accountPossibleAnswers) {
            if(possibleAnswer.value) {
                possibleAnswer.value = false;
                refreshUI = clearInspectionFollowUps(possibleAnswer);
            }
        }
        clearSign();
        saveInspection();
        refreshMediaActions();
        if(refreshUI){
            refreshInspectionUI();
        }
        possibleAnswersHolder.setOnCheckedChangeListener(this);
        clear.setVisibility(View.INVISIBLE);
    }


    private void showClearDialog(){
        // Yes runs clearRadioAnswer before dismissing; No only dismisses, leaving the answer
        // untouched.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
        alertBuilder.setTitle(R.string.clear);
        alertBuilder.setMessage(R.string.clear_message);
        alertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                clearRadioAnswer();
                dialogInterface.dismiss();
            }
        });

        alertBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        alertBuilder.show();

    }
}

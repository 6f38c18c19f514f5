/*
 * Renders a date or date-time question and stores the chosen value as the text of the question's
 * first possible answer. Tapping the update icon opens a date picker. Its callback either opens a
 * time picker, when the question includes time, or saves right away. Both paths end in
 * saveAndUpdateAnswer, which rewrites the answer, saves the work order and refreshes the displayed
 * fields. Picked values pass between the callbacks through the mYear to mMinutes fields, and
 * dialogCount limits each date dialog to one accepted callback.
 */
package net.brilazo.yottaservices.templatewo.views;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.templatewo.model.PossibleAnswer;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestion;
import net.brilazo.yottaservices.utils.Utils;

/**
 * Handles DateTime question element-view
 */

public class WoDateQuestionView extends WoBaseQuestionView implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener{
    private LinearLayout dateQuestionView;

    private LinearLayout dateContainer;
    private LinearLayout timeContainer;


    TextView question_heading;
    TextView dayText;
    TextView monthText;
    TextView yearText;
    TextView yearTextSeperator;
    TextView hoursText;
    TextView minutesText;
    private ImageView updateDate;

    /**
     * Picked date parts, using Calendar's zero-based month; shared between the picker callbacks
     * and addAnswerToQuestion.
     */
    int mYear;
    int mMonth;
    int mDay;

    /**
     * Picked time in 24-hour form, read only when the question includes time.
     */
    int mHours;
    int mMinutes;

    /**
     * Counts accepted date callbacks since the last date dialog was shown; onDateSet acts only
     * while it is zero.
     */
    int dialogCount = 0;

    /**
     * Reused list that becomes the question's possibleAnswers after each save.
     */
    private ArrayList<PossibleAnswer> answers = new ArrayList<>();

    public WoDateQuestionView(Context context) {
        super(context);
        this.init(null);
    }

    public WoDateQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(null);
    }

    public WoDateQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(null);
    }

    public WoDateQuestionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.init(null);
    }

    public WoDateQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        this.init(question);
    }

    /**
     * Reads the flags of templateQuestion, so it needs a non-null question; it also relies on
     * mContext from the base constructor.
     */
    public void init(TemplateQuestion templateQuestion){

        dateQuestionView = (LinearLayout) inflate(mContext, R.layout.wo_question_date, this);

        dateContainer = dateQuestionView.findViewById(R.id.dateContainer);

        dayText = dateContainer.findViewById(R.id.day_text);
        monthText = dateContainer.findViewById(R.id.month_text);
        yearText = dateContainer.findViewById(R.id.year_text);
        yearTextSeperator = dateContainer.findViewById(R.id.year_text_seperator);
        updateDate = dateContainer.findViewById(R.id.update_date);

        timeContainer = dateContainer.findViewById(R.id.datetimeContainer);
        hoursText = timeContainer.findViewById(R.id.hours_text);
        minutesText = timeContainer.findViewById(R.id.minutes_text);
        
        // Seeds the date fields with today's date; showDatePickerDialog sets them again before any
        // picker opens.
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        setQuestionString(dateQuestionView);

        // The year and time parts are made visible only when the question asks for them; otherwise
        // they keep the visibility the layout gives them.
        if(templateQuestion.isIncludeYear){
            yearTextSeperator.setVisibility(VISIBLE);
            yearText.setVisibility(VISIBLE);
        }

        if (templateQuestion.isIncludeTime){
            timeContainer.setVisibility(VISIBLE);
        }

        // Shows any previously stored answer on the first render.
        updateDateText();

        if(templateQuestion.isEditable){
            updateDate.setOnClickListener(this);
        }else{
            // Non-editable questions get no click listener, and the icon is disabled as well.
            updateDate.setClickable(false);
            updateDate.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.update_date:
                showDatePickerDialog();
                break;
        }
    }
    /**
     * Shows a date picker starting at today's date
     */
    private void showDatePickerDialog() {
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this.mContext,
                this,
                mYear, mMonth, mDay);
        // Reset before showing, so the first onDateSet callback of this dialog is accepted.
        this.dialogCount = 0;
        datePickerDialog.show();
    }

    /**
     * Opens a 24-hour time picker at the current time; its result arrives in onTimeSet.
     */
    private void showTimePickerDialog(){
        Calendar c = Calendar.getInstance();
        mHours = c.get(Calendar.HOUR_OF_DAY);
        mMinutes = c.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(this.mContext, this, mHours, mMinutes, true);
        timePickerDialog.show();
    }


    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Only the first callback after the dialog was shown is handled; later ones are ignored
        // until showDatePickerDialog resets the count.
        if(this.dialogCount==0){
            mDay = day;
            mMonth = month;
            mYear = year;

            // With time included, saving waits for onTimeSet. Cancelling the time picker therefore
            // leaves the stored answer unchanged, even though the date fields were already
            // updated.
            if(this.question.isIncludeTime){
                showTimePickerDialog();
            }else{
                this.saveAndUpdateAnswer();
            }

            this.dialogCount++;
        }

    }

    /**
     * Order matters: the answer is rewritten before the save so the listener persists the new
     * value, and the display is then refreshed from the stored text.
     */
    private void saveAndUpdateAnswer(){
        this.addAnswerToQuestion();
        this.saveWorkOrder();
        this.updateDateText();
    }
    /**
     * Displays the first answer. The parse pattern follows the time flag, but answers are
     * always stored as "MM/dd/yyyy HH:mm". SimpleDateFormat.parse(String) ignores trailing text,
     * so the shorter patterns still read the leading fields.
     */
    private void updateDateText(){
        if(this.question.possibleAnswers.size() > 0){
            PossibleAnswer possibleAnswer = this.question.possibleAnswers.get(0);

            if(possibleAnswer!=null){
                if(!TextUtils.isEmpty(possibleAnswer.answer)){
                    SimpleDateFormat sdf = null;
                    if(this.question.isIncludeTime){
                        sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH);
                    }else if(this.question.isIncludeYear){
                        sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                    }else{
                        sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                    }
                    // If parsing fails, the stack trace is printed and the current date and time
                    // are shown instead.
                    Date formatDate = new Date();

                    try {
                        formatDate = sdf.parse(possibleAnswer.answer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Calendar cal = Calendar.getInstance();
                    cal.setTime (formatDate);

                    this.dayText.setText(Utils.twoDigitString(cal.get(Calendar.DAY_OF_MONTH)));
                    // Calendar months are zero-based, so one is added before display.
                    this.monthText.setText(Utils.twoDigitString((cal.get(Calendar.MONTH))+1));

                    if(this.question.isIncludeYear){
                        this.yearText.setText(String.format(Locale.ENGLISH, "%d", cal.get(Calendar.YEAR)));
                    }
                    if(this.question.isIncludeTime){
                        this.hoursText.setText(Utils.twoDigitString(cal.get(Calendar.HOUR_OF_DAY)));
                        this.minutesText.setText(Utils.twoDigitString(cal.get(Calendar.MINUTE)));
                    }
                }
            }
        }
    }

    /**
     * Keeps the first existing PossibleAnswer object, or creates one, and replaces its text with
     * the picked value. Afterwards possibleAnswers holds only that single entry.
     */
    private void addAnswerToQuestion(){
        PossibleAnswer answer = null;
        if(this.question.possibleAnswers!=null && this.question.possibleAnswers.size()>0){
            answer = this.question.possibleAnswers.get(0);
        }
        // possibleAnswers may be this same list, so read the existing answer before clearing
        this.answers.clear();

        Calendar calendar = Calendar.getInstance();
        // Starting from the epoch rather than now stops the current seconds and milliseconds from
        // carrying into the stored value.
        calendar.setTimeInMillis(0);
        if(this.question.isIncludeTime){
            calendar.set(mYear, mMonth, mDay, mHours, mMinutes);
        }else{
            calendar.set(mYear, mMonth, mDay);
        }

        Date updatedDate = calendar.getTime();

        // The stored text always uses the full date-time pattern, whichever flags are set. For
        // example, a picked month index of 2 is written as 03 in the MM field.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH);

        if(answer==null){
            answer = new PossibleAnswer();
        }

        answer.answer = sdf.format(updatedDate);
        // Marks the single stored answer as selected.
        answer.value = true;

        this.answers.add(answer);
        this.question.isAnswered = true;
        this.question.possibleAnswers = this.answers;

    }


    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // The hour arrives in 24-hour form, matching the HH field of the stored pattern.
        mHours = hour;
        mMinutes = minute;

        this.saveAndUpdateAnswer();
    }
}

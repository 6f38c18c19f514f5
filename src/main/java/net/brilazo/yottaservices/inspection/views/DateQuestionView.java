/*
 * Asks for a date, optionally with year and time, and keeps it as the text of a single possible
 * answer. Clicking the update button opens a date picker seeded with today; when the question
 * includes time, the date callback opens a time picker and the time callback saves, otherwise the
 * date callback saves directly. Saving writes the answer, calls saveInspection and clearSign, then
 * redraws the day, month, year and time fields by parsing that same text back, which is also how a
 * stored answer is shown when the view is built.
 */
package net.brilazo.yottaservices.inspection.views;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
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
import net.brilazo.yottaservices.inspection.model.PossibleAnswer;
import net.brilazo.yottaservices.model.Question;
import net.brilazo.yottaservices.utils.Utils;

/**
 * Date (optionally with year and time) question. The answer is the first possible answer, stored
 * as "MM/dd/yyyy HH:mm" as in the work-order date question.
 */
public class DateQuestionView extends BaseQuestionView implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private LinearLayout dateQuestionView;
    private LinearLayout dateContainer;
    private LinearLayout timeContainer;
    private TextView dayText, monthText, yearText, yearTextSeperator, hoursText, minutesText;
    private ImageView updateDate;

    /**
     * Picker values held between the date and the time dialog; mMonth is zero-based as Calendar
     * uses it, and mHours runs from 0 to 23.
     */
    int mYear, mMonth, mDay, mHours, mMinutes;

    /**
     * Ensures onDateSet is handled only once per opening of the picker.
     */
    int dialogCount = 0;

    /**
     * After the first save this list is also question.accountPossibleAnswers, so clearing it
     * empties the question's list too; addAnswerToQuestion therefore takes the existing answer out
     * before clearing.
     */
    private ArrayList<PossibleAnswer> answers = new ArrayList<>();

    public DateQuestionView(Context context) {
        super(context);
    }

    public DateQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DateQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    public void init(Context context, Question question) {
        this.question = question;
        this.mContext = context;
        dateQuestionView = (LinearLayout) inflate(mContext, R.layout.question_date, this);
        dateContainer = (LinearLayout) dateQuestionView.findViewById(R.id.dateContainer);
        dayText = (TextView) dateContainer.findViewById(R.id.day_text);
        monthText = (TextView) dateContainer.findViewById(R.id.month_text);
        yearText = (TextView) dateContainer.findViewById(R.id.year_text);
        yearTextSeperator = (TextView) dateContainer.findViewById(R.id.year_text_seperator);
        updateDate = (ImageView) dateContainer.findViewById(R.id.update_date);
        timeContainer = (LinearLayout) dateContainer.findViewById(R.id.datetimeContainer);
        hoursText = (TextView) timeContainer.findViewById(R.id.hours_text);
        minutesText = (TextView) timeContainer.findViewById(R.id.minutes_text);

        if (question.isIncludeYear) {
            yearTextSeperator.setVisibility(VISIBLE);
            yearText.setVisibility(VISIBLE);
        }
        if (question.isIncludeTime) {
            timeContainer.setVisibility(VISIBLE);
        }

        setQuestionString(dateQuestionView);
        // Shows a previously stored answer, if any, before the user touches the picker.
        updateDateText();

        // A read-only question keeps its update button disabled but still gets the media actions
        // below.
        if (isEditable) {
            updateDate.setOnClickListener(this);
        } else {
            updateDate.setEnabled(false);
        }
        setupMediaActions();
    }

    private void setupMediaActions() {
        image = (ImageButton) dateQuestionView.findViewById(R.id.inspection_picture_action);
        voice = (ImageButton) dateQuestionView.findViewById(R.id.inspection_voice_action);
        video = (ImageButton) dateQuestionView.findViewById(R.id.inspection_video_action);
        comments = (ImageButton) dateQuestionView.findViewById(R.id.inspection_comments_action);
        addContent = (ImageButton) dateQuestionView.findViewById(R.id.inspection_add_content);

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
    public void onClick(View v) {
        if (v.getId() == R.id.update_date) {
            showDatePickerDialog();
        }
        // Every click, the date button's included, is also passed to the inherited handler.
        super.onClick(v);
    }

    private void showDatePickerDialog() {
        // The picker always opens at the current date, not at the stored answer; these fields are
        // overwritten once a date is set.
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, this, mYear, mMonth, mDay);
        // Reset for each new dialog so its first onDateSet call is accepted.
        dialogCount = 0;
        datePickerDialog.show();
    }

    private void showTimePickerDialog() {
        Calendar c = Calendar.getInstance();
        mHours = c.get(Calendar.HOUR_OF_DAY);
        mMinutes = c.get(Calendar.MINUTE);
        // The last argument selects the 24-hour view, matching the HH pattern of the stored text.
        TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, this, mHours, mMinutes, true);
        timePickerDialog.show();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        if (dialogCount == 0) {
            mDay = day;
            mMonth = month;
            mYear = year;
            if (question.isIncludeTime) {
                showTimePickerDialog();
            } else {
                // Without time, no hour or minute is taken from a picker; addAnswerToQuestion then
                // sets only year, month and day.
                saveAndUpdateAnswer();
            }
            dialogCount++;
        }
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // Only reached when the time is confirmed; cancelling the time picker leaves the chosen
        // date unsaved.
        mHours = hour;
        mMinutes = minute;
        saveAndUpdateAnswer();
    }

    private void saveAndUpdateAnswer() {
        // The answer is written into the question before saveInspection and clearSign run, and
        // updateDateText then redraws from that new text.
        addAnswerToQuestion();
        saveInspection();
        clearSign();
        updateDateText();
    }

    private void updateDateText() {
        if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
            PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(0);
            if (possibleAnswer != null && !TextUtils.isEmpty(possibleAnswer.answer)) {
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH);
                Date formatDate = new Date();
                try {
                    formatDate = sdf.parse(possibleAnswer.answer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Calendar cal = Calendar.getInstance();
                cal.setTime(formatDate);
                dayText.setText(Utils.twoDigitString(cal.get(Calendar.DAY_OF_MONTH)));
                // Calendar months are zero-based: March parses to 2 and is shown as 03.
                monthText.setText(Utils.twoDigitString(cal.get(Calendar.MONTH) + 1));
                if (question.isIncludeYear) {
                    yearText.setText(String.format(Locale.ENGLISH, "%d", cal.get(Calendar.YEAR)));
                }
                if (question.isIncludeTime) {
                    hoursText.setText(Utils.twoDigitString(cal.get(Calendar.HOUR_OF_DAY)));
                    minutesText.setText(Utils.twoDigitString(cal.get(Calendar.MINUTE)));
                }
                // Set only when a non-empty answer exists; nothing here sets it back to false.
                question.isAnswered = true;
            }
        }
    }

    /**
     * Reuses the first existing answer object, which ends as the only entry.
     */
    private void addAnswerToQuestion() {
        PossibleAnswer answer = null;
        if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
            answer = question.accountPossibleAnswers.get(0);
        }
        answers.clear();
        Calendar calendar = Calendar.getInstance();
        // Starting from zero rather than the current time keeps the current seconds and
        // milliseconds out of the value; set() then overwrites year, month and day, plus hour and
        // minute when time is included.
        calendar.setTimeInMillis(0);
        if (question.isIncludeTime) {
            calendar.set(mYear, mMonth, mDay, mHours, mMinutes);
        } else {
            calendar.set(mYear, mMonth, mDay);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH);
        if (answer == null) {
            answer = new PossibleAnswer();
        }
        // For example mMonth 2, mDay 5, mHours 9 and mMinutes 7 format as 03/05/<year> 09:07, the
        // same pattern updateDateText parses.
        answer.answer = sdf.format(calendar.getTime());
        answer.value = true;
        answers.add(answer);
        question.isAnswered = true;
        // The question ends with exactly one answer, even when its earlier list held several.
        question.accountPossibleAnswers = answers;
    }

    @Override
    protected void setFailedBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Context.getDrawable(int) exists from Lollipop on, so older versions set the same
            // drawable by resource id.
            dateContainer.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            dateContainer.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        // Resource id 0 removes the background that setFailedBg set on the date container.
        dateContainer.setBackgroundResource(0);
    }
}

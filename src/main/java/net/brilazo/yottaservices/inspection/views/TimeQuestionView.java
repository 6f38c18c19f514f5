/*
 * Shows a time-of-day question as hour and minute labels with a button that opens a 24-hour time
 * picker. The chosen time flows from onTimeSet into addAnswerToQuestion, which writes an HH:mm
 * string into the shared Question. Then saveInspection and clearSign run, and updateTimeText
 * re-reads that string to refresh the labels. The view changes the Question's answer list and
 * isAnswered flag directly.
 */
package net.brilazo.yottaservices.inspection.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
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

public class TimeQuestionView extends BaseQuestionView implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {

    TextView hoursText;
    TextView minutesText;
    TextView question_heading;
    int mHours, mMinutes;
    private LinearLayout container;
    private LinearLayout timeContainer;
    private ImageView updateTime;
    /**
     * Reused on each pick and installed as the question's answer list, so after one pick both
     * share this list.
     */
    private ArrayList<PossibleAnswer> answers = new ArrayList<>();

    public TimeQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public TimeQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public TimeQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    /**
     * Sets isEditable before init, since init reads it to decide whether the time button gets a
     * listener.
     */
    public TimeQuestionView(Context context, Question ques, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, ques);
    }

    public void init(Context context, Question ques) {
        question = ques;
        mContext = context;
        // With a non-null root, View.inflate attaches the layout and returns that root, so
        // container is this view itself.
        container = (LinearLayout) inflate(mContext, R.layout.question_time, this);
        timeContainer = (LinearLayout) container.findViewById(R.id.timeContainer);
        hoursText = (TextView) timeContainer.findViewById(R.id.hours_text);
        minutesText = (TextView) timeContainer.findViewById(R.id.minutes_text);
        updateTime = (ImageView) timeContainer.findViewById(R.id.update_time);
        if (isEditable) {
            updateTime.setOnClickListener(this);
        } else {
            // Read-only questions get no listener and a disabled button, so the picker never
            // opens.
            updateTime.setEnabled(isEditable);
        }
        // The three framework constructors pass a null question, so for them only the layout is
        // built, with no heading, media buttons or saved time.
        if (question == null) {
            return;
        }
        setQuestionString(container);
        setupMediaActions();
        updateTimeText();
    }

    /**
     * Example: an answer of "07:05" gives hour 7 and minute 5 to Utils.twoDigitString. If parsing
     * fails, savedTime keeps the current moment and the clock time is shown. A null or empty
     * answer leaves the labels and isAnswered untouched.
     */
    private void updateTimeText() {
        if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
            PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(0);
            if (possibleAnswer != null && !TextUtils.isEmpty(possibleAnswer.answer)) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                Date savedTime = new Date();
                try {
                    savedTime = simpleDateFormat.parse(possibleAnswer.answer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(savedTime);
                hoursText.setText(Utils.twoDigitString(calendar.get(Calendar.HOUR_OF_DAY)));
                minutesText.setText(Utils.twoDigitString(calendar.get(Calendar.MINUTE)));

                question.isAnswered = true;
            }
        }
    }

    /**
     * A click on any media button reaches onClick here and is passed on to the base class. A
     * failed question gets the failed background before refreshMediaActions runs.
     */
    private void setupMediaActions() {
        image = (ImageButton) container.findViewById(R.id.inspection_picture_action);
        voice = (ImageButton) container.findViewById(R.id.inspection_voice_action);
        video = (ImageButton) container.findViewById(R.id.inspection_video_action);
        comments = (ImageButton) container.findViewById(R.id.inspection_comments_action);
        addContent = (ImageButton) container.findViewById(R.id.inspection_add_content);

        image.setOnClickListener(this);
        voice.setOnClickListener(TimeQuestionView.this);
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
        // Only the time button is handled here; all clicks still reach the base class.
        if (v.getId() == R.id.update_time) {
            showTimePickerDialog();
        }
        super.onClick(v);
    }


    /**
     * The picker opens at the current time, not at the saved answer.
     */
    private void showTimePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        mHours = calendar.get(Calendar.HOUR_OF_DAY);
        mMinutes = calendar.get(Calendar.MINUTE);

        TimePickerDialog tpd = new TimePickerDialog(mContext, this, mHours, mMinutes, true);
        tpd.show();
    }

    /**
     * updateTimeText runs last so the labels come from the stored string rather than from the
     * picker arguments.
     */
    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        this.mHours = hourOfDay;
        this.mMinutes = minute;
        addAnswerToQuestion();
        saveInspection();
        clearSign();
        updateTimeText();
    }

    /**
     * Reuses the first existing answer object, or makes one, and drops any others. The first entry
     * is read before answers.clear() because after one pick that list is the question's own.
     * Example: 9 and 30 become the two Utils.twoDigitString results joined by a colon.
     */
    private void addAnswerToQuestion() {
        PossibleAnswer ans;
        if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
            ans = question.accountPossibleAnswers.get(0);
        } else {
            ans = new PossibleAnswer();
        }
        answers.clear();
        ans.answer = String.format(Locale.ENGLISH, "%s:%s", Utils.twoDigitString(mHours), Utils.twoDigitString(mMinutes));
        answers.add(ans);
        ans.value = true;
        question.isAnswered = true;
        question.accountPossibleAnswers = answers;
    }

    /**
     * Marks only the time row; API 21 and above load the drawable through Context.getDrawable.
     */
    @Override
    protected void setFailedBg() {
        if (Build.VERSION.SDK_INT >= 21) {
            timeContainer.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            timeContainer.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    /**
     * Clears the time row background, with null on API 21 and above and resource 0 below.
     */
    @Override
    protected void resetQuestionBg() {
        if (Build.VERSION.SDK_INT >= 21) {
            timeContainer.setBackground(null);
        } else {
            timeContainer.setBackgroundResource(0);
        }
    }

}

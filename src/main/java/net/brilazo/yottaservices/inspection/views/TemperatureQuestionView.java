/*
 * Shows a temperature-list question whose entries are PossibleAnswer objects kept in
 * question.accountPossibleAnswers and displayed by a TemperatureListAdapter. In edit mode the add
 * button appends an entry built from the label and reading fields, and a long press opens a dialog
 * that updates or deletes one entry. Every add, edit or delete then sets isAnswered as needed,
 * calls saveInspection and then clearSign. The delete and edit paths change the entries in place
 * and only notify the adapter, so the adapter must be showing the same list object as the
 * question.
 */
package net.brilazo.yottaservices.inspection.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.adapter.TemperatureListAdapter;
import net.brilazo.yottaservices.inspection.model.PossibleAnswer;
import net.brilazo.yottaservices.model.Question;

/**
 * Temperature-list question. Each entry is a PossibleAnswer with the label in temperatureAnswer
 * and the reading plus a degree sign in answer, as in the work-order temperature question.
 */
public class TemperatureQuestionView extends BaseQuestionView implements AdapterView.OnItemLongClickListener {

    private LinearLayout temperatureView;
    private ListView temperatureList;
    private TemperatureListAdapter adapter;
    private ImageButton addTemperature;
    /**
     * key holds the label typed for a new entry and value holds its reading.
     */
    private EditText key, value;

    public TemperatureQuestionView(Context context) {
        super(context);
    }

    public TemperatureQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TemperatureQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TemperatureQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        // isEditable has to be set before init, which decides from it whether to wire the add
        // button and long press or hide the add row.
        this.isEditable = isEditable;
        init(context, question);
    }

    public void init(Context context, Question question) {
        this.question = question;
        this.mContext = context;
        temperatureView = (LinearLayout) inflate(mContext, R.layout.question_temperature, this);
        addTemperature = (ImageButton) temperatureView.findViewById(R.id.add_temperature);
        temperatureList = (ListView) temperatureView.findViewById(R.id.temperature_answer);
        key = (EditText) temperatureView.findViewById(R.id.temperature_key);
        value = (EditText) temperatureView.findViewById(R.id.temperature_value);

        if (question.accountPossibleAnswers == null) {
            // A missing list is replaced by an empty one, so the adapter, the add path and the
            // delete path always have a list to work on.
            question.accountPossibleAnswers = new ArrayList<>();
        }
        adapter = new TemperatureListAdapter(mContext, question.accountPossibleAnswers);
        temperatureList.setAdapter(adapter);
        if (adapter.getCount() > 0) {
            // Restored entries count as an answer; an empty list leaves isAnswered untouched here.
            question.isAnswered = true;
        }
        // Keeps the scrolling parent from taking the list's gestures.
        temperatureList.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false lets the list still handle the touch itself.
                return false;
            }
        });

        if (isEditable) {
            addTemperature.setOnClickListener(this);
            temperatureList.setOnItemLongClickListener(this);
        } else {
            // In read-only mode the add row is hidden and no long-press listener is set, so
            // entries cannot be changed.
            temperatureView.findViewById(R.id.add_new_temperature).setVisibility(GONE);
        }
        setQuestionString(temperatureView);
        setupMediaActions();
    }

    private void setupMediaActions() {
        image = (ImageButton) temperatureView.findViewById(R.id.inspection_picture_action);
        voice = (ImageButton) temperatureView.findViewById(R.id.inspection_voice_action);
        video = (ImageButton) temperatureView.findViewById(R.id.inspection_video_action);
        comments = (ImageButton) temperatureView.findViewById(R.id.inspection_comments_action);
        addContent = (ImageButton) temperatureView.findViewById(R.id.inspection_add_content);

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
        if (v.getId() == R.id.add_temperature) {
            addTemperature();
        }
        // The base class still gets every click, so the media buttons keep working alongside the
        // add button.
        super.onClick(v);
    }

    /**
     * Both the label and the reading are needed; otherwise nothing is added.
     */
    private void addTemperature() {
        // Only empty text is rejected; a label or reading made of spaces passes.
        if (TextUtils.isEmpty(key.getText().toString()) || TextUtils.isEmpty(value.getText().toString())) {
            return;
        }
        PossibleAnswer temperature = new PossibleAnswer();
        // A reading of "38" is stored as "38°".
        temperature.answer = getTemperatureValue(value.getText().toString());
        temperature.temperatureAnswer = key.getText().toString();
        // Every entry added here is flagged value true, with an empty description and zero
        // weightage.
        temperature.value = true;
        temperature.description = "";
        temperature.weightage = 0;
        adapter.addTemp(temperature);
        key.setText("");
        value.setText("");
        // The question takes back the list the adapter now holds, so both refer to the entries
        // including the new one.
        question.accountPossibleAnswers = adapter.getAllTemps();
        question.isAnswered = true;
        // Focus returns to the label field, ready for the next entry.
        key.requestFocus();
        saveInspection();
        clearSign();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        showTemperatureEditDialog(adapter.getItem(position));
        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
    }

    /**
     * Edits or deletes one entry.
     */
    private void showTemperatureEditDialog(final PossibleAnswer temperature) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.edit_temp_title);
        // The dialog layout is inflated without a parent; the builder then supplies its container.
        View promptView = inflate(mContext, R.layout.temperature_item_edit_dialog, null);
        final EditText editKey = (EditText) promptView.findViewById(R.id.temperature_key);
        final EditText editValue = (EditText) promptView.findViewById(R.id.temperature_value);
        editKey.setText(temperature.temperatureAnswer);
        editValue.setText(temperature.answer);
        builder.setView(promptView);
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // With either field empty, pressing update changes nothing and the dialog still
                // closes.
                if (!TextUtils.isEmpty(editKey.getText()) && !TextUtils.isEmpty(editValue.getText())) {
                    temperature.temperatureAnswer = editKey.getText().toString();
                    temperature.answer = getTemperatureValue(editValue.getText().toString());
                    adapter.notifyDataSetChanged();
                    saveInspection();
                    clearSign();
                }
            }
        });
        builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // List.remove(Object) drops the first entry equal to the one pressed.
                question.accountPossibleAnswers.remove(temperature);
                if (question.accountPossibleAnswers.size() == 0) {
                    // Removing the last entry turns the question back to unanswered.
                    question.isAnswered = false;
                }
                adapter.notifyDataSetChanged();
                saveInspection();
                clearSign();
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Adds a degree sign only when one is missing.
     */
    private String getTemperatureValue(String temp) {
        String temperatureText = temp;
        // "38°" is returned unchanged, while "38" gets the degree sign appended and becomes "38°".
        if (!temperatureText.contains("°")) {
            temperatureText += (char) 0x00B0;
        }
        return temperatureText;
    }

    @Override
    protected void setFailedBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            temperatureList.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            temperatureList.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        // Resource id 0 removes the background completely.
        temperatureList.setBackgroundResource(0);
    }
}

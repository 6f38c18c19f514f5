/*
 * Lets the user keep a list of labeled temperature readings as the answer to a template question.
 * Each reading is a PossibleAnswer with the label in temperatureAnswer and the value plus a degree
 * sign in answer, shown through WOTemperatureListAdapter. Entries are added from the key and value
 * inputs, either by the add button or by the keyboard's Enter or Done. For editable questions, a
 * long press on a row opens a dialog to edit or delete that reading. Each change updates the
 * question and calls saveWorkOrder.
 */
package net.brilazo.yottaservices.templatewo.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.templatewo.adapters.WOTemperatureListAdapter;
import net.brilazo.yottaservices.templatewo.model.PossibleAnswer;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestion;

public class WOTemperatureQuestionView extends WoBaseQuestionView implements View.OnClickListener, AdapterView.OnItemLongClickListener {

    private ListView temperatureList;
    private WOTemperatureListAdapter adapter;
    private ImageButton addTemperature;
    private EditText key, value;
    private LinearLayout temperatureView;

    public WOTemperatureQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WOTemperatureQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WOTemperatureQuestionView(Context context) {
        super(context);
        init();
    }

    public WOTemperatureQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        init();
    }

    /**
     * Reads mContext and question without assigning them, so both must already be set, and
     * question non-null, when a constructor calls this.
     */
    public void init() {
        temperatureView = (LinearLayout) inflate(mContext, R.layout.wo_question_temperature, this);
        addTemperature = (ImageButton) temperatureView.findViewById(R.id.wo_add_temperature);

        temperatureList = (ListView) temperatureView.findViewById(R.id.wo_temperature_answer);

        // The adapter is built over the question's current possibleAnswers.
        adapter = new WOTemperatureListAdapter(mContext, question.possibleAnswers);
        temperatureList.setAdapter(adapter);

        // Installs the touch handler only if rows already exist; addTemperature runs this again,
        // so the first added entry installs it.
        setupScrollAction();

        // Read-only questions hide the add row and get no listeners, so the edit dialog cannot be
        // opened for them.
        if (!question.isEditable){
            View addNewTemperature = temperatureView.findViewById(R.id.wo_add_new_temperature);
            addNewTemperature.setVisibility(GONE);
        }else {
            addTemperature.setOnClickListener(this);
            temperatureList.setOnItemLongClickListener(this);
        }

        key = (EditText) temperatureView.findViewById(R.id.temperature_key);
        value = (EditText) temperatureView.findViewById(R.id.temperature_value);
        value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on Enter or on IME Done. If one key press arrives more than once, the
                // inputs have already been cleared by the first add, so the empty check stops the
                // repeat. Returning false leaves the event unconsumed.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)){
                    addTemperature();
                }
                return false;
            }
        });
        setQuestionString(temperatureView);
    }

    private void setupScrollAction() {
        if(adapter.getCount() > 0){
            // From then on, each touch on the list asks the parent not to intercept; returning
            // false lets the list still handle the touch.
            temperatureList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }
    }

    /**
     * Sets the list's height to the sum of its measured rows plus the dividers between them, e.g.
     * three 40px rows with a 2px divider give 120 + 2 * 2 = 124.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // Adapter not set yet;
            return;
        }

        int totalHeight = 0;
        View listItem = null;
        // Carries the list's current width but in UNSPECIFIED mode, so rows are not held to that
        // width when measured.
        int listWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);

        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passes the previous row as the convertView, so the adapter may hand back one reused
            // view for every measurement.
            listItem = listAdapter.getView(i, listItem, listView);
            if (i == 0)
                listItem.setLayoutParams(new ViewGroup.LayoutParams(listWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            listItem.measure(listWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // A list of n rows has n - 1 dividers.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Adds a temperature entry from the key and value inputs.
     */
    private void addTemperature() {
        // Both the label and the value are required; if either is empty, nothing is added and both
        // inputs keep their text.
        if (TextUtils.isEmpty(key.getText().toString()))
            return;

        if (TextUtils.isEmpty(value.getText().toString()))
            return;

        PossibleAnswer temperature = new PossibleAnswer();
        // Appends a degree sign to the typed value, e.g. "21" becomes "21°".
        String temperature_text = value.getText().toString() + (char) 0x00B0;
        temperature.answer = temperature_text;
        temperature.temperatureAnswer = key.getText().toString();
        temperature.value = true;
        temperature.description = "";
        temperature.weightage = 0;
        adapter.addTemp(temperature);
        key.setText("");
        value.setText("");

        // Marks the question answered but leaves isAnswerValid as it is.
        question.possibleAnswers = adapter.getAllTemps();
        question.isAnswered = true;
        // Puts focus back on the label input, ready for the next entry.
        key.requestFocus();
        saveWorkOrder();

        setupScrollAction();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wo_add_temperature){
            addTemperature();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        PossibleAnswer answer = adapter.getItem(position);
        showQuestionItemEditDialog(answer, position);
        return false;
    }

    private void showQuestionItemEditDialog(PossibleAnswer temperature, int pos) {
        // Dialog to edit or delete a temperature entry
        AlertDialog.Builder playersDialog = new AlertDialog.Builder(mContext);
        playersDialog.setTitle(R.string.edit_temp_title);
        View promptView = this.inflate(mContext, R.layout.temperature_item_edit_dialog, null);
        final EditText key = (EditText) promptView.findViewById(R.id.temperature_key);
        final EditText value = (EditText) promptView.findViewById(R.id.temperature_value);
        // Non-editable questions get disabled fields and no cancel or update button, but the
        // delete button is added in either case.
        key.setEnabled(question.isEditable);
        value.setEnabled(question.isEditable);
        key.setText(temperature.temperatureAnswer);
        value.setText(temperature.answer);
        playersDialog.setView(promptView);
        if (question.isEditable){
            playersDialog.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            playersDialog.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // If either field is empty, the dialog reopens filled with the stored values,
                    // so the text just typed is lost.
                    if (TextUtils.isEmpty(key.getText()) || TextUtils.isEmpty(value.getText())){
                        showQuestionItemEditDialog(temperature, pos);
                    }else {
                        temperature.temperatureAnswer = key.getText().toString();
                        // getTemperatureValue adds a degree sign only when one is missing, so
                        // "21°" stays "21°" and "21" becomes "21°".
                        temperature.answer = getTemperatureValue(value.getText().toString());
                        adapter.notifyDataSetChanged();
                        saveWorkOrder();
                    }
                }
            });
        }

        playersDialog.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Removes the entry by object; once the last one is gone, the question counts as
                // unanswered again.
                question.possibleAnswers.remove(temperature);
                if (question.possibleAnswers.size() == 0)
                    question.isAnswered = false;
                adapter.notifyDataSetChanged();
                saveWorkOrder();
                // These key and value are the dialog's own fields, which shadow the view's inputs,
                // so the main inputs are left untouched.
                key.setText("");
                value.setText("");
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = playersDialog.create();
        alertDialog.show();
    }

    private String getTemperatureValue(String temp) {
        // Append degree symbol
        String temperature_text = temp;
        if (!temperature_text.contains("°"))
            temperature_text +=  (char) 0x00B0;

        return temperature_text;
    }

}

/*
 * Common base for work-order template question views. It holds the question being shown, renders
 * the question's description with a required marker and optional help text, and forwards saves to
 * a listener. Subclasses inflate their own layout, pass it to setQuestionString and call
 * saveWorkOrder when the user changes an answer. A SaveWorkOrderListener must therefore be set
 * before any answer can change.
 */
package net.brilazo.yottaservices.templatewo.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.templatewo.listeners.SaveWorkOrderListener;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestion;

public abstract class WoBaseQuestionView extends LinearLayout {
    protected TemplateQuestion question;
    protected Context mContext;
    private SaveWorkOrderListener saveWorkOrderListener;

    protected boolean isEditable = true;

    protected TextView questionTxt;
    /**
     * Shows the help text in an indefinite snackbar when the question label is tapped. The same
     * listener is passed as the snackbar's close action; there the id check skips the label
     * branch, and the snackbar dismisses itself after the action click.
     */
    private View.OnClickListener helpTextListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.wo_question:
                    Snackbar.make(
                            v,
                            question.helpText,
                            Snackbar.LENGTH_INDEFINITE
                    ).setAction(R.string.close, helpTextListener).show();
                    break;
            }
        }
    };

    public WoBaseQuestionView(Context context) {
        super(context);
    }

    public WoBaseQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WoBaseQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WoBaseQuestionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Only this constructor sets question and mContext, which setQuestionString and the subclass
     * init methods read.
     */
    public WoBaseQuestionView(Context context, TemplateQuestion question){
        super(context);
        this.question = question;
        this.mContext = context;
    }

    public TemplateQuestion getQuestion(){
        return question;
    }

    public void setSaveWorkOrderListener(SaveWorkOrderListener saveWorkOrderListener) {
        this.saveWorkOrderListener = saveWorkOrderListener;
    }

    /**
     * Requires setSaveWorkOrderListener to have been called first, because the listener is
     * dereferenced without a check.
     */
    public void saveWorkOrder(){
        this.saveWorkOrderListener.saveWorkOrder();
    }

    /**
     * Hook that subclasses may override; the base version ignores the message.
     */
    public void shortMessage(String message){
        // Does nothing by default
    }


    /**
     * Does nothing when the layout has no wo_question view. The required icon is looked up only
     * for required questions; otherwise it keeps whatever visibility the layout gives it.
     */
    protected void setQuestionString(LinearLayout containerLyt){
        questionTxt = containerLyt.findViewById(R.id.wo_question);


        if(null != questionTxt){
            questionTxt.setText(question.description);
            questionTxt.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            if(question.isRequired){
                ImageView requiredIcn = containerLyt.findViewById(R.id.question_isrequired_icon);
                requiredIcn.setVisibility(View.VISIBLE);
            }
            setQuestionHelpText(questionTxt);
        }
    }

    /**
     * Questions with null or empty help text get neither the click listener nor the leading help
     * icon.
     */
    protected void setQuestionHelpText(TextView txtView){
        if(!TextUtils.isEmpty(question.helpText)){
            txtView.setOnClickListener(helpTextListener);
            txtView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icn_question_help, 0, 0, 0);
        }
    }
}

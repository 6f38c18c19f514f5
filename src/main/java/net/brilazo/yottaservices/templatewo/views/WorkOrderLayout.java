/*
 * Builds the question screen for one work order. setWorkOrder walks its categories, adds a header
 * for each non-empty one, decides each question's isEditable from the order's state and the user's
 * rights, and adds the matching question view. Question views call saveWorkOrder after an answer
 * changes. Because they edit the order's own question objects, saving writes the whole order
 * through WOController and then notifies the optional edit listener. Until setWorkOrder runs,
 * saving does nothing and the lifecycle methods have no views to forward to.
 */
package net.brilazo.yottaservices.templatewo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.enums.QuestionTypes;
import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.pwo.model.ProjectRights;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.listeners.SaveWorkOrderListener;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestion;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestionCategory;
import net.brilazo.yottaservices.templatewo.model.TemplateWorkOrderRights;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

/**
 * Vertical list of a work order's questions, grouped under category headers. Each question view is
 * tagged with its accountTemplateQuestionId and reports answer changes back here; the work order
 * is then saved on the device while it is kept there (new, in progress or returned).
 */
public class WorkOrderLayout extends LinearLayout implements SaveWorkOrderListener {

    private Context mContext;
    private WorkOrder workOrder;
    private UserProfile profile;
    private int serviceInUse;
    private WOController controller;
    private EditWorkOrderListener editWorkOrderListener;
    /**
     * Holds only the views added by the last setWorkOrder call; used to forward lifecycle events.
     */
    private ArrayList<WoBaseQuestionView> questionViews = new ArrayList<>();

    public WorkOrderLayout(Context context) {
        super(context);
        init(context);
    }

    public WorkOrderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WorkOrderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        setOrientation(VERTICAL);
        // In the layout editor preview, no controller or service lookup runs.
        if (!isInEditMode()) {
            controller = new WOController(context);
            serviceInUse = Utils.getServiceInUse(context);
        }
    }

    public void setOnEditListener(EditWorkOrderListener editWorkOrderListener) {
        this.editWorkOrderListener = editWorkOrderListener;
    }

    /**
     * Rebuilds every view from the work order's categories. Categories without questions get no
     * header, and question types without a view are left out.
     */
    public void setWorkOrder(WorkOrder workOrder) {
        this.workOrder = workOrder;
        // The profile is read again on each call, so rights reflect the current user; it may be
        // null, which isQuestionEditable handles.
        profile = ((YottaApplication) mContext.getApplicationContext()).getProfile();
        // Old views and the lifecycle list are cleared together, so no view of a previous order
        // keeps receiving callbacks.
        removeAllViews();
        questionViews.clear();
        if (workOrder.questionCategories == null) {
            return;
        }
        for (TemplateQuestionCategory category : workOrder.questionCategories) {
            // A category with null or no questions gets no header and no views.
            if (category.questions == null || category.questions.size() == 0) {
                continue;
            }
            addView(new WoQuestionCategoryView(mContext, category));
            for (TemplateQuestion question : category.questions) {
                // isEditable is set before the view is built because views read it in their
                // constructor, as WoTableView does.
                question.isEditable = isQuestionEditable(question);
                WoBaseQuestionView questionView = getQuestionView(question);
                if (questionView != null) {
                    // Tagging with the question id lets a question's view be found with
                    // findViewWithTag.
                    questionView.setTag(question.accountTemplateQuestionId);
                    questionView.setSaveWorkOrderListener(this);
                    questionViews.add(questionView);
                    addView(questionView);
                }
            }
        }
    }

    private WoBaseQuestionView getQuestionView(TemplateQuestion question) {
        // TEXT and MULTI_LINE_TEXT share a view, as do DATE and TIME. Only the signature view
        // receives the profile. Any other type returns null and is skipped by the caller.
        int type = question.questionTypeId;
        if (type == QuestionTypes.TEXT.getQuestionTypeId() || type == QuestionTypes.MULTI_LINE_TEXT.getQuestionTypeId()) {
            return new WoParagraphQuestionView(mContext, question);
        } else if (type == QuestionTypes.MULTIPLE_CHOICE.getQuestionTypeId()) {
            return new WoRadioBoxQuestionView(mContext, question);
        } else if (type == QuestionTypes.CHECK_BOXES.getQuestionTypeId()) {
            return new WoCheckBoxQuestionView(mContext, question);
        } else if (type == QuestionTypes.SPINNER.getQuestionTypeId()) {
            return new WoSpinnerQuestion(mContext, question);
        } else if (type == QuestionTypes.SCALE.getQuestionTypeId()) {
            return new WoScaleQuestionView(mContext, question);
        } else if (type == QuestionTypes.RATING.getQuestionTypeId()) {
            return new WoRatingQuestionView(mContext, question);
        } else if (type == QuestionTypes.DATE.getQuestionTypeId() || type == QuestionTypes.TIME.getQuestionTypeId()) {
            return new WoDateQuestionView(mContext, question);
        } else if (type == QuestionTypes.TEMPERATURE_GRID.getQuestionTypeId()) {
            return new WOTemperatureQuestionView(mContext, question);
        } else if (type == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
            return new WoSignatureQuestionView(mContext, question, profile);
        } else if (type == QuestionTypes.IMAGE.getQuestionTypeId()) {
            return new WoImageQuestionView(mContext, question);
        } else if (type == QuestionTypes.MULTI_TEXT.getQuestionTypeId()) {
            return new WoMultiTextView(mContext, question);
        } else if (type == QuestionTypes.GEO_LOCATION.getQuestionTypeId()) {
            return new LocationQuestionView_updated(mContext, question);
        } else if (type == QuestionTypes.TABLE_VIEW.getQuestionTypeId()) {
            return new WoTableView(mContext, question);
        } else if (type == QuestionTypes.STATIC.getQuestionTypeId()) {
            return new WoMBookView(mContext, question);
        }
        return null;
    }

    /**
     * The same stages as the mandatory check on the work order screen: the submitter fills a
     * draft or a returned order of their own, the approver an open or pending one, the assigned
     * technician an order in progress on the device, and the closer a completed one. Without
     * permissions the question follows the order's own state.
     */
    private boolean isQuestionEditable(TemplateQuestion question) {
        // Fallback when permissions or profile are missing: NEW, INPROGRESS and RETURNED orders
        // stay editable, and all others are read-only.
        boolean isLocalState = workOrder.state == WorkOrderState.NEW || workOrder.state == WorkOrderState.INPROGRESS
                || workOrder.state == WorkOrderState.RETURNED;
        if (question.questionPermissions == null || profile == null) {
            return isLocalState;
        }
        // The stages are checked in this order and the first match decides. For example, an
        // INPROGRESS order whose statusId equals OPEN's index is judged by approveEdit and
        // APPROVE, not by the technician rule.
        if (workOrder.state == WorkOrderState.NEW || workOrder.state == WorkOrderState.RETURNED) {
            return question.questionPermissions.submitEdit && hasRight(Right.SUBMIT);
        }
        // This stage and the closing one compare statusId with an index, while the other stages
        // compare state.
        if (workOrder.statusId == WorkOrderState.OPEN.getIndex() || workOrder.statusId == WorkOrderState.PENDING.getIndex()) {
            return question.questionPermissions.approveEdit && hasRight(Right.APPROVE);
        }
        if (workOrder.state == WorkOrderState.INPROGRESS) {
            return question.questionPermissions.myWorkOrdersEdit && hasRight(Right.ASSIGNED);
        }
        if (workOrder.statusId == WorkOrderState.COMPLETED.getIndex() || workOrder.statusId == WorkOrderState.REVIEWAL.getIndex()) {
            // Besides the closingEdit permission, closing edits need either the APPROVE or the
            // REVIEW right.
            return question.questionPermissions.closingEdit && (hasRight(Right.APPROVE) || hasRight(Right.REVIEW));
        }
        // With permissions present, any other stage is read-only.
        return false;
    }

    private enum Right { SUBMIT, APPROVE, ASSIGNED, REVIEW }

    /**
     * Rights of the service in use: project rights for project tasks, else template work order
     * rights.
     */
    private boolean hasRight(Right right) {
        // Project tasks read pwoRights and all other services read templateWORights. A right
        // counts only when its flag equals 1, and missing rights deny every check. profile is
        // non-null here because the caller checks it.
        if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
            ProjectRights rights = profile.pwoRights;
            if (rights == null) return false;
            switch (right) {
                case SUBMIT: return rights.submit == 1;
                case APPROVE: return rights.approve == 1;
                case ASSIGNED: return rights.assigned == 1;
                // REVIEW is the only remaining constant, so default covers it.
                default: return rights.review == 1;
            }
        }
        TemplateWorkOrderRights rights = profile.templateWORights;
        if (rights == null) return false;
        switch (right) {
            case SUBMIT: return rights.submit == 1;
            case APPROVE: return rights.approve == 1;
            case ASSIGNED: return rights.assigned == 1;
            default: return rights.review == 1;
        }
    }

    /**
     * Answers live in the work order's own question objects, so the order in memory is always up
     * to date; it is written to the store only while the device keeps it.
     */
    @Override
    public void saveWorkOrder() {
        // Before setWorkOrder there is no order, and neither the store nor the listener is
        // touched.
        if (workOrder == null) {
            return;
        }
        // These are the same three states as the fallback in isQuestionEditable; orders in other
        // states change in memory only.
        if (workOrder.state == WorkOrderState.NEW || workOrder.state == WorkOrderState.INPROGRESS
                || workOrder.state == WorkOrderState.RETURNED) {
            controller.saveWorkOrder(workOrder);
        }
        // The listener hears of every edit, whether or not the order was written.
        if (editWorkOrderListener != null) {
            editWorkOrderListener.onEditWorkOrderListener();
        }
    }

    /**
     * Forwards the host's lifecycle to multi-location question views, which hold a map.
     */
    public void onResume() {
        // Views of other types ignore lifecycle calls.
        for (WoBaseQuestionView questionView : questionViews) {
            if (questionView instanceof MultiLocationQuestionView) {
                ((MultiLocationQuestionView) questionView).onResume();
            }
        }
    }

    /**
     * Forwards destruction so that map-holding views can release their map.
     */
    public void onDestroy() {
        for (WoBaseQuestionView questionView : questionViews) {
            if (questionView instanceof MultiLocationQuestionView) {
                ((MultiLocationQuestionView) questionView).onDestroy();
            }
        }
    }

    /**
     * Passes low-memory events to the same map-holding views.
     */
    public void onLowMemory() {
        for (WoBaseQuestionView questionView : questionViews) {
            if (questionView instanceof MultiLocationQuestionView) {
                ((MultiLocationQuestionView) questionView).onLowMemory();
            }
        }
    }

    /**
     * Host callback, run after each saveWorkOrder call that had an order, whether it was stored or
     * not.
     */
    public interface EditWorkOrderListener {
        void onEditWorkOrderListener();
    }
}

/*
 * Shows and drives one template work order. It loads the order from the store by the WORK_ORDER_ID
 * extra or takes the app's current one, fetches full details through WoStateTransferController
 * when question categories are missing, and fills the metadata, time slots, media buttons and
 * question layout. The options menu is rebuilt from server status, local state and the user's
 * rights for the service in use. Menu actions set submissionSelection, then checkForSubmission and
 * submitWorkOrder validate answers before dialogs, fragments or the state controller act. A timer
 * service is driven by start calls and by local STOP_TIMER and UPDATE_TIME broadcasts.
 */
package net.brilazo.yottaservices.templatewo.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.activities.BaseActivity;
import net.brilazo.yottaservices.activities.SendEmailActivity;
import net.brilazo.yottaservices.enums.MediaState;
import net.brilazo.yottaservices.enums.QuestionTypes;
import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.events.UpdateWorkOrderEvent;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.pwo.model.ProjectRights;
import net.brilazo.yottaservices.templatewo.adapters.WorkOrderTimeSlotsAdapter;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.controller.WoStateTransferController;
import net.brilazo.yottaservices.templatewo.fragments.WorkOrderAssignFragment;
import net.brilazo.yottaservices.templatewo.fragments.WorkOrderNotesFragment;
import net.brilazo.yottaservices.templatewo.fragments.WorkOrderSummaryFragment;
import net.brilazo.yottaservices.templatewo.fragments.WorkOrdersTechniciansFragment;
import net.brilazo.yottaservices.templatewo.model.Audio;
import net.brilazo.yottaservices.templatewo.model.Image;
import net.brilazo.yottaservices.templatewo.model.MultiTextBox;
import net.brilazo.yottaservices.templatewo.model.PossibleAnswer;
import net.brilazo.yottaservices.templatewo.model.Technician;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestion;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestionCategory;
import net.brilazo.yottaservices.templatewo.model.TemplateWorkOrderRights;
import net.brilazo.yottaservices.templatewo.model.Video;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.model.WorkOrderAttachments;
import net.brilazo.yottaservices.templatewo.model.WorkOrderMedia;
import net.brilazo.yottaservices.templatewo.services.SubmitTemplateWOService;
import net.brilazo.yottaservices.templatewo.services.WorkOrderTimeClockService;
import net.brilazo.yottaservices.templatewo.views.WorkOrderLayout;
import net.brilazo.yottaservices.utils.NetworkConnection;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

import org.greenrobot.eventbus.EventBus;

/**
 * Besides running the screen, it takes callbacks from three places: the question layout's edit
 * listener, the assign fragment, which reports chosen technicians through
 * onWorkOrderMultiAssigned, and the notes fragment, which reports a selection code and notes
 * through onActivityChanged.
 */
public class TemplateWorkOrderActivity extends BaseActivity implements WorkOrderLayout.EditWorkOrderListener
        , WorkOrderAssignFragment.WOActivityAssignListener, WorkOrderNotesFragment.WOActivityChangeListener
{
    private static final String TAG = "TemplateWorkOrderActivity";

    /**
     * Media buttons found in initMediaActions. They are null until initUI runs, which is why
     * onResume refreshes their icons only once question categories are loaded.
     */
    FloatingActionButton addPicture;
    FloatingActionButton addVideo;
    FloatingActionButton addVoice;
    /**
     * Local store for work orders. getWorkOrderForWorkOrderId takes the template id string, while
     * deleteInprogressWorkOrder uses getWorkOrder with the id field.
     */
    private WOController controller;
    /**
     * Time-slot list, assigned in initTimeSlotControlUi. initUI calls that before updateData, so
     * setTimeSlotData can use it.
     */
    private ListView woTimeSlotList;
    private WorkOrderLayout workOrderLayout;
    /**
     * The work order shown. Nearly every method dereferences it, so onCreate finishes the screen
     * when none is found. Most changes to it are mirrored to the app's current work order through
     * getApp().setCurrentWO, which other screens and onNewIntent read.
     */
    private WorkOrder templateWO;
    private NestedScrollView workOrderView;
    /**
     * Value of the WORK_ORDER_ID extra. When it is empty or absent, initWorkOrder uses the app's
     * current work order instead of a store lookup.
     */
    private String workOrderIdInProgress;
    private UserProfile profile;
    /**
     * Sends server state transitions. Each caller first hands it templateWO with
     * setTemplateWorkOrder and then calls the transition.
     */
    private WoStateTransferController stateController;
    /**
     * Submission code chosen by the last menu action or by the forced-stop broadcast. 0 means
     * nothing is chosen: checkForSubmission then submits nothing, and the video alert falls back
     * to the in-progress summary.
     */
    private int submissionSelection = 0;
    /**
     * Service index from Utils, compared with YottaServicesAvailable to pick which rights object
     * and which message wording apply. A value matching neither makes every rights check false and
     * skips the service-specific snackbars.
     */
    private int serviceInUse;


    /**
     * Start launches the timer service at once. Stop first asks for a comment, and the dialog's OK
     * button sends the stop broadcast.
     */
    private View.OnClickListener timeSlotClickListeners = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.work_order_start_timer:
                    startWorkOrderTimerService();
                    break;
                case R.id.work_order_stop_timer:
                    showTimeSlotCommentsAlert();
                    break;
            }
        }
    };

    /**
     * Opens the media screen in the mode of the tapped button. An unmatched id sends no mode
     * extra, while INSPECTION_MEDIA_FLOW is added in every case.
     */
    private View.OnClickListener fabMediaOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(TemplateWorkOrderActivity.this, WoMediaActivity.class);

            // media mode: 0 picture, 1 video, 2 voice
            switch (v.getId()) {
                case R.id.work_order_add_picture:
                    intent.putExtra("WORK_ORDER_MEDIA_MODE", 0);
                    break;

                case R.id.work_order_add_video:
                    intent.putExtra("WORK_ORDER_MEDIA_MODE", 1);
                    break;

                case R.id.work_order_add_voice:
                    intent.putExtra("WORK_ORDER_MEDIA_MODE", 2);
                    break;
            }

            intent.putExtra("INSPECTION_MEDIA_FLOW", 1001);
            startActivity(intent);
        }
    };

    /**
     * Registered in onStart and removed in onStop, so time-slot updates are handled only while the
     * screen is visible. Broadcasts sent while it is stopped are not replayed here.
     */
    private BroadcastReceiver updateTimeSlotsReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equalsIgnoreCase("UPDATE_TIME")) {
                // update time slot data.
                templateWO.timeSlots = controller.getWorkOrderForWorkOrderId(templateWO.templateWorkOrderId).timeSlots;
                setTimeSlotData();

                // The flag reads false unless the broadcast carries it, so ordinary timer updates
                // only refresh the list.
                boolean isForceStopped = intent.getBooleanExtra("WORK_ORDER_FORCE_STOPPED", false);

                if(isForceStopped) {
                    // proceed for submission through the same checks as the menu action.
                    submissionSelection = 10002;
                    checkForSubmission();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setupActionBar();

        // The controllers and the profile must exist before initWorkOrder and initUI, which read
        // the store and check the user's rights through profile.
        controller = new WOController(this);
        stateController = new WoStateTransferController(this);
        profile = getApp().getProfile();

        workOrderIdInProgress = getIntent().getStringExtra("WORK_ORDER_ID");
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Read before initUI, because the rights checks in initTimeSlotControlUi and in the menu
        // depend on it.
        serviceInUse = Utils.getServiceInUse(this);

        workOrderView = findViewById(R.id.template_workorder_holder);

        initWorkOrder();

        if (templateWO != null) {

            // isWoInSubmission is set and saved by proceedForWOSubmission. An order whose
            // submission has started therefore cannot be reopened here until that flag is cleared.
            if(templateWO.isWoInSubmission) {
                longToast(getString(R.string.wo_submission_inp));
                finish();
                return;
            }

            // Null categories mean the details were never loaded. The UI is then left unbuilt
            // here; updateTemplateWorkOrder, the public method that takes a fetched work order,
            // maps attachments and runs initUI instead.
            if(templateWO.questionCategories != null) {
                updateAttachments();
                initUI();
            } else {
                getWorkOrderDetails();
            }

            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(templateWO.workOrderSummary);
            }

            // The colour comes from the server statusId, not from the local state.
            setupStateColor(appBarLayout, collapsingToolbarLayout);
        } else {
            // Without a work order nothing on this screen can be shown, so the screen closes.
            finish();
        }
    }

    /**
     * Asks the state controller for the full record of this order by its template id.
     */
    private void getWorkOrderDetails() {
        stateController.getWorkOrderDetails(templateWO.templateWorkOrderId);
    }


    /**
     * Takes a fetched work order, lets checkAndSaveWorkOrder promote and store it, prefers the
     * stored copy, then rebuilds the screen. Example: an order whose local state is COMPLETED is
     * not editable, so it becomes VIEW with empty media. updateAttachments then finds six empty
     * media lists and maps the server attachments into them.
     */
    public void updateTemplateWorkOrder(WorkOrder workOrder) {

        WorkOrder updateWorkOrder = checkAndSaveWorkOrder(workOrder);

        // Rereads the store. If checkAndSaveWorkOrder just saved the order, or one was already
        // stored, that stored copy is used; otherwise the fetched object is kept.
        WorkOrder wo = controller.getWorkOrderForWorkOrderId(updateWorkOrder.templateWorkOrderId);

        if(wo != null) {
            updateWorkOrder = wo;
        }

        // Only NEW, INPROGRESS and RETURNED local states stay editable.
        boolean isEditable = false;
        if(updateWorkOrder.state == WorkOrderState.NEW || updateWorkOrder.state == WorkOrderState.INPROGRESS
                || updateWorkOrder.state == WorkOrderState.RETURNED)
            isEditable = true;

        if(!isEditable) {
            updateWorkOrder.state = WorkOrderState.VIEW;
            // Fresh media drops any local media, so updateAttachments maps the server attachments
            // in.
            updateWorkOrder.media = new WorkOrderMedia();
        }

        templateWO = updateWorkOrder;
        // Other screens and onNewIntent read the app's current work order, so it is replaced
        // together with templateWO.
        getApp().setCurrentWO(templateWO);
        updateAttachments();
        initUI();
        manageMediaActions();

        // The layout was created by initUI just above. Resume is forwarded here as well as from
        // onResume, so a layout built after the screen resumed still receives it.
        if(workOrderLayout != null) {
            workOrderLayout.onResume();
        }
    }

    /**
     * Applies to orders not yet in the store; a stored copy always wins and the fetched one is
     * discarded. A fetched order is saved only when one of three rules promotes its local state.
     * Each rule needs the matching server statusId, a different current state and the user's
     * right.
     */
    private WorkOrder checkAndSaveWorkOrder(WorkOrder workOrder) {

        WorkOrder wo = controller.getWorkOrderForWorkOrderId(workOrder.templateWorkOrderId);

        // Example: an order with server status INPROGRESS, assigned to this technician and with
        // local state APPROVED gets state INPROGRESS and isUpdatedToProgress true.
        // showSubmitInprogressWoAlert later requires that flag before it offers the submission
        // summary.
        if(wo == null) {
            // criteria for assigned User

            if (workOrder.statusId == WorkOrderState.APPROVED.getIndex()
                    && isWorkOrderAssignedToUser(workOrder, profile.userId) && workOrder.state != WorkOrderState.APPROVED
                    && isUserTechnician()) {

                // Approved and in-progress orders need the user among the assigned technicians;
                // returned ones instead need the user to be the submitter.
                workOrder.state = WorkOrderState.APPROVED;
                controller.saveWorkOrder(workOrder);
            } else if (workOrder.statusId == WorkOrderState.INPROGRESS.getIndex()
                    && isWorkOrderAssignedToUser(workOrder, profile.userId) && workOrder.state != WorkOrderState.INPROGRESS
                    && isUserTechnician()) {

                workOrder.state = WorkOrderState.INPROGRESS;
                workOrder.isUpdatedToProgress = true;
                controller.saveWorkOrder(workOrder);
            } else if (workOrder.statusId == WorkOrderState.RETURNED.getIndex()
                    && workOrder.submittedBy == profile.userId && workOrder.state != WorkOrderState.RETURNED
                    && isUserSubmitter()) {

                workOrder.state = WorkOrderState.RETURNED;
                // isLocal true is what updateMenu checks before it shows resubmit, delete and
                // cancel for a RETURNED order.
                workOrder.isLocal = true;
                controller.saveWorkOrder(workOrder);
            }
        } else {
            workOrder = wo;
        }

        return workOrder;
    }

    /**
     * Marks questions answered from the values the order already carries, so stored answers count
     * in checkIfAllRequiredQuestionsAnswered without the user touching them. It only sets flags to
     * true and never clears them. Question types not listed leave their flag unchanged.
     */
    private void fillAnswerEssentials(WorkOrder workOrder) {

        for(TemplateQuestionCategory category : workOrder.questionCategories) {

            List<TemplateQuestion> questions = category.questions;

            for(TemplateQuestion question : questions) {

                if(question.questionTypeId == QuestionTypes.TEXT.getQuestionTypeId()
                        || question.questionTypeId == QuestionTypes.MULTI_LINE_TEXT.getQuestionTypeId()) {

                    // Text types need a non-null answer, and any non-empty text counts as
                    // answered.
                    if(question.answer.length() > 0) {
                        question.isAnswered = true;
                    }
                } else if(question.questionTypeId == QuestionTypes.MULTIPLE_CHOICE.getQuestionTypeId()
                        || question.questionTypeId == QuestionTypes.CHECK_BOXES.getQuestionTypeId()
                        || question.questionTypeId == QuestionTypes.SPINNER.getQuestionTypeId()) {

                    // Choice types count as answered when at least one possible answer has value
                    // true. The loop stops at the first one: options false, true, true stop after
                    // the second.
                    if(question.possibleAnswers != null && question.possibleAnswers.size() > 0) {

                        boolean isAnswered = false;

                        for(int i = 0; i < question.possibleAnswers.size() && !isAnswered; i++) {

                            PossibleAnswer answer = question.possibleAnswers.get(i);

                            if(answer.value) {
                                question.isAnswered = true;
                                isAnswered = true;
                            }
                        }
                    }
                }
                else if(question.questionTypeId == QuestionTypes.SCALE.getQuestionTypeId()
                        || question.questionTypeId == QuestionTypes.DATE.getQuestionTypeId()
                        || question.questionTypeId == QuestionTypes.TIME.getQuestionTypeId()
                        || question.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId()
                        || question.questionTypeId == QuestionTypes.TEMPERATURE_GRID.getQuestionTypeId()) {

                    // For these types any stored entry in possibleAnswers counts, whatever its
                    // content.
                    if(question.possibleAnswers != null && question.possibleAnswers.size() > 0) {

                        question.isAnswered = true;
                    }
                } else if(question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId()) {

                    // Multi-text questions are flagged per box, not as a whole. A box with a null
                    // or empty value keeps its flag, and the box list must be non-null.
                    for (MultiTextBox multiTextBox : question.multiTextBoxes) {

                        boolean isEmpty = !(multiTextBox.value != null && multiTextBox.value.length() > 0);

                        if (!isEmpty) {
                            multiTextBox.isAnswered = true;
                        }
                    }
                } else if(question.questionTypeId == QuestionTypes.TABLE_VIEW.getQuestionTypeId()) {

                    // A table question counts once it has at least one row.
                    if(question.tableViewRows != null && question.tableViewRows.size() > 0) {

                        question.isAnswered = true;
                    }
                }
            }
        }
    }

    /**
     * Saves the app's current work order before this screen is finished and relaunched. The new
     * instance reads the order back by the new intent's WORK_ORDER_ID, so it sees the latest
     * edits.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        clearFocusInDetails();
        controller.saveWorkOrder(getApp().getCurrentWO());
        startNewIntent(intent);
    }

    /**
     * Only WORK_ORDER_ID and STOP_TIMER are carried into the relaunch. A true STOP_TIMER makes
     * initWorkOrder open the stop-timer comment dialog, but only when an id is present.
     */
    private void startNewIntent(Intent intent) {

        Intent workOrderIntent = new Intent(this, TemplateWorkOrderActivity.class);
        workOrderIntent.putExtra("WORK_ORDER_ID", intent.getStringExtra("WORK_ORDER_ID"));
        workOrderIntent.putExtra("STOP_TIMER", intent.getBooleanExtra("STOP_TIMER", false));
        finish();
        startActivity(workOrderIntent);
    }

    /**
     * Picks one colour from the server statusId and applies it to the app bar and both scrims, so
     * the expanded and collapsed toolbar match. DELETED shares the completed colour, and any
     * unlisted status falls back to the open colour.
     */
    private void setupStateColor(AppBarLayout appBarLayout, CollapsingToolbarLayout collapsingToolbarLayout) {

        int stateColor;
        int stateId = templateWO.statusId;

        if (stateId == WorkOrderState.OPEN.getIndex()) {
            stateColor = ContextCompat.getColor(this, R.color.open);
        } else if (stateId == WorkOrderState.PENDING.getIndex()) {
            stateColor = ContextCompat.getColor(this, R.color.pending);
        } else if (stateId == WorkOrderState.REJECTED.getIndex()) {
            stateColor = ContextCompat.getColor(this, R.color.rejected);
        } else if (stateId == WorkOrderState.CANCELLED.getIndex()) {
            stateColor = ContextCompat.getColor(this, R.color.cancelled);
        } else if (stateId == WorkOrderState.CLOSED.getIndex()) {
            stateColor = ContextCompat.getColor(this, R.color.closed);
        } else if (stateId == WorkOrderState.INPROGRESS.getIndex()) {
            stateColor = ContextCompat.getColor(this, R.color.inprogress);
        } else if (stateId == WorkOrderState.APPROVED.getIndex()) {
            stateColor = ContextCompat.getColor(this, R.color.approved);
        } else if (stateId == WorkOrderState.COMPLETED.getIndex()) {
            stateColor = ContextCompat.getColor(this, R.color.completed);
        } else if (stateId == WorkOrderState.DELETED.getIndex()) {
            stateColor = ContextCompat.getColor(this, R.color.completed);
        } else if (stateId == WorkOrderState.RETURNED.getIndex()) {
            stateColor = ContextCompat.getColor(this, R.color.returned);
        }  else if (stateId == WorkOrderState.REVIEWAL.getIndex()) {
            stateColor = ContextCompat.getColor(this, R.color.reviewal);
        }  else if (stateId == WorkOrderState.DRAFTS.getIndex()) {
            stateColor = ContextCompat.getColor(this, R.color.local);
        } else {
            stateColor = ContextCompat.getColor(this, R.color.open);
        }

        appBarLayout.setBackgroundColor(stateColor);
        collapsingToolbarLayout.setContentScrimColor(stateColor);
        collapsingToolbarLayout.setStatusBarScrimColor(stateColor);
    }

    /**
     * Draft orders are titled with the draft label, a colon and the summary; other orders show
     * only their number. A missing work order gives the activity title.
     */
    private String getWoDisplayTitle() {

        if (templateWO == null) {
            return getTitle().toString();
        } else {

            if (templateWO.statusId == WorkOrderState.DRAFTS.getIndex()) {
                return String.format("%s: %s", getString(R.string.draft_workorders), templateWO.workOrderSummary);
            } else
                return String.format("%s", templateWO.workOrderNumber);
        }
    }

    /**
     * An empty id means another screen already put the order in the app's current work order;
     * otherwise the stored copy is looked up by that id. A store miss leaves templateWO null, and
     * onCreate handles that by finishing.
     */
    private void initWorkOrder() {

        if(TextUtils.isEmpty(workOrderIdInProgress)) {
            templateWO = getApp().getCurrentWO();
        } else {
            templateWO  = controller.getWorkOrderForWorkOrderId(workOrderIdInProgress);
            // The screen's work order is the app's current one, which the media screens, the
            // details screen and the relaunch in onNewIntent read.
            getApp().setCurrentWO(templateWO);

            // STOP_TIMER comes with an intent asking to stop the running timer, such as the
            // relaunch in startNewIntent. The comment dialog then opens straight away.
            boolean isStopTimer = getIntent().getBooleanExtra("STOP_TIMER", false);

            if(isStopTimer) {
                showTimeSlotCommentsAlert();
            }
        }
    }

    /**
     * fillAnswerEssentials runs before setWorkOrder so the layout receives the answered flags.
     * initTimeSlotControlUi must come before updateData because it assigns woTimeSlotList, which
     * setTimeSlotData uses.
     */
    private void initUI() {

        fillAnswerEssentials(templateWO);
        initMediaActions();
        initTimeSlotControlUi();
        updateData();

        workOrderLayout = findViewById(R.id.work_order);
        workOrderLayout.setOnEditListener(this);
        workOrderLayout.setWorkOrder(templateWO);
    }

    private void updateData() {
        setMetaData();
        setTimeSlotData();
    }

    /**
     * Shows the list with a fresh adapter only when time slots exist; with none, the list keeps
     * its earlier visibility. timeSlots must be non-null here, and this also runs for every
     * UPDATE_TIME broadcast.
     */
    private void setTimeSlotData() {

        if(templateWO != null) {
            if(templateWO.timeSlots.size() > 0) {
                woTimeSlotList.setVisibility(View.VISIBLE);
                woTimeSlotList.setAdapter(new WorkOrderTimeSlotsAdapter(TemplateWorkOrderActivity.this, templateWO.timeSlots));
            }
        }

        setupScrollAction();
    }

    /**
     * Each call installs a new touch listener, replacing the previous one.
     */
    private void setupScrollAction() {

        if(templateWO.timeSlots.size() > 0) {
            woTimeSlotList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Disallow the touch request for parent scroll on touch of child view
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    // Returning false leaves the event to the list itself. The list therefore
                    // scrolls, while its parent scroll view is told not to intercept.
                    return false;
                }
            });
        }
    }

    /**
     * First sets the buttons from whether any timer runs, then decides whether the timer section
     * is shown. Example: with the timer running for another order, the first call disables start,
     * but the id comparison below re-enables start and disables stop. startWorkOrderTimerService
     * then reports the conflict when start is tapped.
     */
    private void initTimeSlotControlUi() {

        YLog.d(TAG, " WorkOrderTimeClockService running " + WorkOrderTimeClockService.isServiceRunning(this));
        // This runs before the list field and the listeners are set; manageTimerControls finds the
        // buttons itself.
        manageTimerControls(!WorkOrderTimeClockService.isServiceRunning(this));

        woTimeSlotList = findViewById(R.id.work_order_timeslot_list);
        findViewById(R.id.work_order_start_timer).setOnClickListener(timeSlotClickListeners);
        findViewById(R.id.work_order_stop_timer).setOnClickListener(timeSlotClickListeners);

        // The controls are usable only for an in-progress, locally held order assigned to this
        // technician.
        if (templateWO.statusId == WorkOrderState.INPROGRESS.getIndex() && isUserTechnician()
                    && isWorkOrderAssignedToUser(templateWO, profile.userId) && templateWO.isLocal) {
            findViewById(R.id.wo_template_start_stop_content).setVisibility(View.VISIBLE);

            if (WorkOrderTimeClockService.isServiceRunning(this)) {
                WorkOrder wo = WorkOrderTimeClockService.getWorkOrder();

                if (wo != null) {
                    // Start is enabled when the running timer belongs to a different order, and
                    // stop when it belongs to this one. The ids are compared ignoring case.
                    manageTimerControls(!wo.templateWorkOrderId.equalsIgnoreCase(templateWO.templateWorkOrderId));
                }
            }

        } else if (templateWO.statusId == WorkOrderState.COMPLETED.getIndex() && templateWO.timeSlots != null && templateWO.timeSlots.size() > 0) {
            // Completed orders here, and closed ones below, show their recorded slots read-only,
            // with both buttons hidden.
            findViewById(R.id.wo_template_start_stop_content).setVisibility(View.VISIBLE);
            findViewById(R.id.work_order_start_timer).setVisibility(View.GONE);
            findViewById(R.id.work_order_stop_timer).setVisibility(View.GONE);
        } else if (templateWO.statusId == WorkOrderState.CLOSED.getIndex() && templateWO.timeSlots != null && templateWO.timeSlots.size() > 0) {
            findViewById(R.id.wo_template_start_stop_content).setVisibility(View.VISIBLE);
            findViewById(R.id.work_order_start_timer).setVisibility(View.GONE);
            findViewById(R.id.work_order_stop_timer).setVisibility(View.GONE);
        } else
            findViewById(R.id.wo_template_start_stop_content).setVisibility(View.GONE);
    }

    /**
     * Exactly one of the two buttons is enabled at a time.
     */
    private void manageTimerControls(boolean enableStart) {
        findViewById(R.id.work_order_start_timer).setEnabled(enableStart);
        findViewById(R.id.work_order_stop_timer).setEnabled(!enableStart);
    }

    /**
     * The dialog cannot be dismissed by back or by an outside touch. OK sends the stop broadcast
     * with the typed text, and Cancel leaves the timer running.
     */
    private void showTimeSlotCommentsAlert() {

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflated with no parent, since the dialog supplies one when the view is set.
    	View dialogView = inflater.inflate(R.layout.question_comment_view, null);

        final EditText answerComment = dialogView.findViewById(R.id.question_comment_content);
    	builder.setView(dialogView);
    	builder.setTitle(R.string.add_comment);

    	builder.setCancelable(false)
    			.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
                        // Appending an empty string turns the Editable into a String; an empty
                        // field sends an empty comment.
                        stopWorkOrderTimerService(answerComment.getText() + "", false);
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

    	AlertDialog alertDialog = builder.create();

    	alertDialog.show();
    }

    /**
     * Offered when a submission is requested while this order's own timer runs. Only Yes stops the
     * timer, and it sets the forced flag.
     */
    private void showForceTimerSubmissionAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);


        builder.setMessage(getString(R.string.timer_active_submission));

        builder.setCancelable(false)
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // A forced stop sends an empty comment. Submission continues only when an
                        // UPDATE_TIME broadcast carrying WORK_ORDER_FORCE_STOPPED reaches the
                        // receiver above, which runs the usual submission checks.
                        stopWorkOrderTimerService("", true);
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Only one timer may run across all work orders. Before starting, the order is marked
     * INPROGRESS and saved, and the service receives only its template id.
     */
    protected void startWorkOrderTimerService() {

        if (WorkOrderTimeClockService.isServiceRunning(this)) {
            longToast(R.string.error_multiple_work_order_start);
        } else {

            templateWO.state = WorkOrderState.INPROGRESS;
            controller.saveWorkOrder(templateWO);

            Intent timeClockService = new Intent(this, WorkOrderTimeClockService.class);
            timeClockService.putExtra("WORK_ORDER_ID", templateWO.templateWorkOrderId);

            // From Android 8 (API 26), a service meant to run in the foreground is started with
            // startForegroundService; older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(timeClockService);
            else
                startService(timeClockService);

            // The buttons switch at once, without waiting for the service to report back.
            manageTimerControls(false);
        }
    }

    /**
     * Sends a local STOP_TIMER broadcast carrying the comment. The forced flag is added only when
     * true, so a receiver reading it with a false default sees false otherwise. Start is
     * re-enabled at once.
     */
    protected void stopWorkOrderTimerService(String comments, boolean isWOForcedStop) {


        Intent intent = new Intent("STOP_TIMER");
        intent.putExtra("WORK_ORDER_COMMENTS", comments);

        if(isWOForcedStop)
            intent.putExtra("WORK_ORDER_FORCE_STOPPED", isWOForcedStop);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        manageTimerControls(true);
    }

    /**
     * Maps server attachments into media only for VIEW, INPROGRESS or RETURNED orders that have
     * attachments and no media yet, so repeated calls add no duplicates. An order already holding
     * one local image is left unmapped.
     */
    private void updateAttachments() {

        if (templateWO.state == WorkOrderState.VIEW || templateWO.state == WorkOrderState.INPROGRESS
                || templateWO.state == WorkOrderState.RETURNED) {

            if (templateWO.attachments != null && templateWO.attachments.size() > 0) {

                if (checkMediaNotMapped(templateWO)) {
                    mapAttachmentsToMedia(templateWO.attachments);
                }
            }
        }
    }

    /**
     * Each value is shown after a ": " prefix, so a site of North shows as ": North". The
     * submitter row is hidden when the name is null, empty or only whitespace.
     */
    private void setMetaData() {

        ((TextView) findViewById(R.id.wo_department)).setText(String.format(": %s", templateWO.department));
        ((TextView) findViewById(R.id.wo_site)).setText(String.format(": %s", templateWO.site));
        ((TextView) findViewById(R.id.wo_zone)).setText(String.format(": %s", templateWO.zone));

        if(TextUtils.isEmpty(templateWO.submittedByName) || TextUtils.isEmpty(templateWO.submittedByName.trim())) {
            findViewById(R.id.wo_submitter).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.wo_submitter)).setText(String.format(": %s", templateWO.submittedByName));
        }

        ((TextView) findViewById(R.id.wo_template)).setText(String.format(": %s", templateWO.accountTemplate));
    }

    /**
     * Finds the three buttons, gives them one shared click listener and sets their icons.
     */
    private void initMediaActions() {

        addPicture = findViewById(R.id.work_order_add_picture);
        addVideo = findViewById(R.id.work_order_add_video);
        addVoice = findViewById(R.id.work_order_add_voice);

        addPicture.setOnClickListener(fabMediaOnClickListener);
        addVideo.setOnClickListener(fabMediaOnClickListener);
        addVoice.setOnClickListener(fabMediaOnClickListener);

        manageMediaActions();
    }

    /**
     * Each button's icon shows whether any media of its kind exists, before or after. onResume
     * reruns this so media added on the media screen shows on return.
     */
    private void manageMediaActions() {

        if (getWorkOrderImageCount() > 0) {
            addPicture.setImageResource(R.drawable.ic_fab_camera_enabled);
        } else {
            addPicture.setImageResource(R.drawable.ic_fab_camera_disabled);
        }

        if (getWorkOrderAudioCount() > 0) {
            addVoice.setImageResource(R.drawable.ic_fab_mic_enabled);
        } else {
            addVoice.setImageResource(R.drawable.ic_fab_mic_disabled);
        }

        if (getWorkOrderVideoCount() > 0) {
            addVideo.setImageResource(R.drawable.ic_fab_video_enabled);
        } else {
            addVideo.setImageResource(R.drawable.ic_fab_video_disabled);
        }
    }

    /**
     * Counts before and after items; media and its lists must be non-null.
     */
    private int getWorkOrderImageCount() {
        return templateWO.media.images.before.size() + templateWO.media.images.after.size();
    }

    private int getWorkOrderAudioCount() {
        return templateWO.media.audios.before.size() + templateWO.media.audios.after.size();
    }

    private int getWorkOrderVideoCount() {
        return templateWO.media.videos.before.size() + templateWO.media.videos.after.size();
    }

    /**
     * The menu is cleared and inflated again on every preparation, so item visibility follows the
     * current order. With no work order the screen finishes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menu.clear();
        menuInflater.inflate(R.menu.templatewo_options, menu);

        if (templateWO != null) {
            updateMenu(menu);
        } else
            finish();

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Makes items visible from rights and state: the first branch tests the local NEW state, the
     * rest test the server statusId. Example: an in-progress, locally held order assigned to a
     * technician who is also admin shows submit, delete and update plus admin reassign and reject.
     * An admin who is not assigned sees admin complete, reassign and reject instead.
     */
    private void updateMenu(Menu menu) {

        if(isWorkOrderEditable()) {

            menu.findItem(R.id.action_submit_wo).setVisible(true);
            // edit metadata
            menu.findItem(R.id.edit_wo_metadata).setVisible(true);
            // delete workorder
            menu.findItem(R.id.delete_workorder).setVisible(true);
        } else if (templateWO.statusId == WorkOrderState.OPEN.getIndex() || templateWO.statusId == WorkOrderState.PENDING.getIndex()) {

            if (isUserApprover() || isUserAdmin()) {

                menu.findItem(R.id.action_approve_workorder).setVisible(true);
                menu.findItem(R.id.action_return_workorder).setVisible(true);
                menu.findItem(R.id.action_reject_workorder).setVisible(true);

                if (templateWO.statusId == WorkOrderState.PENDING.getIndex()) {
                    menu.findItem(R.id.action_sendback_workorder).setVisible(true);
                }
            }

            // Only the submitter can cancel, and only while the order is OPEN.
            if(templateWO.statusId == WorkOrderState.OPEN.getIndex() && templateWO.submittedBy == profile.userId) {
                menu.findItem(R.id.action_cancel_workorder).setVisible(true);
            }

        } else if (templateWO.statusId == WorkOrderState.APPROVED.getIndex()) {

            if (isUserTechnician() && (isWorkOrderAssignedToUser(templateWO, profile.userId))) {
                menu.findItem(R.id.start_work_order).setVisible(true);
            }

            if (isUserAdmin()) {
                menu.findItem(R.id.action_admin_reassign_workorder).setVisible(true);
                menu.findItem(R.id.action_admin_reject_workorder).setVisible(true);
            }
        } else if (templateWO.statusId == WorkOrderState.INPROGRESS.getIndex()) {

            if(isUserTechnician() && (isWorkOrderAssignedToUser(templateWO, profile.userId)) && templateWO.isLocal) {
                // submission
                menu.findItem(R.id.action_submit_inprogress_workorder).setVisible(true);
                // delete
                menu.findItem(R.id.delete_inprogress_workorder).setVisible(true);
                // update
                menu.findItem(R.id.update_inprogress_workorder).setVisible(true);

                if (isUserAdmin()) {
                    menu.findItem(R.id.action_admin_reassign_workorder).setVisible(true);
                    menu.findItem(R.id.action_admin_reject_workorder).setVisible(true);
                }

            } else if (isUserAdmin()) {
                // admin complete
                menu.findItem(R.id.action_admin_complete_workorder).setVisible(true);

                menu.findItem(R.id.action_admin_reassign_workorder).setVisible(true);
                menu.findItem(R.id.action_admin_reject_workorder).setVisible(true);
            }

        } else if (templateWO.statusId == WorkOrderState.COMPLETED.getIndex() || templateWO.statusId == WorkOrderState.REVIEWAL.getIndex()) {


            // Reviewers need a positive nextStepId to close or reassign; admins do not.
            if (isUserReviewer() && templateWO.nextStepId > 0) {

                menu.findItem(R.id.action_close_workorder).setVisible(true);
                menu.findItem(R.id.action_reassign_workorder).setVisible(true);
            }

            if (isUserAdmin()) {

                menu.findItem(R.id.action_admin_close_workorder).setVisible(true);
                menu.findItem(R.id.action_reassign_workorder).setVisible(true);
                menu.findItem(R.id.action_admin_reject_workorder).setVisible(true);
            }

        } else if (templateWO.statusId == WorkOrderState.RETURNED.getIndex()) {

            // isLocal for a returned order is set by checkAndSaveWorkOrder when it promotes the
            // order to RETURNED.
            if(isUserSubmitter() && templateWO.isLocal) {
                menu.findItem(R.id.action_re_submit_wo).setVisible(true);
                menu.findItem(R.id.delete_workorder).setVisible(true);
                menu.findItem(R.id.action_cancel_workorder).setVisible(true);
            }


            if (isUserAdmin()) {
                menu.findItem(R.id.action_admin_reject_workorder).setVisible(true);
            }

        }

        // This is the only item set both ways, so it is hidden explicitly when the order has no
        // technicians.
        if(templateWO.technicians != null && templateWO.technicians.size() > 0) {
            menu.findItem(R.id.action_work_order_technicians).setVisible(true);
        } else {
            menu.findItem(R.id.action_work_order_technicians).setVisible(false);
        }

        // Non-editable orders get the details item, and also the email item when the profile
        // allows user or group emails.
        if(!isWorkOrderEditable()) {

            if(canUserSendEmails()) {
                menu.findItem(R.id.action_work_order_email).setVisible(true);
            }

            menu.findItem(R.id.action_work_order_details).setVisible(true);
        }
    }

    /**
     * True when any technician's assignedTo equals the user id; a null or empty list gives false.
     */
    private boolean isWorkOrderAssignedToUser(WorkOrder wo, int userId) {

        if (wo.technicians != null && wo.technicians.size() > 0) {

            for (Technician technician : wo.technicians) {

                if (technician.assignedTo == userId) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Every selection except home falls through to the super call at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // submission selections: 10001 fresh, 10002 in progress, 10003 resubmit, 10004 approve,
        // 10005 reassign, 10006 close, 10007 update in progress
        switch (item.getItemId()) {

            // As with the back button, focus in the layout is cleared before the screen finishes.
            case android.R.id.home:

                clearFocusInDetails();
                finish();
                return true;

            // While this order's own timer runs, completion first offers to stop it; otherwise
            // code 10002 goes straight to the submission checks.
            case R.id.action_admin_complete_workorder:

                if (isCurrentWorkOrderInProgress()) {
                    showForceTimerSubmissionAlert();
                } else {
                    submissionSelection = 10002;
                    checkForSubmission();
                }

                break;

            // Approval still passes through checkForSubmission, reached through
            // proceedForSubmission.
            case R.id.action_approve_workorder:
            case R.id.action_admin_approve_workorder:

                submissionSelection = 10004;
                proceedForSubmission();
                break;

            case R.id.action_return_workorder:
            case R.id.action_admin_return_workorder:

                returnSubmittedWorkOrder();
                break;

            case R.id.action_reject_workorder:
            case R.id.action_admin_reject_workorder:

                rejectSubmittedWorkOrder();
                break;

            case R.id.action_admin_reassign_workorder:
            case R.id.action_reassign_workorder:

                // Reassigning is refused outright while this order's timer runs.
                if (isCurrentWorkOrderInProgress()) {
                    showMessageSnackBar(getString(R.string.error_workOrder_submission), Snackbar.LENGTH_LONG);
                } else {
                    submissionSelection = 10005;
                    proceedForSubmission();
                }
                break;

            case R.id.action_cancel_workorder:

                cancelSubmittedWorkOrder();
                break;

            case R.id.action_sendback_workorder:

                sendBackApprovedWorkOrder();
                break;

            case R.id.action_close_workorder:

                clearFocusInDetails();
                submissionSelection = 10006;
                proceedForSubmission();
                break;

            // Submission and resubmission are first confirmed by a dialog that calls
            // proceedForSubmission.
            case R.id.action_submit_wo:

                submissionSelection = 10001;
                showSubmitAlert();
                break;

            case R.id.action_re_submit_wo:

                submissionSelection = 10003;
                showSubmitAlert();
                break;

            case R.id.delete_workorder:
                showDeleteWorkOrderAlert();
                break;

            case R.id.action_admin_close_workorder:

                clearFocusInDetails();
                submissionSelection = 10006;
                proceedForSubmission();
                break;

            case R.id.action_work_order_details:

                showWorkOrderDetails();
                break;

            case R.id.edit_wo_metadata:

                editMetaData();
                break;

            case R.id.update_inprogress_workorder:


                 // Updating has no forced-stop option; it is simply refused while the timer runs.
                 if (isCurrentWorkOrderInProgress()) {
                     showMessageSnackBar(getString(R.string.error_workOrder_update), Snackbar.LENGTH_SHORT);
                 }
                 else
                 {
                 submissionSelection = 10007;
                 checkForSubmission();
                 }
                 break;

            case R.id.action_submit_inprogress_workorder:

                if (isCurrentWorkOrderInProgress()) {
                    showForceTimerSubmissionAlert();
                } else {
                    submissionSelection = 10002;
                    checkForSubmission();
                }
                break;

            case R.id.delete_inprogress_workorder:
                showDeleteInProgressWorkOrderAlert();
                break;

            case R.id.start_work_order:

                showStartWoAlert();
                break;

            case R.id.action_work_order_email:
                startSendEmailFlow();
                break;

            case R.id.action_work_order_technicians:
                showWorkOrderTechnicians();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The technicians dialog is shown through the framework fragment manager with the order number
     * and the technician list.
     */
    private void showWorkOrderTechnicians() {

        WorkOrdersTechniciansFragment techniciansFragment = WorkOrdersTechniciansFragment.newInstance();
        techniciansFragment.setEssentials(templateWO.workOrderNumber, templateWO.technicians);
        techniciansFragment.show(getFragmentManager(), "TechniciansDialog");
    }

    /**
     * The email screen opens only when a network connection exists, and it receives no extras
     * here.
     */
    private void startSendEmailFlow() {

        if (NetworkConnection.isConnectedToNetwork(this)) {
            startActivity(new Intent(this, SendEmailActivity.class));
        } else {
            shortToast(R.string.no_connection);
        }
    }

    /**
     * showCommonAlert gets a Method to call on confirmation. getMethod finds only public methods,
     * so proceedForSubmission must stay public and keep its name; otherwise NoSuchMethodException
     * is logged and no dialog appears. The same holds for deleteInprogressWorkOrder,
     * deleteWorkOrder and startWorkOrder.
     */
    private void showSubmitAlert() {

        try {

            Method methodProceed = TemplateWorkOrderActivity.class.getMethod("proceedForSubmission");
            showCommonAlert(getString(R.string.proceed_submission), this, methodProceed, null);
        } catch (NoSuchMethodException e) {
            YLog.e(TAG, e);
        }
    }

    /**
     * Public so the confirmation dialog can call it by reflection.
     */
    public void proceedForSubmission() {
        checkForSubmission();
    }

    /**
     * Needs a network connection before it even asks; offline, only a toast is shown.
     */
    private void showDeleteInProgressWorkOrderAlert() {

        if (NetworkConnection.isConnectedToNetwork(this)) {

            try {

                Method method = TemplateWorkOrderActivity.class.getMethod("deleteInprogressWorkOrder");
                showCommonAlert(getString(R.string.reload_data), this, method, null);
            } catch (NoSuchMethodException e) {
                YLog.e(TAG, e);
            }
        } else {
            shortToast(R.string.no_connection);
        }
    }

    /**
     * True only when the timer service runs and its work order has this order's template id,
     * compared ignoring case. A timer running for another order gives false.
     */
    private boolean isCurrentWorkOrderInProgress() {

        boolean isServiceRunning = WorkOrderTimeClockService.isServiceRunning(this);

        if (isServiceRunning) {

            WorkOrder workOrder = WorkOrderTimeClockService.getWorkOrder();

            if (templateWO.templateWorkOrderId.equalsIgnoreCase(workOrder.templateWorkOrderId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Refuses while this order's timer runs. Otherwise the stored record, found by id, is deleted
     * after the order's local media files, an update event is posted and the screen closes. With
     * no stored record, a snackbar reports the failure and nothing is deleted.
     */
    public void deleteInprogressWorkOrder() {

        if(isCurrentWorkOrderInProgress()) {
            longToast(getString(R.string.error_workOrder_deletion));
        } else {
            // Delete the already stored workorder.
            WorkOrder savedWO= controller.getWorkOrder(templateWO.id);

            if(savedWO != null) {
                // delete current images, video and audios
                deleteContentFiles(templateWO);
                // delete the record.
                controller.deleteWorkOrder(savedWO);
                notifyWoChange();
                finish();
            } else {
                showMessageSnackBar(getString(R.string.work_order_delete_error), Snackbar.LENGTH_LONG);
            }
        }
    }

    /**
     * Opens the details screen with no extras.
     */
    private void showWorkOrderDetails() {
        Intent intent = new Intent(this, WorkOrderDetailsActivity.class);
        startActivity(intent);
    }

    /**
     * Only drafts can be edited: the order is made current, the create screen opens in edit mode
     * and this screen finishes. Other orders get a snackbar worded for the service in use.
     */
    private void editMetaData() {

        if (templateWO.statusId == WorkOrderState.DRAFTS.getIndex()) {
            clearFocusInDetails();
            getApp().setCurrentWO(templateWO);
            Intent intent = new Intent(this, CreateTemplateWoActivity.class);
            intent.putExtra("IS_EDIT_MODE", true);
            startActivity(intent);
            finish();
        } else {

            if (serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
                showMessageSnackBar(getString(R.string.edit_metadata_wo), Snackbar.LENGTH_LONG);
            } else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
                showMessageSnackBar(getString(R.string.edit_metadata_task), Snackbar.LENGTH_LONG);
            }
        }
    }

    /**
     * Snackbars are anchored on the question layout, which exists once initUI has run.
     */
    protected void showMessageSnackBar(String message, int duration) {

        Snackbar.make(workOrderLayout, message, duration).show();
    }

    /**
     * Needs a network connection. An order not held locally goes straight to the submission
     * summary. A local one also needs isUpdatedToProgress, set when checkAndSaveWorkOrder promoted
     * it; without it an indefinite sync-error snackbar appears. Example: local, updated, selection
     * 10007 gives summary 2.
     */
    protected void showSubmitInprogressWoAlert() {

        if (NetworkConnection.isConnectedToNetwork(this)) {

            if (!templateWO.isLocal) {
                showInProgressSummary(1);
            } else {

                if (templateWO.isUpdatedToProgress) {
                    // an update request shows the update summary, otherwise the submission summary
                    if (submissionSelection == 10007) {
                        showInProgressSummary(2);
                    } else {
                        showInProgressSummary(1);
                    }
                } else {

                    if (serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
                        showMessageSnackBar(getString(R.string.workorder_sync_error), Snackbar.LENGTH_INDEFINITE);
                    } else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
                        showMessageSnackBar(getString(R.string.task_sync_error), Snackbar.LENGTH_INDEFINITE);
                    }
                }
            }
        } else {
            showMessageSnackBar(getString(R.string.no_connection), Snackbar.LENGTH_INDEFINITE);
        }
    }

    /**
     * Mode 4 of the notes fragment; the notes come back through onActivityChanged to
     * reviewCompletedWO.
     */
    private void reviewCompletedWorkOrder() {

        WorkOrderNotesFragment notesFragment = WorkOrderNotesFragment.newInstance(4);
        notesFragment.setWOChangeListener(this);
        notesFragment.show(getFragmentManager(), "ReviewDialogFragment");
    }

    /**
     * Mode 3; the notes come back through onActivityChanged to returnWO.
     */
    private void returnSubmittedWorkOrder() {

        WorkOrderNotesFragment notesFragment = WorkOrderNotesFragment.newInstance(3);
        notesFragment.setWOChangeListener(this);
        notesFragment.show(getFragmentManager(), "ReturnDialogFragment");
    }

    /**
     * The summary fragment gets only the template id and the selection, 1 for submission or 2 for
     * update.
     */
    private void showInProgressSummary(int selection) {

        WorkOrderSummaryFragment fragment = WorkOrderSummaryFragment.getInstance(templateWO.templateWorkOrderId, selection);
        fragment.show(getFragmentManager(), "WorkOrderSummaryFragment");
    }

    /**
     * Returns false at the first failing question and scrolls to its view, found by the question's
     * accountTemplateQuestionId tag. After a failure, the inner loops of later categories run zero
     * times, so only that first failure scrolls. Multi-text questions are judged by their required
     * boxes, whatever isQuestionMandatory would say.
     */
    private boolean checkIfAllRequiredQuestionsAnswered(List<TemplateQuestionCategory> categories) {

        boolean allAnswered = true;

        if (categories != null) {

            for (TemplateQuestionCategory category : categories) {

                List<TemplateQuestion> questions = category.questions;
                // category.questions must be non-null.
                int size = questions.size();

                for (int j = 0; j < size && allAnswered; j++) {

                    TemplateQuestion question = questions.get(j);

                    if(question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId()) {
                        allAnswered = checkAllEntriesAnswered(question);
                    } else if(isQuestionMandatory(question)) {
                        if (!question.isAnswered) {
                            allAnswered = false;
                        }
                    }

                    if(!allAnswered) {

                        View view = workOrderLayout.findViewWithTag(question.accountTemplateQuestionId);

                        if(view != null) {
                            // Scrolls the outer scroll view to the view's x and y.
                            workOrderView.scrollTo((int)view.getX(), (int)view.getY());
                        }
                    }
                }
            }
        }

        return allAnswered;
    }

    /**
     * A multi-text question fails when any box with a validation rule and a non-empty value is
     * marked invalid. Empty boxes and boxes without a rule pass.
     */
    private boolean checkAllEntriesRight(TemplateQuestion question) {

        boolean isAnswered = true;

        for(MultiTextBox textBox : question.multiTextBoxes) {

            if(textBox.dataValidationId > 0 && !TextUtils.isEmpty(textBox.value)) {

                if(!textBox.isAnswerValid) {
                    isAnswered = false;
                    break;
                }
            }
        }

        return isAnswered;
    }

    /**
     * Fails at the first box that is both required and not marked answered; boxes that are not
     * required pass even when empty.
     */
    private boolean checkAllEntriesAnswered(TemplateQuestion question) {

        boolean isAnswered = true;

        for(MultiTextBox textBox : question.multiTextBoxes) {

            if (!textBox.isAnswered) {

                if(textBox.isRequired) {
                    isAnswered = false;
                    break;
                }
            }
        }

        return isAnswered;
    }

    /**
     * NEW is tested on the local state, while the other cases test the server statusId. The rights
     * come from the service in use.
     */
    private boolean isQuestionMandatory(TemplateQuestion question) {

        // Example: a required question with only approveEdit on an INPROGRESS order is not
        // mandatory, while the same question on an OPEN order is mandatory for an approver.
        // Closing edits count for users with the approve right.
        if (question.isRequired) {

            if (templateWO.state == WorkOrderState.NEW && question.questionPermissions.submitEdit) {
                return true;
            }

            if (templateWO.statusId == WorkOrderState.OPEN.getIndex() && question.questionPermissions.approveEdit
                    && isUserApprover()) {
                return true;
            }

            if (templateWO.statusId == WorkOrderState.INPROGRESS.getIndex() && question.questionPermissions.myWorkOrdersEdit
                    && isUserTechnician())  {
                return true;
            }

            if (templateWO.statusId == WorkOrderState.COMPLETED.getIndex() && question.questionPermissions.closingEdit
                    && isUserApprover()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Every question other than multi-text must have isAnswerValid true, answered or not. The
     * check stops at the first invalid one without scrolling.
     */
    private boolean checkIfAllAnsweresAreValid(List<TemplateQuestionCategory> categories) {

        boolean allValid = true;

        if (categories != null) {

            for (TemplateQuestionCategory category : categories) {

                List<TemplateQuestion> questions = category.questions;
                int size = questions.size();

                for (int j = 0; j < size && allValid; j++) {

                    TemplateQuestion question = questions.get(j);

                    if(question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId()) {

                        allValid = checkAllEntriesRight(question);
                    } else {
                        if (!question.isAnswerValid) {
                            allValid = false;
                        }
                    }
                }
            }
        }

        return allValid;
    }

    /**
     * While a submission service runs, this only shows a warning. Otherwise large local videos are
     * announced first, and the chosen code goes to submitWorkOrder only when it is positive.
     */
    private void checkForSubmission() {

        boolean isSubmissionInProgress = SubmitTemplateWOService.isServiceRunning(this);

        if(!isSubmissionInProgress) {

            // Sizes are whole MiB per file, so only videos of at least 1 MiB trigger the alert.
            double sizeInMb = getVideoFilesSize(templateWO);

            if(sizeInMb > 0) {
                showVideoFilesAlert(sizeInMb);
            } else {

                if(submissionSelection > 0) {
                    submitWorkOrder(submissionSelection);
                }
            }
        } else {
            showMessageSnackBar(getString(R.string.submission_inprogress), Snackbar.LENGTH_LONG);
        }
    }

    /**
     * Clears focus, then checks required answers and validity. On success the code picks the next
     * step: 10001 and 10003 submit directly, 10004 and 10005 open the assign fragment with
     * selection 1 or 2, 10002 and 10007 go to the in-progress summary, and 10006 opens the review
     * notes. On failure the first problem is reported, with required answers checked first.
     */
    private void submitWorkOrder(int submitType) {

        clearFocusInDetails();

        boolean allQuestionAnswered = checkIfAllRequiredQuestionsAnswered(templateWO.questionCategories);
        boolean isAllValidAnswered = checkIfAllAnsweresAreValid(templateWO.questionCategories);

        if (allQuestionAnswered && isAllValidAnswered && !isSubmissionInProgress()) {

            if(submitType == 10001 || submitType == 10003) {
                proceedForWOSubmission(submitType);
            } else if (submitType == 10004) {
                startAssignmentProcess(1);
            } else if (submitType == 10005) {
                startAssignmentProcess(2);
            } else if (submitType == 10002 || submitType == 10007) {
                showSubmitInprogressWoAlert();
            } else if (submitType == 10006) {
                reviewCompletedWorkOrder();
            }
        } else if (!allQuestionAnswered) {
            showMessageSnackBar(getString(R.string.mandatory_string), Snackbar.LENGTH_LONG);
        } else if (!isAllValidAnswered) {
            showMessageSnackBar(getString(R.string.valid_answers_string), Snackbar.LENGTH_LONG);
        } else if(isSubmissionInProgress()) {
            showMessageSnackBar(getString(R.string.submission_inprogress), Snackbar.LENGTH_LONG);
        }
    }

    /**
     * Shows the total whole-MiB size with no decimals, so 12.0 shows as 12. Yes continues with the
     * chosen code, or opens the in-progress summary when none is chosen; No drops the request.
     */
    private void showVideoFilesAlert(double sizeInMb) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.upload_alert));
        builder.setMessage(String.format(Locale.ENGLISH, "%s %.0f %s",
                getString(R.string.submission_part1), sizeInMb,
                getString(R.string.submission_part2)));

        builder.setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        if(submissionSelection > 0) {
                            submitWorkOrder(submissionSelection);
                        } else {
                            showSubmitInprogressWoAlert();
                        }
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * The same check as in checkForSubmission, repeated in submitWorkOrder because the video
     * dialog can delay the call.
     */
    private boolean isSubmissionInProgress() {

        boolean isRunning = SubmitTemplateWOService.isServiceRunning(this);

        return isRunning;
    }

    /**
     * Local deletion needs no network. The confirmation calls deleteWorkOrder by reflection, which
     * is why both methods are public.
     */
    public void showDeleteWorkOrderAlert() {

        try {
            Method method = TemplateWorkOrderActivity.class.getMethod("deleteWorkOrder");
            showCommonAlert(getString(R.string.delete_local_data), this, method, null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the local media files, the stored record and the app's current work order, then
     * notifies and closes.
     */
    public void deleteWorkOrder() {
        deleteContentFiles(templateWO);
        controller.deleteWorkOrder(templateWO);
        getApp().setCurrentWO(null);
        notifyWoChange();
        finish();
    }

    /**
     * Posts an UpdateWorkOrderEvent on the default EventBus for any subscribers.
     */
    public void notifyWoChange() {
        UpdateWorkOrderEvent workOrderEvent = new UpdateWorkOrderEvent();
        EventBus.getDefault().post(workOrderEvent);
    }

    /**
     * Needs a network connection. The submission flag is set and saved, through
     * updateWOForSubmission, before the server call, so onCreate refuses to reopen the order while
     * it is pending. 10001 submits and 10003 resubmits; any other code only marks and saves.
     */
    private void proceedForWOSubmission(int submissionAction) {

        if (NetworkConnection.isConnectedToNetwork(this)) {

            templateWO.isWoInSubmission = true;
            getApp().setCurrentWO(templateWO);
            updateWOForSubmission();

            if (submissionAction == 10001) {
                stateController.setTemplateWorkOrder(templateWO);
                stateController.submitWo();
            } else if (submissionAction == 10003) {
                stateController.setTemplateWorkOrder(templateWO);
                stateController.resubmitWo();
            }
        } else {
            longToast(R.string.no_internet_connection_error);
        }
    }

    /**
     * Stamps the submitter from the profile, sets the requested and submitted dates to the current
     * time, resets laborHours to "0.00", then saves and notifies.
     */
    private void updateWOForSubmission() {

        // update submitter details and time
        templateWO.requestedBy = profile.getProfileName();
        templateWO.submittedBy = profile.userId;
        templateWO.email = profile.email;
        templateWO.requestedDate = Utils.getCurrentTime();
        templateWO.submittedDate = Utils.getCurrentTime();
        
        templateWO.laborHours = "0.00";
        controller.saveWorkOrder(templateWO);
        // notify Work Order change
        notifyWoChange();
    }

    /**
     * Each rights check follows one pattern: pick the template or project rights by serviceInUse
     * and require the flag to equal 1. Missing rights or an unmatched service give false. For
     * example, approve 1 in the project rights still gives false while the template service is in
     * use.
     */
    private boolean isUserApprover() {

        boolean allowed = false;

        if (serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {

            TemplateWorkOrderRights woRights = profile.templateWORights;

            if (woRights != null && woRights.approve == 1) {
                allowed = true;
            }

        } else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {

            ProjectRights projectRights = profile.pwoRights;

            if (projectRights != null && projectRights.approve == 1) {
                allowed = true;
            }
        }

        return allowed;
    }

    /**
     * Submit right, checked the same way.
     */
    private boolean isUserSubmitter() {

        boolean allowed = false;

        if (serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {

            TemplateWorkOrderRights woRights = profile.templateWORights;

            if (woRights != null && woRights.submit == 1) {
                allowed = true;
            }

        } else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {

            ProjectRights projectRights = profile.pwoRights;

            if (projectRights != null && projectRights.submit == 1) {
                allowed = true;
            }
        }

        return allowed;
    }

    /**
     * The assigned right marks a technician here.
     */
    private boolean isUserTechnician() {

        boolean allowed = false;

        if (serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {

            TemplateWorkOrderRights woRights = profile.templateWORights;

            if (woRights != null && woRights.assigned == 1) {
                allowed = true;
            }

        } else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {

            ProjectRights projectRights = profile.pwoRights;

            if (projectRights != null && projectRights.assigned == 1) {
                allowed = true;
            }
        }

        return allowed;
    }

    /**
     * Review right, checked the same way.
     */
    private boolean isUserReviewer() {

        boolean allowed = false;

        if (serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {

            TemplateWorkOrderRights woRights = profile.templateWORights;

            if (woRights != null && woRights.review == 1) {
                allowed = true;
            }

        } else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {

            ProjectRights projectRights = profile.pwoRights;

            if (projectRights != null && projectRights.review == 1) {
                allowed = true;
            }
        }

        return allowed;
    }


    /**
     * Admin right, checked the same way.
     */
    private boolean isUserAdmin() {

        boolean allowed = false;

        if (serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {

            TemplateWorkOrderRights woRights = profile.templateWORights;

            if (woRights != null && woRights.admin == 1) {
                allowed = true;
            }

        } else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {

            ProjectRights projectRights = profile.pwoRights;

            if (projectRights != null && projectRights.admin == 1) {
                allowed = true;
            }
        }

        return allowed;
    }

    /**
     * Either the user or the group email permission is enough.
     */
    private boolean canUserSendEmails() {

        boolean allowed = false;

        if(profile.allowUserEmails == 1 || profile.allowGroupEmails == 1) {
            allowed = true;
        }

        return allowed;
    }

    /**
     * Editable means only a local NEW state; a null work order is not editable.
     */
    private boolean isWorkOrderEditable() {

        boolean isEditable = false;

        if(templateWO != null) {
            if (templateWO.state == WorkOrderState.NEW) {
                isEditable = true;
            }
        }

        return isEditable;
    }

    /**
     * Public; updates the app's current work order and the store together.
     */
    public void saveWorkOrder(WorkOrder workOrder) {
        getApp().setCurrentWO(workOrder);
        controller.saveWorkOrder(workOrder);
    }

    /**
     * Makes this order current and opens the assign fragment with its assignee, the selection and
     * the site id. The result comes back through onWorkOrderMultiAssigned.
     */
    private void startAssignmentProcess(int selection) {

        clearFocusInDetails();
        getApp().setCurrentWO(templateWO);

        WorkOrderAssignFragment assignFragment = WorkOrderAssignFragment.newInstance(templateWO.assignedTo
                , selection, templateWO.siteId);
        assignFragment.setAssigneedListener(this);
        assignFragment.show(getSupportFragmentManager(), "AssignDialogFragment");
    }

    /**
     * The chosen technicians and comments go to the list-taking overloads below.
     */
    @Override
    public void onWorkOrderMultiAssigned(List<Technician> technicians, int selection, String comments) {

        // selection 1 approves, anything else reassigns
        if (selection == 1) {
            approveAndAssignWorkOrder(technicians, comments);
        } else {
            reAssignWorkOrder(technicians, comments);
        }
    }

    /**
     * Single-assignee form: stores one assignedTo id instead of a technician list, then asks for a
     * reviewer reassignment.
     */
    private void reAssignWorkOrder(int associateId, String comments) {

        if (NetworkConnection.isConnectedToNetwork(this)) {

            templateWO.assignedTo = associateId;
            templateWO.notes = comments;
            getApp().setCurrentWO(templateWO);
            stateController.setTemplateWorkOrder(templateWO);
            stateController.reviewerReAssign();
        } else {
            showMessageSnackBar(getString(R.string.no_connection), Snackbar.LENGTH_INDEFINITE);
        }
    }

    /**
     * Single-assignee approval, which stores assignedTo before calling approveWo.
     */
    private void approveAndAssignWorkOrder(int associateId, String comments) {

        if (NetworkConnection.isConnectedToNetwork(this)) {

            templateWO.assignedTo = associateId;
            templateWO.notes = comments;
            getApp().setCurrentWO(templateWO);
            stateController.setTemplateWorkOrder(templateWO);
            stateController.approveWo();
        } else {
            showMessageSnackBar(getString(R.string.no_connection), Snackbar.LENGTH_INDEFINITE);
        }
    }

    /**
     * Replaces the technician list and the notes, makes the order current, then asks the state
     * controller to approve. Offline, only a snackbar is shown and nothing changes.
     */
    private void approveAndAssignWorkOrder(List<Technician> technicians, String comments) {

        if (NetworkConnection.isConnectedToNetwork(this)) {

            templateWO.technicians = technicians;
            templateWO.notes = comments;
            getApp().setCurrentWO(templateWO);
            stateController.setTemplateWorkOrder(templateWO);
            stateController.approveWo();
        } else {
            showMessageSnackBar(getString(R.string.no_connection), Snackbar.LENGTH_INDEFINITE);
        }
    }

    /**
     * Same as the approval above, but it calls reviewerReAssign.
     */
    private void reAssignWorkOrder(List<Technician> technicians, String comments) {

        if (NetworkConnection.isConnectedToNetwork(this)) {

            templateWO.technicians = technicians;
            templateWO.notes = comments;
            getApp().setCurrentWO(templateWO);
            stateController.setTemplateWorkOrder(templateWO);
            stateController.reviewerReAssign();
        } else {
            showMessageSnackBar(getString(R.string.no_connection), Snackbar.LENGTH_INDEFINITE);
        }
    }

    /**
     * Public entry point that shows an error message as a long snackbar.
     */
    public void displayError(String errorMessage) {
        showMessageSnackBar(errorMessage, Snackbar.LENGTH_LONG);
    }

    /**
     * Rejection is refused while this order's timer runs; otherwise notes are asked for in mode 1.
     */
    private void rejectSubmittedWorkOrder() {

        if (isCurrentWorkOrderInProgress()) {
            longToast(getString(R.string.error_workOrder_deletion));
        } else {
            WorkOrderNotesFragment notesFragment = WorkOrderNotesFragment.newInstance(1);
            notesFragment.setWOChangeListener(this);
            notesFragment.show(getFragmentManager(), "RejectDialogFragment");
        }
    }

     /**
      * Mode 5; the notes return to sendBackWO.
      */
     private void sendBackApprovedWorkOrder() {

        WorkOrderNotesFragment notesFragment = WorkOrderNotesFragment.newInstance(5);
        notesFragment.setWOChangeListener(this);
        notesFragment.show(getFragmentManager(), "SendBackDialogFragment");
    }

    /**
     * Mode 2; the notes return to the cancel overload below.
     */
    private void cancelSubmittedWorkOrder() {

        WorkOrderNotesFragment notesFragment = WorkOrderNotesFragment.newInstance(2);
        notesFragment.setWOChangeListener(this);
        notesFragment.show(getFragmentManager(), "CancelDialogFragment");
    }

    /**
     * The wording follows the service in use; with neither service, no dialog appears.
     */
    protected void showStartWoAlert() {

        try {
            Method methodProceed = TemplateWorkOrderActivity.class.getMethod("startWorkOrder");

            if (serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
                showCommonAlert(R.string.do_start_work_order, this, methodProceed, null);
            } else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
                showCommonAlert(R.string.do_start_task, this, methodProceed, null);
            }
        } catch (NoSuchMethodException e) {
            YLog.e(TAG, e);
        }
    }

    /**
     * Online, the state controller starts the order. Offline, the order is marked INPROGRESS in
     * both local state and statusId, made current, saved and announced, and an update job is
     * scheduled. The screen then relaunches with no extras, so initWorkOrder picks up the current
     * work order.
     */
    public void startWorkOrder() {

        if (NetworkConnection.isConnectedToNetwork(this)) {

             stateController.setTemplateWorkOrder(templateWO);
             stateController.startWo();
        } else {

            // update workorder state to inprogress.
            templateWO.state = WorkOrderState.INPROGRESS;
            templateWO.statusId = WorkOrderState.INPROGRESS.getIndex();
            getApp().setCurrentWO(templateWO);
            controller.saveWorkOrder(templateWO);
            notifyWoChange();

            assginJobToUpdate();

            Intent intent = new Intent(this, TemplateWorkOrderActivity.class);
            startActivity(intent);
            finish();

            shortToast(R.string.no_internet_connection);
        }
    }

    /**
     * Schedules the background update job through Utils under the name held in a string resource.
     */
    private void assginJobToUpdate() {
        // schedule job
        Utils.scheduleWOUpdateJob(this, getString(R.string.schedule_jod));
    }

    /**
     * Codes outside 1 to 5 are ignored.
     */
    @Override
    public void onActivityChanged(int activitySelection, String notes) {

        // 1 reject, 2 cancel, 3 return, 4 review, 5 send back
        if (activitySelection == 1) {
            rejectSubmittedWorkOrder(notes);
        } else if (activitySelection == 2) {
            cancelSubmittedWorkOrder(notes);
        } else if (activitySelection == 4) {
            reviewCompletedWO(notes);
        } else if (activitySelection == 3) {
            returnWO(notes);
        }else if (activitySelection == 5) {
            sendBackWO(notes);
        }
    }

    /**
     * These note handlers share one pattern: offline they show an indefinite snackbar; online they
     * hand templateWO to the state controller and call the transition with the notes.
     */
    private void cancelSubmittedWorkOrder(String comments) {

        if (NetworkConnection.isConnectedToNetwork(this)) {

            stateController.setTemplateWorkOrder(templateWO);
            stateController.cancelWo(comments);
        } else {
            showMessageSnackBar(getString(R.string.no_connection), Snackbar.LENGTH_INDEFINITE);
        }
    }

    private void rejectSubmittedWorkOrder(String comments) {

        if (NetworkConnection.isConnectedToNetwork(this)) {

            stateController.setTemplateWorkOrder(templateWO);
            stateController.rejectWo(comments);
        } else {
            showMessageSnackBar(getString(R.string.no_connection), Snackbar.LENGTH_INDEFINITE);
        }
    }

    /**
     * Unlike the other handlers, it also stores the notes on the order and on the app's current
     * work order.
     */
    private void reviewCompletedWO(String comment) {

        if (NetworkConnection.isConnectedToNetwork(this)) {

            templateWO.notes = comment;
            getApp().setCurrentWO(templateWO);
            stateController.setTemplateWorkOrder(templateWO);
            stateController.reviewCompleteWo(comment);
        } else {
            showMessageSnackBar(getString(R.string.no_connection), Snackbar.LENGTH_INDEFINITE);
        }
    }

    private void returnWO(String comments) {

        if (NetworkConnection.isConnectedToNetwork(this)) {

            stateController.setTemplateWorkOrder(templateWO);
            stateController.returnWo(comments);
        } else {
            showMessageSnackBar(getString(R.string.no_connection), Snackbar.LENGTH_INDEFINITE);
        }
    }

    private void sendBackWO(String comments) {

        if (NetworkConnection.isConnectedToNetwork(this)) {

            stateController.setTemplateWorkOrder(templateWO);
            stateController.sendBack(comments);
        } else {
            showMessageSnackBar(getString(R.string.no_connection), Snackbar.LENGTH_INDEFINITE);
        }
    }

    /**
     * True only when all six media lists are empty.
     */
    private boolean checkMediaNotMapped(WorkOrder workOrder) {

        boolean canMap = false;

        if (workOrder.media.audios.before.size() == 0 && workOrder.media.audios.after.size() == 0
                && workOrder.media.images.after.size() == 0 && workOrder.media.images.before.size() == 0 &&
                workOrder.media.videos.before.size() == 0 && workOrder.media.videos.after.size() == 0) {
            canMap = true;
        }

        return canMap;
    }

    /**
     * Builds media from attachments whose type and status ids are numeric strings; a non-numeric
     * id throws NumberFormatException. Types other than 1, 2 and 3 are skipped, and any status
     * other than 1 goes to after. Example: type "1" with status "2" adds an after image.
     */
    private void mapAttachmentsToMedia(List<WorkOrderAttachments> attachments) {

        // attachment type: 1 image, 2 audio, 3 video; status 1 means before
        for (WorkOrderAttachments attachment : attachments) {

            int attachmentType = Integer.parseInt(attachment.attachmentTypeId);
            int mediaState = Integer.parseInt(attachment.attachmentStatusId);

            if (attachmentType == 1) {

                if (mediaState == 1) {
                    Image image = new Image(MediaState.BEFORE);
                    image.uploadedAttachment = attachment.uploadedAttachment;
                    image.id = attachment.templateWorkOrderAttchmentId;
                    image.attachmentName = attachment.attachmentName;

                    // Coordinates are copied only when positive, so zero or negative values keep
                    // the image's own defaults.
                    if (attachment.latitude > 0)
                        image.latitude = attachment.latitude;

                    if (attachment.longitude > 0)
                        image.longitude = attachment.longitude;

                    templateWO.media.images.before.add(image);
                } else {
                    Image image = new Image(MediaState.AFTER);
                    image.uploadedAttachment = attachment.uploadedAttachment;
                    image.id = attachment.templateWorkOrderAttchmentId;
                    image.attachmentName = attachment.attachmentName;

                    if (attachment.latitude > 0)
                        image.latitude = attachment.latitude;

                    if (attachment.longitude > 0)
                        image.longitude = attachment.longitude;

                    templateWO.media.images.after.add(image);
                }

            } else if (attachmentType == 2) {

                if (mediaState == 1) {
                    Audio audio = new Audio(MediaState.BEFORE);
                    audio.uploadedAttachment = attachment.uploadedAttachment;
                    audio.id = attachment.templateWorkOrderAttchmentId;
                    audio.attachmentName = attachment.attachmentName;
                    templateWO.media.audios.before.add(audio);
                } else {
                    Audio audio = new Audio(MediaState.AFTER);
                    audio.uploadedAttachment = attachment.uploadedAttachment;
                    audio.id = attachment.templateWorkOrderAttchmentId;
                    audio.attachmentName = attachment.attachmentName;
                    templateWO.media.audios.after.add(audio);
                }

            } else if (attachmentType == 3) {

                if (mediaState == 1) {
                    Video video = new Video(MediaState.BEFORE);
                    video.uploadedAttachment = attachment.uploadedAttachment;
                    video.id = attachment.templateWorkOrderAttchmentId;
                    video.attachmentName = attachment.attachmentName;
                    templateWO.media.videos.before.add(video);
                } else {
                    Video video = new Video(MediaState.AFTER);
                    video.uploadedAttachment = attachment.uploadedAttachment;
                    video.id = attachment.templateWorkOrderAttchmentId;
                    video.attachmentName = attachment.attachmentName;
                    templateWO.media.videos.after.add(video);
                }
            }
        }
    }

    /**
     * Listens for UPDATE_TIME on the local broadcast manager only.
     */
    private void registerTimeSlotReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(updateTimeSlotsReciever,
                new IntentFilter("UPDATE_TIME"));
    }

    private void unregisterTimeSlotReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateTimeSlotsReciever);
    }

    /**
     * Registration is paired with the removal in onStop, so the receiver never outlives the
     * visible screen.
     */
    @Override
    protected void onStart() {
        registerTimeSlotReceiver();
        super.onStart();
    }

    @Override
    protected void onStop() {
        unregisterTimeSlotReceiver();
        super.onStop();
    }

    /**
     * Forwards resume to the layout, then refreshes the media icons only once details are loaded,
     * since the buttons exist only after initUI.
     */
    @Override
    protected void onResume() {

        if (workOrderLayout != null) {
            workOrderLayout.onResume();
        }

        if(templateWO.questionCategories != null)
            manageMediaActions();



        super.onResume();
    }

    /**
     * Forwards destruction to the layout when it was built.
     */
    @Override
    protected void onDestroy() {

        if (workOrderLayout != null) {
            workOrderLayout.onDestroy();
        }

        super.onDestroy();
    }

    /**
     * Forwards low memory to the layout when it was built.
     */
    @Override
    public void onLowMemory() {

        if (workOrderLayout != null) {
            workOrderLayout.onLowMemory();
        }

        super.onLowMemory();
    }

    /**
     * Focus in the layout is cleared before the default back handling.
     */
    @Override
    public void onBackPressed() {

        clearFocusInDetails();
        super.onBackPressed();
    }

    @Override
    public void onEditWorkOrderListener() {

    }

    /**
     * Adds the whole-MiB sizes of before and after videos that have a local path. Example: files
     * of 2.7 MiB and 0.5 MiB give 2 + 0 = 2.
     */
    private double getVideoFilesSize(WorkOrder woObject) {

        double totalSize = 0;

        for (Video video : woObject.media.videos.before) {

            if (video.localPath != null) {
                totalSize += getFileSizeinMB(new File(video.localPath));
            }
        }

        for (Video video : woObject.media.videos.after) {

            if (video.localPath != null) {
                totalSize += getFileSizeinMB(new File(video.localPath));
            }
        }

        return totalSize;
    }

    /**
     * Integer division by 1048576 bytes drops the remainder before the value becomes a double.
     * File.length returns 0 for a missing file.
     */
    private double getFileSizeinMB(File file) {
        long size = (file.length() / 1048576);
        return (double) size;
    }

    /**
     * Deletes the local files for all six media lists; the media records themselves stay in the
     * lists.
     */
    private void deleteContentFiles(WorkOrder woObject) {

        deleteImages(woObject.media.images.before);
        deleteImages(woObject.media.images.after);

        deleteVideos(woObject.media.videos.before);
        deleteVideos(woObject.media.videos.after);

        deleteAudios(woObject.media.audios.before);
        deleteAudios(woObject.media.audios.after);
    }

    /**
     * Skips null lists, empty paths and missing files. localPath is cleared only when the file was
     * actually deleted, so a failed delete keeps its path.
     */
    private void deleteImages(List<Image> images) {

        if(images != null) {
            for (Image image : images) {

                if (!TextUtils.isEmpty(image.localPath)) {

                    File file = new File(image.localPath);

                    if (file.exists()) {

                        YLog.d(TAG, " Delete ImagePath " + image.localPath);

                        if (file.delete()) {
                            image.localPath = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same rule for videos.
     */
    private void deleteVideos(List<Video> videos) {

        if(videos != null) {
            for (Video video : videos) {

                if (!TextUtils.isEmpty(video.localPath)) {

                    File file = new File(video.localPath);

                    if (file.exists()) {

                        YLog.d(TAG, " Delete VideoPath " + video.localPath);

                        if (file.delete()) {
                            video.localPath = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same rule for audio.
     */
    private void deleteAudios(List<Audio> audios) {

        if(audios != null) {
            for (Audio audio : audios) {

                if (!TextUtils.isEmpty(audio.localPath)) {

                    File file = new File(audio.localPath);

                    if (file.exists()) {

                        YLog.d(TAG, " Delete Audio Path " + audio.localPath);

                        if (file.delete()) {
                            audio.localPath = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears focus inside the question layout if it exists; called before leaving, relaunching or
     * submitting.
     */
    private void clearFocusInDetails() {

        if(workOrderLayout != null) {
            workOrderLayout.clearFocus();
        }
    }

    /**
     * Layout resource for this screen; the ids used by the findViewById calls above come from it.
     */
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_template_work_order;
    }

    /**
     * Id of the toolbar inside that layout.
     */
    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }
}

/*
 * Builds a dialog from the stored work order, prefilled with the clocked time, labor hours, work
 * done and notes, and sends the work order off when the positive button is pressed. onCreateDialog
 * sets the workOrder and selection fields, which updateSummary and submitWorkOrder then read. The
 * click writes the edited fields into workOrder first and only then saves and submits it, so the
 * saved copy and the service see the edits. Cancel closes the dialog without changing anything.
 */
package net.brilazo.yottaservices.templatewo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.events.UpdateWorkOrderEvent;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.services.SubmitTemplateWOService;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;

import org.greenrobot.eventbus.EventBus;

/**
 * Summary shown before an in-progress work order is sent: the time clocked, labor hours, the share
 * of work done and notes. Selection 1 completes the work order (10002), selection 2 only updates
 * it on the server (10007). Both hand the stored work order to SubmitTemplateWOService and close
 * the work order screen.
 */
public class WorkOrderSummaryFragment extends DialogFragment {

    public static final int SUMMARY_COMPLETE = 1;
    public static final int SUMMARY_UPDATE = 2;
    private static final String TAG = "WorkOrderSummaryFragment";
    private static final String WORK_ORDER_ID = "WORK_ORDER_ID";
    private static final String SUMMARY_SELECTION = "SUMMARY_SELECTION";

    private WorkOrder workOrder;
    private int selection;

    public static WorkOrderSummaryFragment getInstance(String templateWorkOrderId, int selection) {
        WorkOrderSummaryFragment fragment = new WorkOrderSummaryFragment();
        Bundle bundle = new Bundle();
        bundle.putString(WORK_ORDER_ID, templateWorkOrderId);
        bundle.putInt(SUMMARY_SELECTION, selection);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String workOrderId = getArguments().getString(WORK_ORDER_ID);
        // A missing selection argument defaults to completing the work order.
        selection = getArguments().getInt(SUMMARY_SELECTION, SUMMARY_COMPLETE);
        // The stored copy holds every answer and time slot saved on the work order screen.
        workOrder = new WOController(getActivity()).getWorkOrderForWorkOrderId(workOrderId);
        // When no stored copy exists for the id, the application's current work order is used.
        if (workOrder == null) {
            workOrder = ((YottaApplication) getActivity().getApplication()).getCurrentWO();
        }

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_wo_summary, null);
        TextView totalTime = view.findViewById(R.id.wo_summary_total_time);
        final EditText laborHours = view.findViewById(R.id.wo_summary_labor_hours);
        final EditText workDone = view.findViewById(R.id.wo_summary_work_done);
        final EditText notes = view.findViewById(R.id.wo_summary_notes);

        int totalDuration = workOrder.getTotalDuration();
        totalTime.setText(Utils.getDurationString(totalDuration));
        // Labor hours start from the clocked time, in hours with two decimals.
        laborHours.setText(String.format(Locale.ENGLISH, "%.2f", totalDuration / 3600.0));
        if (selection == SUMMARY_COMPLETE) {
            // The work-done field is hidden when completing because updateSummary sets 100 in that
            // case.
            view.findViewById(R.id.wo_summary_work_done_holder).setVisibility(View.GONE);
        } else if (workOrder.percentageOfWorkDone > 0) {
            workDone.setText(String.format(Locale.ENGLISH, "%d", workOrder.percentageOfWorkDone));
        }
        notes.setText(workOrder.notes);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(selection == SUMMARY_COMPLETE ? R.string.wo_summary_complete_title : R.string.wo_summary_update_title);
        builder.setView(view);
        builder.setPositiveButton(selection == SUMMARY_COMPLETE ? R.string.wo_summary_complete : R.string.wo_summary_update,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fields are read at click time, so any edits the user typed are the
                        // ones saved.
                        updateSummary(laborHours.getText().toString(), workDone.getText().toString(),
                                notes.getText().toString());
                        submitWorkOrder();
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    /**
     * Text that does not parse leaves the earlier value in place.
     */
    private void updateSummary(String hours, String done, String comments) {
        if (!TextUtils.isEmpty(hours)) {
            try {
                // Input is rewritten with two decimals and an English point, so "1.5" is stored as
                // "1.50".
                workOrder.laborHours = String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(hours));
            } catch (NumberFormatException e) {
                YLog.e(TAG, e);
            }
        }
        if (selection == SUMMARY_COMPLETE) {
            // Completing always records 100, whatever the hidden field holds.
            workOrder.percentageOfWorkDone = 100;
        } else if (!TextUtils.isEmpty(done)) {
            try {
                // Values above 100 are capped, so "150" is stored as 100.
                workOrder.percentageOfWorkDone = Math.min(100, Integer.parseInt(done));
            } catch (NumberFormatException e) {
                YLog.e(TAG, e);
            }
        }
        // Notes are always replaced, and an emptied field clears them.
        workOrder.notes = comments;
    }

    /**
     * Marks the work order as being submitted (so it cannot be reopened meanwhile), saves it and
     * hands it to the submission service.
     */
    private void submitWorkOrder() {
        workOrder.isWoInSubmission = true;
        ((YottaApplication) getActivity().getApplication()).setCurrentWO(workOrder);
        new WOController(getActivity()).saveWorkOrder(workOrder);
        // Screens listening for this event refresh their work order lists.
        EventBus.getDefault().post(new UpdateWorkOrderEvent());

        Intent submitIntent = new Intent(getActivity(), SubmitTemplateWOService.class);
        submitIntent.putExtra("WORK_ORDER_ID", workOrder.templateWorkOrderId);
        submitIntent.putExtra("WORK_ORDER_SUBMISSION", selection == SUMMARY_COMPLETE ? 10002 : 10007);
        // From API 26 a service started while the app may be in the background must be started as
        // a foreground service.
        if (Build.VERSION.SDK_INT >= 26) {
            getActivity().startForegroundService(submitIntent);
        } else {
            getActivity().startService(submitIntent);
        }
        // The work order screen closes right after the hand-off, leaving the service to finish the
        // submission.
        getActivity().finish();
    }
}

/*
 * Dialog that asks for a note before a work-order action: reject, cancel, return, review-complete
 * or send-back. The mode passed to newInstance picks the title and the positive button label. The
 * positive button passes the mode and the note to the WOActivityChangeListener only when the note
 * has non-blank text; otherwise it shows a toast. The listener must be set before the dialog is
 * used.
 */
package net.brilazo.yottaservices.templatewo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import net.brilazo.yottaservices.R;

/**
 * fragment class to update workorders with notes
 */
public class WorkOrderNotesFragment extends DialogFragment {

    /**
     * Mode codes stored in the arguments and echoed back as the mode in onActivityChanged.
     */
    public static final int REJECT_WORKORDER = 1;
    public static final int CANCEL_WORKORDER = 2;
    public static final int RETURN_WORKORDER = 3;
    public static final int REVIEW_COMPLETED_WORKORDER = 4;
    public static final int SENDBACK_WORKORDER = 5;
    private static final String WORKORDER_TYPE = "WOTYPE";
    private int fragmentState;
    private WOActivityChangeListener changeListener;
    private EditText notes;

    public void setWOChangeListener(WOActivityChangeListener listener) {
        changeListener = listener;
    }

    public WorkOrderNotesFragment() {
    }

    public static WorkOrderNotesFragment newInstance(int workOrderState) {
        WorkOrderNotesFragment wonFragment = new WorkOrderNotesFragment();
        Bundle inspFragmentBundle = new Bundle();
        inspFragmentBundle.putInt(WORKORDER_TYPE, workOrderState);
        wonFragment.setArguments(inspFragmentBundle);
        return wonFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The arguments must be set. A missing key reads as 0, which matches no branch, leaving
        // the title unset and the label null.
        fragmentState = getArguments().getInt(WORKORDER_TYPE);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        String btnLabel = null;

        if (fragmentState == REJECT_WORKORDER) {
            builder.setTitle(getResources().getString(R.string.reject_wo));
            btnLabel = getResources().getString(R.string.reject);
        } else if (fragmentState == CANCEL_WORKORDER) {
            builder.setTitle(getResources().getString(R.string.cancel_wo));
            btnLabel = getResources().getString(R.string.yes);
        } else if (fragmentState == REVIEW_COMPLETED_WORKORDER) {
            builder.setTitle(getResources().getString(R.string.close_wo));
            btnLabel = getResources().getString(R.string.approve);
        } else if (fragmentState == RETURN_WORKORDER) {
            builder.setTitle(getResources().getString(R.string.return_wo));
            btnLabel = getResources().getString(R.string.returnWo);
        } else if (fragmentState == SENDBACK_WORKORDER) {
            builder.setTitle(getResources().getString(R.string.sendback_wo));
            btnLabel = getResources().getString(R.string.sendBackWo);
        }
        View dialogview = inflater.inflate(R.layout.fragment_result_inspection, null);
        builder.setView(dialogview)
                .setPositiveButton(btnLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Trimming rejects whitespace-only notes: "  " fails while " ok " passes,
                        // but the untrimmed text is what gets sent. The dialog closes on this
                        // click either way, so a blank note closes it with only the toast.
                        if (notes.getText().toString().trim().length() > 0) {
                            changeListener.onActivityChanged(fragmentState, notes.getText().toString());
                        } else {
                            Toast.makeText(getActivity(), R.string.notes_invalid_wo, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // This goes through the dialog's cancel path instead of calling the
                        // listener, so No reports nothing.
                        WorkOrderNotesFragment.this.getDialog().cancel();
                    }
                });
        // notes is looked up after the buttons are configured, which still precedes any click that
        // reads it.
        notes = (EditText) dialogview.findViewById(R.id.inspection_notes);
        return builder.create();
    }

    /**
     * callback to notify action on Workorder call
     */
    public interface WOActivityChangeListener {
        void onActivityChanged(int mode, String value);
    }
}

/*
 * Asks the user for notes before an inspection is approved, sent back for re-inspection or
 * returned. newInstance packs the state, entity id and step into the arguments, and onCreateDialog
 * reads the state to pick the dialog title and positive button text. A positive click with
 * non-blank notes passes the state and the notes to the listener; blank notes only show a toast.
 * The listener has to be set through setInspectionChangeListener before the positive button is
 * pressed.
 */
package net.brilazo.yottaservices.inspection.fragments;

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
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.model.UserProfile;

public class InspectionNotesFragment extends DialogFragment {

    /**
     * Action codes passed to newInstance and returned unchanged to the listener with the notes.
     */
    public static final int APPROVE_INSPECTION = 1;
    public static final int RE_INSPECTION = 2;
    public static final int RETURN_INSPECTION = 3;

    /**
     * Argument keys; the id and the step are stored, but only the state is read in this dialog.
     */
    private static final String INSPECTION_ID = "insepction_id";
    private static final String INSPECTION_STATE = "insepction_state";
    private static final String INSPECTION_STEP = "insepction_step";

    /**
     * Stays null until setInspectionChangeListener is called.
     */
    private InspectionActivityChangeListener changeListener;
    private int fragmentState;
    private EditText notes;
    private UserProfile profile;

    public interface InspectionActivityChangeListener {
        public void onActivityChanged(int state, String notes);
    }

    public void setInspectionChangeListener(InspectionActivityChangeListener listener) {
        changeListener = listener;
    }

    public static InspectionNotesFragment newInstance(int state, int entityId,
                                                      int step) {
        InspectionNotesFragment notesFragment = new InspectionNotesFragment();
        Bundle args = new Bundle();
        args.putInt(INSPECTION_STATE, state);
        args.putInt(INSPECTION_ID, entityId);
        args.putInt(INSPECTION_STEP, step);
        notesFragment.setArguments(args);
        return notesFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Any value other than the three codes leaves the title unset and the positive button text
        // null.
        fragmentState = getArguments().getInt(INSPECTION_STATE);
        profile = ((YottaApplication) getActivity().getApplication()).getProfile();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        String positiveText = null;

        if (fragmentState == APPROVE_INSPECTION) {
            builder.setTitle(profile.literals.lbl_approve_inspection);
            positiveText = getResources().getString(R.string.approve);
        } else if (fragmentState == RE_INSPECTION) {
            builder.setTitle(profile.literals.lbl_re_inspect);
            // Re-inspection uses the same profile literal for both title and button text.
            positiveText = profile.literals.lbl_re_inspect;
        } else if (fragmentState == RETURN_INSPECTION) {
            builder.setTitle(profile.literals.lbl_return_inspection);
            positiveText = getResources().getString(R.string.return_w);
        }

        View dialogView = inflater.inflate(R.layout.fragment_result_inspection, null);

        builder.setView(dialogView)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Notes made only of spaces count as empty; valid notes are passed on
                        // untrimmed. The dialog closes after the click in either case.
                        if (notes.getText().toString().trim().length() > 0) {
                            changeListener.onActivityChanged(fragmentState,
                                    notes.getText().toString());
                        } else {
                            Toast.makeText(
                                            getActivity(),
                                            profile.literals.lbl_notes_invalid,
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancels the dialog that this fragment owns, not a separate builder
                        // instance.
                        InspectionNotesFragment.this.getDialog().cancel();
                    }
                });
        // The field is looked up after the click handlers are registered, which works because the
        // handlers read it only when a button is pressed.
        notes = (EditText) dialogView.findViewById(R.id.inspection_notes);
        return builder.create();
    }
}

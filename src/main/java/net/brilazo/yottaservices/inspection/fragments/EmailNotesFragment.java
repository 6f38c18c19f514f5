package net.brilazo.yottaservices.inspection.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import net.brilazo.yottaservices.R;

/**
 * Dialog that collects the notes sent with an e-mail and reports them to the listener. The notes
 * may be empty.
 */
public class EmailNotesFragment extends DialogFragment {

    private static final String ALLOW_GROUP_EMAILS = "allow_group_emails";

    private EmailNotesChangeListener changeListener;
    private EditText notes;

    public interface EmailNotesChangeListener {
        void onActivityChanged(int checkedStatus, String notes);
    }

    /**
     * Should be called before the user confirms. If it is not set, for example after the dialog
     * is recreated, the activity is used when it implements the listener.
     */
    public void setEmailNotesChangeListener(EmailNotesChangeListener listener) {
        changeListener = listener;
    }

    /**
     * allowGroupEmails is the profile's group e-mail flag (1 = on); it is passed back unchanged as
     * checkedStatus.
     */
    public static EmailNotesFragment newInstance(int allowGroupEmails) {
        EmailNotesFragment notesFragment = new EmailNotesFragment();
        Bundle args = new Bundle();
        args.putInt(ALLOW_GROUP_EMAILS, allowGroupEmails);
        notesFragment.setArguments(args);
        return notesFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final int allowGroupEmails = getArguments().getInt(ALLOW_GROUP_EMAILS);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_result_inspection, null);
        notes = (EditText) dialogView.findViewById(R.id.inspection_notes);

        builder.setTitle(R.string.email_notes_title)
                .setView(dialogView)
                .setPositiveButton(R.string.send_email, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EmailNotesChangeListener listener = resolveListener();
                        if (listener != null) {
                            listener.onActivityChanged(allowGroupEmails, notes.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EmailNotesFragment.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }

    private EmailNotesChangeListener resolveListener() {
        if (changeListener != null) {
            return changeListener;
        }
        if (getActivity() instanceof EmailNotesChangeListener) {
            return (EmailNotesChangeListener) getActivity();
        }
        return null;
    }
}

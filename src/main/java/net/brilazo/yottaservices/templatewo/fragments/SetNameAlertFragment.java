/*
 * Shows a dialog that asks for a media item's name and reports Save, Delete or Edit to a
 * SaveNameListener, together with the request code read from the arguments. The name field is
 * prefilled from the arguments. A text watcher and onResume keep the Save and Edit buttons
 * disabled while the name is empty. The listener must be set through setSaveNameListener before
 * any button is pressed or the dialog is cancelled, because the callbacks call it without a null
 * check.
 */
package net.brilazo.yottaservices.templatewo.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import net.brilazo.yottaservices.R;

public class SetNameAlertFragment extends DialogFragment {

    /**
     * Prefix for the default name when no MEDIA_NAME is given; with index 3 the field starts as
     * "noname_3".
     */
    private final String noName = "noname";
    private SaveNameListener saveNameListener;
    private EditText name;
    private Dialog dialog;
    private int requestCode;
    /**
     * Argument key for the number appended to the default name; it is read only when MEDIA_NAME is
     * absent.
     */
    public static String MEDIA_INDEX = "media_index";

    public SetNameAlertFragment() {
    }

    public void setSaveNameListener(SaveNameListener listener) {
        saveNameListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The arguments must be set. A missing MEDIA_MODE reads as 0, which matches none of the
        // editing codes below. The code is echoed in every callback so the caller knows which
        // media the answer belongs to.
        requestCode = getArguments().getInt("MEDIA_MODE");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogview = inflater.inflate(R.layout.fragment_set_name_alert, null);

        name = (EditText) dialogview.findViewById(R.id.media_name);
        String mediaName = getArguments().getString("MEDIA_NAME");
        int index = getArguments().getInt(MEDIA_INDEX);

        if (mediaName != null)
            name.setText(mediaName);
        else
            name.setText(String.format(Locale.ENGLISH, "%s_%d", noName, index));
        // The watcher is attached after the prefill, so setting the initial text does not fire it;
        // the starting button state is set in onResume instead.
        name.addTextChangedListener(textWatcher);

        builder.setView(dialogview);
        builder.setMessage(R.string.media_name)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Blank text sends nothing. The AlertDialog still closes on this click
                        // either way.
                        if(!TextUtils.isEmpty(name.getText()))
                            saveNameListener.onDialogPositiveClick(name.getText().toString(), requestCode);
                    }
                })
                .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Delete reports only the request code; no name goes back.
                        saveNameListener.onDialogNegativeClick(requestCode);
                    }
                });

        // media request codes that support editing
        if (requestCode == 1001 ||
                requestCode == 1000 ||
                requestCode == 1007 ||
                requestCode == 1006) {
            builder.setNeutralButton(R.string.edit_image, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveNameListener.onDialogNeutralClick(name.getText().toString(), requestCode);
                }
            });
        }
        builder.setCancelable(false);
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // name is null until onCreateDialog has run. By onResume the dialog is shown, so getButton
        // returns the real buttons. This step only disables them; enabling them again is left to
        // the watcher.
        if (name != null) {
            if (TextUtils.isEmpty(name.getText())) {
                setChangeActions(false);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel is reported exactly like Delete, so the listener handles both through one path.
        saveNameListener.onDialogNegativeClick(requestCode);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            setEditable(s.toString());
        }
    };

    /**
     * callback when save name is invoked
     */
    public interface SaveNameListener {
        void onDialogPositiveClick(String mediaName, int code);

        void onDialogNegativeClick(int requestCode);

        void onDialogNeutralClick(String mediaName, int code);
    }

    /**
     * Empty text disables the buttons and anything else enables them: deleting the last character
     * greys out Save, and typing one character enables it again.
     */
    private void setEditable(String textToSearch) {
        if (TextUtils.isEmpty(textToSearch)) {
            setChangeActions(false);
        } else
            setChangeActions(true);
    }

    /**
     * Save and, when getButton returns one, Edit are toggled together so both follow the same
     * rule. This needs dialog to be created and shown first.
     */
    private void setChangeActions(boolean enable) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enable);
        Button btnNeutral = (((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL));
        if (btnNeutral != null) {
            (((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL)).setEnabled(enable);
        }
    }
}

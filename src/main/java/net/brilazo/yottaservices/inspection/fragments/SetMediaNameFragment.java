/*
 * Asks for a name for a media item and reports the user's choice to a SaveNameListener supplied by
 * the caller. The mode and the optional starting name come from the fragment arguments. The mode
 * picks the default name, the message, the label of the negative button and whether an edit-image
 * button appears. A text watcher enables or disables the save and edit buttons, so an empty name
 * cannot be confirmed. The listener must be set before the dialog is shown, since every callback
 * calls it without a null check.
 */
package net.brilazo.yottaservices.inspection.fragments;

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

public class SetMediaNameFragment extends DialogFragment {
    private SaveNameListener saveNameListener;
    private EditText name;
    private int requestCode;
    /**
     * Argument key for the number appended to the default name.
     */
    public static String MEDIA_INDEX = "media_index";
    private Dialog dialog;

    public void setSaveNameListener(SaveNameListener saveNameListener) {
        this.saveNameListener = saveNameListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // getInt returns 0 when the argument is absent, and 0 matches none of the modes handled
        // below.
        requestCode = getArguments().getInt("MEDIA_MODE");
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_set_name_alert, null);
        name = view.findViewById(R.id.media_name);
        String fileName = getArguments().getString("MEDIA_NAME");
        int index = getArguments().getInt(MEDIA_INDEX);
        // A given name wins. Otherwise mode 200 with index 3 gives "video_3". Mode 1803, or any
        // mode other than 100, 200 or 300, leaves the field empty.
        if(fileName != null) {
            name.setText(fileName);
        }
        else {
            // Default name from the media mode: 100 image, 200 video, 300 audio
            if(requestCode == 100) {
                name.setText(String.format(Locale.ENGLISH, "%s_%d", "image", index));
            }
            else if (requestCode == 200) {
                name.setText(String.format(Locale.ENGLISH, "%s_%d", "video", index));
            }
            else if (requestCode == 300) {
                name.setText(String.format(Locale.ENGLISH, "%s_%d", "audio", index));
            }
        }

        // Attached after the text is filled in, because the dialog field is still null here and
        // running setChangeActions now would fail.
        name.addTextChangedListener(textWatcher);

        builder.setView(view);

        // 1803: renaming an existing media item
        if(requestCode == 1803) {
            builder.setMessage(R.string.update_media_name);
            builder
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    saveNameListener.onDialogNegativeClick(requestCode);
                }
            });
        }
        else {
            builder.setMessage(R.string.media_name);
            builder .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    saveNameListener.onDialogNegativeClick(requestCode);
                }
            });
        }

        builder
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // An empty name does not reach the listener.
                        if(!TextUtils.isEmpty(name.getText()))
                            saveNameListener.onDialogPositiveClick(name.getText().toString(), requestCode);
                    }
                });

        // The edit-image button exists only in mode 100, so setChangeActions must allow it to be
        // absent.
        if(this.requestCode ==  100) {
            builder
                    .setNeutralButton(R.string.edit_image, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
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
        // The watcher fires only on later edits, so an empty starting name (mode 1803 with no
        // name, for example) must disable the buttons here, once the dialog and its buttons exist.
        if(name != null) {
            if (TextUtils.isEmpty(name.getText()))
                setChangeActions(false);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        saveNameListener.onDialogNegativeClick(requestCode);
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            setEditable(editable.toString());
        }
    };

    /**
     * Implemented by the caller; every callback passes requestCode, so one listener can serve
     * several modes.
     */
    public interface SaveNameListener {
        public void onDialogPositiveClick(String text, int requestCode);
        public void onDialogNeutralClick(String text, int requestCode);
        public void onDialogNegativeClick(int requestCode);
    }

    private void setEditable(String text) {
        if (TextUtils.isEmpty(text)) {
            setChangeActions(false);
        } else {
            setChangeActions(true);
        }
    }

    private void setChangeActions(boolean enable) {
        // Assumes the dialog has been created and shown; the positive button is always added, so
        // it is not null-checked.
        Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setEnabled(enable);

        Button neutralButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);

        if(neutralButton != null)
            neutralButton.setEnabled(enable);
    }
}

/*
 * Shows a dialog that collects closing notes, the site in-charge's name and a signature for the
 * application's current inspection, then either submits it through a background service or keeps
 * it locally. The inspection is read from the application when the dialog is built, and the
 * listeners below change it in place. Each change goes back through saveInspection, which persists
 * it with the controller and stores it again as the current inspection. Editing either text field
 * deletes an existing signature file unless the inspection allows keeping it, so a signature
 * always matches the text it was given over. The signature comes from a separate activity and is
 * read back in onActivityResult.
 */
package net.brilazo.yottaservices.inspection.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.activities.SignatureActivity;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.events.UpdateInspectionsEvent;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.services.SubmitInspectionService;
import net.brilazo.yottaservices.utils.NetworkConnection;

import org.greenrobot.eventbus.EventBus;

public class SendInspectionFragment extends DialogFragment {

    /**
     * Request code for the signature activity; onActivityResult accepts a result only when it
     * carries this code together with the custom result code below, not RESULT_OK.
     */
    public static final int INSPECTION_SIGNATURE_REQUEST_CODE = 12001;
    public static final int INSPECTION_SIGNATURE_RESULT_CODE =  12002;
    InspectionController controller;
    private EditText notes;
    private EditText inchargeName;
    private ImageView signature;
    /**
     * Shared by every listener in the dialog and changed in place; taken from the application in
     * onCreateDialog before any listener can run.
     */
    Inspection localInspection;
    YottaApplication app;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_send_inspection, null);
        builder.setView(view)
                .setPositiveButton(R.string.save_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        submitInspection();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                          // Cancel saves only fields that are not empty, so clearing a field and
                          // then cancelling leaves the previously stored value unchanged.
                          if(!TextUtils.isEmpty(notes.getText().toString())) {
                              localInspection.notes = notes.getText().toString();
                          }

                          if(!TextUtils.isEmpty(inchargeName.getText().toString())) {
                              localInspection.siteInchargeName = inchargeName.getText().toString();
                          }

                        saveInspection(localInspection);
                        getDialog().cancel();
                    }
                });


        // The application and controller are set here, before any listener can call
        // saveInspection, which depends on both.
        app = (YottaApplication) getActivity().getApplication();
        builder.setMessage(app.getProfile().literals.lbl_message_submit_inspection);
        controller = new InspectionController(getActivity());

        localInspection = app.getCurrentInspection();
        notes = view.findViewById(R.id.inspection_notes);
        inchargeName = view.findViewById(R.id.inspection_acc);

        // The watchers are attached before the stored text is filled in below, so that filling in
        // runs them too.
        notes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filling in the stored notes passes the same string, so opening the dialog does
                // not delete the signature; only a real edit does.
                if(!s.toString().equals(localInspection.notes)) {
                    if(!localInspection.keepSignAfterModification) {
                        if (localInspection.siteInchargeLocalUrl != null) {
                            File file = new File(localInspection.siteInchargeLocalUrl);
                            if (file.exists()) {
                                file.delete();
                            }
                            // Clearing the path lets the signature view start a new capture and
                            // makes submit refuse until the inspection is signed again.
                            localInspection.siteInchargeLocalUrl = null;
                            saveInspection(localInspection);
                            signature.setImageResource(R.drawable.sign);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        inchargeName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as for the notes: any change from the stored name deletes the
                // signature file, unless the inspection keeps signatures after modification.
                if(!s.toString().equals(localInspection.siteInchargeName)) {
                    if(!localInspection.keepSignAfterModification) {
                        if (localInspection.siteInchargeLocalUrl != null) {
                            File file = new File(localInspection.siteInchargeLocalUrl);
                            if (file.exists()) {
                                file.delete();
                            }
                            localInspection.siteInchargeLocalUrl = null;
                            saveInspection(localInspection);
                            signature.setImageResource(R.drawable.sign);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        if (localInspection.notes != null)
            notes.setText(localInspection.notes);

        if (localInspection.siteInchargeName != null)
            inchargeName.setText(localInspection.siteInchargeName);

        // Looked up only after the fields are filled in; the equality checks in the watchers keep
        // that step from reaching the signature view.
        signature = view.findViewById(R.id.inspection_signature);

        // If the stored path points to a file that no longer exists, setImageViewFromPath does
        // nothing and the view keeps its layout image.
        if (localInspection.siteInchargeLocalUrl != null) {
            setImageViewFromPath(signature, localInspection.siteInchargeLocalUrl);
        }
        else
            signature.setImageResource(R.drawable.sign);

        signature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Capture is allowed only while no signature exists and both fields are filled.
                // Filling a field after signing would change its text and delete the signature.
                if(TextUtils.isEmpty(localInspection.siteInchargeLocalUrl)) {
                    if(!TextUtils.isEmpty(notes.getText().toString()) && !TextUtils.isEmpty(inchargeName.getText().toString())) {
                        Intent intent = new Intent(getActivity(), SignatureActivity.class);
                        startActivityForResult(intent, INSPECTION_SIGNATURE_REQUEST_CODE);
                    }
                    else {
                        Toast.makeText(getActivity(), R.string.incharge_empty, Toast.LENGTH_SHORT).show();
                    }

                }
                else {
                    Toast.makeText(getActivity(), app.getProfile().literals.lbl_inspection_already_signed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        Dialog dialog = builder.create();
        // Touches outside the dialog do not close it, so typed notes are not lost by accident.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Submits only when online and when notes, name and signature are all present. Otherwise it
     * shows the first missing item, or, when offline, saves whatever is filled in.
     */
    private void submitInspection() {

        if(NetworkConnection.isConnectedToNetwork(getActivity())){
            if(!TextUtils.isEmpty(notes.getText().toString()) && !TextUtils.isEmpty(localInspection.siteInchargeLocalUrl) && !TextUtils.isEmpty(inchargeName.getText().toString())) {
                localInspection.notes = notes.getText().toString();
                localInspection.siteInchargeName = inchargeName.getText().toString();

                UserProfile profile = app.getProfile();
                if(profile != null) {
                    localInspection.createdBy = profile.userId;
                    localInspection.lastSubmittedBy = profile.userId;
                }
                // The flag is set and saved before the service starts. The host activity is
                // finished right after.
                localInspection.isSubmissionInProcess = true;
                saveInspection(localInspection);
                app.setCurrentInspection(localInspection);

                Intent intent = new Intent(getActivity(), SubmitInspectionService.class);
                intent.putExtra("INSPECTION_SUBMISSION", 11001);

                // Oreo and above require the service to be started as a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getActivity().startForegroundService(intent);
                }else
                    getActivity().startService(intent);

                getDialog().cancel();
                getActivity().finish();
            }
            else {
                // Checked in this order: notes, then name, then signature. Only the first missing
                // item is reported, so with empty notes and no signature the user sees only the
                // comments message.
                if(TextUtils.isEmpty(notes.getText().toString())) {
                    Toast.makeText(getActivity(), R.string.invalid_comments, Toast.LENGTH_SHORT).show();
                }
                else if(TextUtils.isEmpty(inchargeName.getText().toString())) {
                    Toast.makeText(getActivity(), R.string.invalid_incharge_name, Toast.LENGTH_SHORT).show();
                }
                else if(TextUtils.isEmpty(localInspection.siteInchargeLocalUrl)) {
                    Toast.makeText(getActivity(), R.string.incharge_signature_missing, Toast.LENGTH_SHORT).show();
                }
            }
        }
        else {
            Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            // Offline, non-empty fields are kept the same way as on cancel, and a local-update
            // event is posted so subscribers can refresh their lists.
            if(!TextUtils.isEmpty(notes.getText().toString())) {
                localInspection.notes = notes.getText().toString();
            }
            if(!TextUtils.isEmpty(inchargeName.getText().toString())) {
                localInspection.siteInchargeName = inchargeName.getText().toString();
            }
            saveInspection(localInspection);
            UpdateInspectionsEvent event = new UpdateInspectionsEvent();
            event.isLocalUpdate = true;
            EventBus.getDefault().post(event);
        }

    }

    /**
     * Persists through the controller and then stores the same object as the application's current
     * inspection, keeping both in step after every change.
     */
    private void saveInspection(Inspection inspection) {
        controller.saveInspection(inspection);
        app.setCurrentInspection(inspection);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data or without a "sign_path" extra is ignored, so the inspection keeps
        // having no signature.
        if(requestCode ==  INSPECTION_SIGNATURE_REQUEST_CODE && resultCode == INSPECTION_SIGNATURE_RESULT_CODE) {
            if(data != null) {
                String signPath = data.getStringExtra("sign_path");
                if(signPath != null ) {
                    localInspection.siteInchargeLocalUrl = signPath;
                    setImageViewFromPath(signature, localInspection.siteInchargeLocalUrl);
                    saveInspection(localInspection);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads only when the file exists. fit() scales the image to the view, and NO_CACHE skips
     * Picasso's memory cache, so a new signature at a path already shown is read again from disk.
     */
    private void setImageViewFromPath(ImageView view, String signaturePath) {
        File image = new File(signaturePath);
        if (image.exists()) {
            Picasso.get()
                    .load(image)
                    .fit()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(view);
        }
    }
}

/*
 * Collects an inspection's name, model, zone and site, either for a new inspection or for the one
 * currently held by the application, and hands the result to the host activity. onAttach starts a
 * background HandlerThread, and init sends it message 1, which builds the controllers and spinner
 * adapters off the main thread and then posts updateUI to fill the views. Zone selection rebuilds
 * the site list, and model selection only records whether the chosen model differs from the loaded
 * one. Pressing OK runs setInspectionMetaData, which validates the fields, copies them into the
 * inspection and stores it in the application. When an existing inspection's model changed, a
 * confirmation leads to message 2, which deletes the attachment files on the worker and then
 * applies the new model on the main thread.
 */
package net.brilazo.yottaservices.inspection.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.adapter.SitesListAdapter;
import net.brilazo.yottaservices.adapter.ZonesListAdapter;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.controller.ProfileController;
import net.brilazo.yottaservices.controller.ZoneController;
import net.brilazo.yottaservices.enums.InspectionState;
import net.brilazo.yottaservices.enums.QuestionTypes;
import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.fragments.BaseFragment;
import net.brilazo.yottaservices.inspection.adapters.InspectionsModelAdapter;
import net.brilazo.yottaservices.inspection.listeners.InspectionDataChangedListener;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.model.Audio;
import net.brilazo.yottaservices.model.Image;
import net.brilazo.yottaservices.model.Question;
import net.brilazo.yottaservices.model.QuestionCategory;
import net.brilazo.yottaservices.model.Site;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.model.Video;
import net.brilazo.yottaservices.model.Zone;
import net.brilazo.yottaservices.projectInspections.model.ProjectInspection;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.Utils;

public class InspectionMetaDataFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Host activity, cast in onAttach; it receives the finished inspection through
     * onMetaDataEdited, at most once per fragment because of the processed flag.
     */
    private InspectionDataChangedListener medaDatalistener;

    private InspectionController controller;
    private ZoneController zoneController;

    private Inspection currentInspection;

    private EditText inspectionName;
    private EditText inspectionModel;
    private Spinner inspectionType;
    private Spinner inspectionZone;
    private Spinner inspectionSite;

    private ZonesListAdapter zonesAdapter;
    private SitesListAdapter sitesAdapter;
    private InspectionsModelAdapter inspectionAdapter;

    /**
     * Worker handler and its thread are created in onAttach, before onCreateView sends the first
     * message, and the thread is quit in onDetach.
     */
    private ServiceHandler mServiceHandler;
    private HandlerThread thread;
    /**
     * Set to true only in updateUI when an existing inspection was loaded; together with
     * isModelChanged it decides whether OK shows the model-change confirmation.
     */
    private boolean isInEditMode = false;
    private boolean isModelChanged = false;
    /**
     * Becomes true once the inspection has been passed to the listener; later OK clicks then
     * return without doing anything.
     */
    private boolean processed;

    /**
     * Model id of the inspection as loaded. It stays null for a new inspection, and the model
     * selector then applies each pick immediately instead of deferring it.
     */
    private String inspectionModelId;
    /**
     * Spinner position of a deferred model choice; read by changeModelForInspection after the user
     * confirms.
     */
    private int selectedModelPos = 0;

    private UserProfile profile;

    private Handler mainHandler;

    /**
     * Index of the service in use, read from preferences; it chooses where the model adapter takes
     * its models from.
     */
    private int service;

    private ProgressBar progressBar;
    private LinearLayout container;

    private YottaApplication app;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement the listener, otherwise attaching fails at once rather than at
        // the first callback.
        if (context instanceof InspectionDataChangedListener) {
            medaDatalistener = (InspectionDataChangedListener) context;
        } else {
            throw new IllegalStateException("Activity must implement fragment's InspectionDataChanedListener.");
        }

        // Background priority keeps the adapter loading and file deletion off the UI thread's
        // scheduling.
        thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        Looper looper = thread.getLooper();
        mServiceHandler = new ServiceHandler(looper);

        // Posts results from the worker back to the UI thread, where the views may be touched.
        mainHandler = new Handler(getActivity().getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_inspection_metadata,
                container, false);

        // A null inspection means a new one is being created; updateUI builds it later, so the
        // title is only set when editing.
        currentInspection = getYottaApplication().getCurrentInspection();

        if (currentInspection != null) {
            AppCompatActivity supportActionBar = ((AppCompatActivity) getActivity());
            ActionBar actionBar = supportActionBar.getSupportActionBar();
            actionBar.setTitle(currentInspection.inspectionName);
        }
        app = getYottaApplication();
        init(mView);
        return mView;
    }

    private void init(View mView) {
        progressBar = (ProgressBar) mView.findViewById(R.id.progess_loading);
        container = (LinearLayout) mView.findViewById(R.id.main_container);
        // Content stays hidden until updateUI has filled the spinners and calls
        // showProgress(false).
        showProgress(true);

        // Falls back to the inspection service index when the preference has never been stored.
        service = PrefManager.getInt(getActivity(), "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_INSPECTION.getIndex());
        mView.findViewById(R.id.inspection_meta_data_edit_ok)
                .setOnClickListener(this);
        profile = app.getProfile();
        // Loads the profile from storage when the application has none cached, and caches it for
        // later screens.
        if (profile == null) {
            profile = new ProfileController(getActivity()).getProfile();
            app.setProfile(profile);
        }

        inspectionName = (EditText) mView.findViewById(R.id.inspection_name);
        inspectionModel = (EditText) mView.findViewById(R.id.inspection_model);
        inspectionType = (Spinner) mView.findViewById(R.id.inspection_type);
        inspectionZone = (Spinner) mView.findViewById(R.id.inspection_zone);
        inspectionSite = (Spinner) mView.findViewById(R.id.inspection_site);

        TextView serverMessageView = (TextView) mView.findViewById(R.id.textView1);
        serverMessageView.setText(profile.literals.lbl_info_inspectied_in_current_qurter);

        // Listeners are attached before any adapter exists; setting the adapters in updateUI is
        // what first fires them.
        inspectionType.setOnItemSelectedListener(inspectionModelSelector);
        inspectionSite.setOnItemSelectedListener(inspectionSiteSelector);
        inspectionZone.setOnItemSelectedListener(inspectionZoneSelector);

        // Message 1 makes the worker build the controllers and adapters, then post updateUI.
        Message msg = mServiceHandler.obtainMessage();
        msg.what = 1;
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Each zone pick rebuilds the site spinner so that it only lists sites of that zone.
     */
    private AdapterView.OnItemSelectedListener inspectionZoneSelector = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            setCurrentZone(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private AdapterView.OnItemSelectedListener inspectionSiteSelector = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {

            sitesAdapter.getItem(pos);

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Defers model changes on an existing inspection. With a loaded id "A", picking an item with
     * id "B" sets isModelChanged and remembers pos, and nothing is applied until OK. Picking "A"
     * again clears the flag. With no loaded id, the pick is applied at once through changeModel.
     */
    private AdapterView.OnItemSelectedListener inspectionModelSelector = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {

            if (inspectionModelId != null && !(inspectionModelId.equalsIgnoreCase((inspectionAdapter.getItem(pos)).accountInspectionModelId))) {
                isModelChanged = true;
                selectedModelPos = pos;
            } else {
                isModelChanged = false;
                if (inspectionModelId == null) {
                    changeModel(pos);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Shows either the progress bar or the form, never both.
     */
    private void showProgress(boolean showProgress) {
        if (showProgress) {
            progressBar.setVisibility(View.VISIBLE);
            container.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
        }
    }

    protected String getCurrentTime() {
        long time = System.currentTimeMillis();
        // The pattern starts with a space, so the returned text begins with one, followed by
        // milliseconds after the seconds.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                " yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        return simpleDateFormat.format(new Date(time));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.inspection_meta_data_edit_ok:
                setInspectionMetaData();
                break;
        }
    }

    private void setInspectionMetaData() {

        // Stops a second submission after the listener has already received the inspection.
        if (processed) {
            return;
        }
        String name = inspectionName.getText().toString();

        // Names from 1 to 999 characters are accepted and copied into both description and name;
        // an empty name or one of 1000 or more characters shows a toast and aborts.
        if (!TextUtils.isEmpty(name) && name.length() < 1000) {
            currentInspection.description = name;
            currentInspection.inspectionName = name;

        } else {
            if (TextUtils.isEmpty(name)) {
                shortToast(profile.literals.lbl_error_no_inspection_name);
                return;
            } else if (name.length() >= 1000) {
                shortToast(profile.literals.lbl_error_inspection_name_length);
                return;
            }
        }

        // A site is required; an empty site spinner has no selected item, which aborts with an
        // error toast.
        if (inspectionSite.getSelectedItem() != null) {
            Site currentSite = sitesAdapter.getItem(inspectionSite.getSelectedItemPosition());
            currentInspection.site = currentSite.description;
            currentInspection.siteId = currentSite.siteId;
        } else {
            shortToast(R.string.error_no_site);
            return;
        }

        // Kept so that cancelling the confirmation dialog can restore the model name.
        final String previousModel = currentInspection.accountInspectionModel;
        // With flag 5 the model spinner is hidden by updateUI, so the model is neither checked nor
        // overwritten.
        if (currentInspection.flag != 5) {
            if (inspectionType.getSelectedItem() == null) {
                shortToast(profile.literals.lbl_error_no_inspection_model);
                return;
            } else {
                currentInspection.accountInspectionModel = inspectionType.getSelectedItem().toString();
            }
        }

        // The zone is optional here; with no selection the inspection keeps its previous zone.
        if (inspectionZone.getSelectedItem() != null) {
            Zone selectedZone = zonesAdapter.getItem(inspectionZone.getSelectedItemPosition());
            currentInspection.zone = selectedZone.description;
            currentInspection.zoneId = selectedZone.zoneId;
        }

        ProjectInspection projectInspection = app.getProjectInspection();

        // For project work the project id is filled only when missing, while the project models
        // are always replaced by the current project's.
        if (projectInspection != null) {
            if (app.isInspectionForProject() && currentInspection.projectInspectionId == null) {
                currentInspection.projectInspectionId = projectInspection.projectInspectionId;
            }
            currentInspection.projectModels = projectInspection.projectModels;
        }

        // Unless told to keep the signature, an inspection with flag 0 loses its site-incharge
        // image file, signer name and notes on every metadata edit.
        if (!currentInspection.keepSignAfterModification && currentInspection.siteInchargeLocalUrl != null
                && currentInspection.flag == 0) {
            File signImage = new File(currentInspection.siteInchargeLocalUrl);
            if (signImage.exists()) {
                signImage.delete();
            }
            currentInspection.siteInchargeLocalUrl = null;
            currentInspection.siteInchargeName = null;
            currentInspection.notes = null;
        }

        // The edits are stored before the dialog, so they are kept even if the model change is
        // cancelled; only the model name is restored then.
        app.setCurrentInspection(currentInspection);
        // Only an existing inspection whose model changed asks for confirmation; every other case
        // reports to the listener straight away.
        if (isInEditMode && isModelChanged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            builder.setMessage(profile.literals.lbl_message_change_inspection_modle);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // File deletion runs on the worker through message 2;
                            // changeModelForInspection then finishes the job on the main thread.
                            Message msg = mServiceHandler.obtainMessage();
                            msg.what = 2;
                            mServiceHandler.sendMessage(msg);
                        }
                    });
            // Cancel goes through dialog.cancel(), so the cancel listener below also restores the
            // model name, as a back press does.
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    currentInspection.accountInspectionModel = previousModel;
                    app.setCurrentInspection(currentInspection);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            if (isModelChanged) {
                changeModel(selectedModelPos);
                app.setCurrentInspection(currentInspection);
            }
            // The flag is set before notifying, so a repeated click during the callback is
            // ignored.
            processed = true;
            medaDatalistener.onMetaDataEdited(currentInspection);
        }
    }

    /**
     * Applies the model at pos to the inspection, then refreshes the site list for the zone
     * currently selected.
     */
    private void changeModel(int pos) {

        currentInspection.setInspectionModel(inspectionAdapter.getItem(pos));
        int position = inspectionZone.getSelectedItemPosition();
        setCurrentZone(position);
    }

    /**
     * Replaces the site adapter with one for the given zone id; the spinner then shows that
     * adapter's default selection.
     */
    private void setCurrentSite(String zoneId) {
        sitesAdapter = new SitesListAdapter(getActivity(), zoneId);
        inspectionSite.setAdapter(sitesAdapter);
        sitesAdapter.notifyDataSetChanged();
    }

    /**
     * Restores the saved site only when the zone at pos is the inspection's own zone. If the
     * inspection has zone "3" with a site and zone "3" is picked, that site is reselected; picking
     * zone "4" just lists zone "4"'s sites.
     */
    private void setCurrentZone(int pos) {
        Zone currentZone = zonesAdapter.getItem(pos);

        if (currentInspection.zoneId != null
                && currentZone.zoneId.equalsIgnoreCase(currentInspection.zoneId)) {
            sitesAdapter = new SitesListAdapter(getActivity(),currentInspection.zoneId);
            inspectionSite.setAdapter(sitesAdapter);
            sitesAdapter.notifyDataSetChanged();
            int position = sitesAdapter.getPositionById(currentInspection.siteId);
            inspectionSite.setSelection(position);
        } else {
            setCurrentSite(currentZone.zoneId);
        }
    }

    @Override
    public void onDetach() {

        // Quitting the looper stops the worker; messages still queued are not handled.
        thread.quit();
        super.onDetach();
    }

    /**
     * Deletes every local image, audio and video attachment, plus the site-incharge file. For
     * signature questions the file path is read from signatureLocalUrl of the first possible
     * answer. Runs on the worker thread.
     */
    private void deleteInspectionFiles() {

        for (QuestionCategory category : currentInspection.accountQuestionCategories) {
            if (category.accountQuestions == null) continue;

            for (Question question : category.accountQuestions) {

                for (Image image : question.attachments.images) {

                    Utils.deleteFile(image.localPath);
                }

                for (Audio audio : question.attachments.audios) {
                    Utils.deleteFile(audio.localPath);
                }

                for (Video video : question.attachments.videos) {
                    Utils.deleteFile(video.localPath);
                }

                if (question.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {

                    if (question.accountPossibleAnswers != null
                            && question.accountPossibleAnswers.size() > 0) {

                        Utils.deleteFile(question.accountPossibleAnswers
                                .get(0).signatureLocalUrl);
                    }
                }
            }
        }
        if (currentInspection.siteInchargeLocalUrl != null) {
            Utils.deleteFile(currentInspection.siteInchargeLocalUrl);
        }
    }

    // Background worker: 1 loads controllers and adapters, 2 removes files after a model change.
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Controllers and adapters are created on the worker thread and only attached
                    // to the spinners later, in updateUI on the main thread.
                    controller = new InspectionController(getActivity());
                    zoneController = new ZoneController(getActivity());

                    zonesAdapter = new ZonesListAdapter(getActivity());

                    // Plain inspections list all models. Project inspections list the project's
                    // models, falling back to those stored in the inspection when the application
                    // holds no project. For any other service index the adapter is left unchanged.
                    if (service == YottaServicesAvailable.YOTTA_INSPECTION.getIndex()) {
                        inspectionAdapter = new InspectionsModelAdapter(getActivity());
                    } else if (service == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
                        ProjectInspection projectInspection = getYottaApplication().getProjectInspection();

                        if (projectInspection == null) {
                            inspectionAdapter = new InspectionsModelAdapter(getActivity(), currentInspection.projectModels);
                        } else {
                            inspectionAdapter = new InspectionsModelAdapter(getActivity(), projectInspection.projectModels);
                        }
                    }
                    mainHandler.post(updateUI);
                    break;

                case 2:

                    // Files are removed before the model change is posted, so the new model is
                    // applied only after the old attachments are gone.
                    deleteInspectionFiles();
                    mainHandler.post(changeModelForInspection);
                    break;

            }
        }
    }

    Runnable updateUI = new Runnable() {
        @Override
        public void run() {

            // The runnable can arrive after the fragment has left its activity; then nothing is
            // touched and the progress bar stays.
            if (getActivity()!=null && (isAdded()||isVisible())){

                inspectionType.setAdapter(inspectionAdapter);
                inspectionZone.setAdapter(zonesAdapter);

                // A new inspection is only built here in memory; it reaches the application when
                // OK is pressed. Its default name is the label, an underscore and the current
                // milliseconds, e.g. "Insp" and 12345 give "Insp_12345".
                if (currentInspection == null) {
                    currentInspection = new Inspection();
                    currentInspection.inspectionState = InspectionState.NEW;

                    String inspectionName = String.format(Locale.ENGLISH, "%s_%d",
                            profile.literals.lbl_yotta_inspection, System.currentTimeMillis());

                    InspectionMetaDataFragment.this.inspectionName.setText(inspectionName);

                    // The first listed model becomes the default; with no models the inspection
                    // keeps none.
                    if (inspectionAdapter.getCount() > 0) {
                        currentInspection.setInspectionModel(inspectionAdapter.getItem(0));
                    }

                    if (zonesAdapter.getCount() > 0) {
                        // Matched by id: the zones are separate objects from the stored lookup, so
                        // matching by object never finds the profile's zone.
                        int zonePostiion = zonesAdapter.getPositionById(Integer.toString(profile.defaultZoneId));
                        if (zonePostiion >= 0) {
                            inspectionZone.setSelection(zonePostiion);
                        }
                    }
                } else {
                    // Loading an existing inspection turns on edit mode and records its model id,
                    // so later model picks are deferred to OK.
                    isInEditMode = true;
                    inspectionName.setText(currentInspection.inspectionName);
                    inspectionModelId = currentInspection.accountInspectionModelId;

                    int zonePosition = zonesAdapter.getPositionById(currentInspection.zoneId);
                    if (zonePosition >= 0) {
                        inspectionZone.setSelection(zonePosition);
                    }

                    // With flag 5 the model cannot be changed: the spinner is hidden and a
                    // disabled text field shows the model name, and the name is locked as well.
                    if (currentInspection.flag == 5) {

                        inspectionType.setEnabled(false);
                        inspectionName.setEnabled(false);
                        inspectionModel.setText(currentInspection.accountInspectionModel);
                        inspectionModel.setVisibility(View.VISIBLE);
                        inspectionModel.setEnabled(false);
                        inspectionType.setVisibility(View.GONE);

                    } else {
                        // Looks up the stored model by id through the controller and selects its
                        // spinner entry.
                        inspectionType.setSelection(inspectionAdapter.getPosition(controller.getInspectionMode(currentInspection.accountInspectionModelId)));
                    }
                }
                showProgress(false);
            }
        }
    };

    /**
     * Runs on the main thread after the files are deleted; clears the site-incharge data, applies
     * the model chosen earlier, stores the inspection and reports it once.
     */
    Runnable changeModelForInspection = new Runnable() {
        @Override
        public void run() {
            currentInspection.siteInchargeLocalUrl = null;
            currentInspection.siteInchargeName = null;
            currentInspection.notes = null;
            currentInspection.setInspectionModel(inspectionAdapter.getItem(selectedModelPos));
            getYottaApplication().setCurrentInspection(currentInspection);
            processed = true;
            medaDatalistener.onMetaDataEdited(currentInspection);
            showProgress(false);
        }
    };

}

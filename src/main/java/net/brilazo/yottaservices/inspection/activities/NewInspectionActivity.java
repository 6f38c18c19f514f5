/*
 * Drives the outer inspection screen: a collapsing app bar with inspection details over a
 * container holding either the metadata form or the inspection itself. onCreate makes sure a
 * profile is loaded for the title. It then takes the inspection from an INSPECTION_ID extra,
 * building a stub, or from the app's current inspection. loadDefaultFragment picks the fragment by
 * whether an inspection exists. A completed form arrives in onMetaDataEdited, which saves on the
 * calling thread and swaps to InspectionFragment. setMetaData and setInspectionProgress fill the
 * header, and onEditInspection hands editing to InspectionMetaDataActivity.
 */
package net.brilazo.yottaservices.inspection.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.activities.BaseActivity;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.controller.ProfileController;
import net.brilazo.yottaservices.events.UpdateInspectionsEvent;
import net.brilazo.yottaservices.fragments.BaseFragment;
import net.brilazo.yottaservices.inspection.fragments.InspectionFragment;
import net.brilazo.yottaservices.inspection.fragments.InspectionMetaDataFragment;
import net.brilazo.yottaservices.inspection.listeners.InspectionDataChangedListener;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.inspection.views.InspectionView;
import net.brilazo.yottaservices.model.UserProfile;

import org.greenrobot.eventbus.EventBus;

/**
This class is responsible for managing Inspection Flow at outer flow
**/
public class NewInspectionActivity extends BaseActivity implements InspectionDataChangedListener, InspectionView.EditInspectionListener{

    private AppBarLayout appBarLayout;
    /**
     * Assigned only in setMetaData; setInspectionProgress needs that to have run first.
     */
    private DonutProgress inspectionProgress;
    private Inspection currentInspection;
    private CollapsingToolbarLayout toolBarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        // Without a cached profile, one is loaded from ProfileController and cached on the app
        // before its title literal is read.
        if(getApp().getProfile() != null) {
            getSupportActionBar().setTitle(getApp().getProfile().literals.lbl_new_inspection);
        }else{
            ProfileController profile = new ProfileController(this);
            UserProfile userProfile = profile.getProfile();
            getApp().setProfile(userProfile);
            getSupportActionBar().setTitle(userProfile.literals.lbl_new_inspection);
        }

        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        // Starts collapsed without animation; loadDefaultFragment may expand it again.
        appBarLayout.setExpanded(false, false);
        toolBarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);

        // When present, an INSPECTION_ID extra takes precedence over the app's current inspection.
        String insp_id = getIntent().getStringExtra("INSPECTION_ID");
        if(insp_id != null){
            int notify_id = getIntent().getIntExtra("INSP_NOTIFICATION", 0);
            // Ids of zero or below cancel nothing, and that includes the default for a missing
            // extra.
            if(notify_id > 0){
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                notificationManager.cancel(notify_id);
            }

            // Builds a stub with only its id and flag set. The id string must parse as an int, or
            // parseInt throws NumberFormatException. Flag 4 shows the approved colour in
            // setupStateColor.
            currentInspection = new Inspection();
            currentInspection.inspectionId = Integer.parseInt(insp_id);
            currentInspection.flag = 4;

            // Published as the app's current inspection, the same slot the else branch reads.
            getApp().setCurrentInspection(currentInspection);
        }else {
            currentInspection = getApp().getCurrentInspection();
        }
        loadDefaultFragment();
    }

    /**
    This method helps to go back to parent activity
    **/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if ( id == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadDefaultFragment(){
        BaseFragment fragment = null;

        // With no inspection yet, the metadata form is shown under a collapsed bar. Otherwise the
        // inspection is shown with the bar expanded for its details.
        if(currentInspection == null){
            lockAppBarClosed();
            fragment = new InspectionMetaDataFragment();
        }else{
            unLockAppBarClosed();
            fragment = new InspectionFragment();
        }
        navigateFragment(R.id.new_inspection_container, fragment, fragment.getClass().getSimpleName(), null, false);
    }

    @Override
    public void onMetaDataEdited(Inspection inspection){
        currentInspection = inspection;
        // Saves on the calling thread, whereas InspectionMetaDataActivity hands the save to a
        // background thread.
        InspectionController controller = new InspectionController(this);
        controller.saveInspection(currentInspection);
        getApp().setCurrentInspection(currentInspection);

        // Posts a local-update event before switching to InspectionFragment.
        refreshInspectionsList();
        BaseFragment metaData = new InspectionFragment();
        navigateFragment(R.id.new_inspection_container, metaData, metaData.getClass().getSimpleName(), null, false);
        unLockAppBarClosed();
    }

    @Override
    public void onEditInspection(){
        getApp().setProjectInspection(null);

        // Editing moves to InspectionMetaDataActivity, which starts a new NewInspectionActivity
        // after saving, so this one finishes.
        Intent inspectionIntent = new Intent(this, InspectionMetaDataActivity.class);
        startActivity(inspectionIntent);

        finish();
    }

    /**
     * setExpanded(false, false) collapses the bar without animation; unLockAppBarClosed expands it
     * the same way.
     */
    public void lockAppBarClosed(){
        appBarLayout.setExpanded(false, false);
    }

    public void unLockAppBarClosed(){
        appBarLayout.setExpanded(true, false);
    }

    @Override
    public void drawComplete(){

    }

    public void setMetaData(Inspection inspection){
        // The name falls back to the description when it is null.
        if(inspection.inspectionName != null)
            ((TextView)findViewById(R.id.inspection_name)).setText(inspection.inspectionName);
        else
            ((TextView)findViewById(R.id.inspection_name)).setText(inspection.description);

        ((TextView)findViewById(R.id.inspection_type)).setText(inspection.accountInspectionModel);

        ((TextView)findViewById(R.id.inspection_zone)).setText(inspection.zone);
        ((TextView)findViewById(R.id.inspection_site)).setText(inspection.site);

        // The creator row is hidden rather than left blank when the creator is unknown.
        if(inspection.createdByName != null)
            ((TextView)findViewById(R.id.inspection_creator)).setText(inspection.createdByName);
        else
            findViewById(R.id.inspection_creator).setVisibility(View.GONE);


        inspectionProgress = (DonutProgress)findViewById(R.id.inspection_progress);
        // The score ring shows only for weighted inspections. Its maximum is the total weightage,
        // so a score equal to it fills the ring.
        if(inspection.weightageTypeId > 0){
            inspectionProgress.setMax(inspection.getTotalWeightage());
            setInspectionProgress((int)inspection.inspectionScore);
        }else{
            inspectionProgress.setVisibility(View.GONE);
        }

        AppBarLayout layout = (AppBarLayout) findViewById(R.id.app_bar);
        CollapsingToolbarLayout collapsingLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        setupStateColor(inspection.flag, layout, collapsingLayout);
    }

    /**
     * Same flag-to-colour mapping as InspectionMetaDataActivity, also applied to the content and
     * status-bar scrims so the collapsed toolbar matches.
     */
    private void setupStateColor(int flag, AppBarLayout layout, CollapsingToolbarLayout collapsingLayout){
        int color = 0;
        switch(flag){
            case 0:
                color = ContextCompat.getColor(this, R.color.local);
                break;
            case 1:
                color = ContextCompat.getColor(this, R.color.open);
                break;
            case 2:
                color = ContextCompat.getColor(this, R.color.pending);
                break;
            case 3:
                color = ContextCompat.getColor(this, R.color.rejected);
                break;
            case 4:
                color = ContextCompat.getColor(this, R.color.approved);
                break;
            case 5:
                color = ContextCompat.getColor(this, R.color.inprogress);
                break;
            case - 1:
                color = ContextCompat.getColor(this, R.color.local);
                break;
            default:
                color = ContextCompat.getColor(this, R.color.local);
                break;
        }

        layout.setBackgroundColor(color);
        collapsingLayout.setContentScrimColor(color);
        collapsingLayout.setStatusBarScrimColor(color);
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    /**
     * Precondition: setMetaData must have run, since it assigns inspectionProgress.
     */
    public void setInspectionProgress(int payload){
        inspectionProgress.setProgress(payload);
    }

    private void refreshInspectionsList(){
        // isLocalUpdate marks this refresh as coming from a local save.
        UpdateInspectionsEvent event = new UpdateInspectionsEvent();
        event.isLocalUpdate = true;

        EventBus.getDefault().post(event);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_new_inspection_ui;
    }
}

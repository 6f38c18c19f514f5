/*
 * Hosts the inspection metadata form and saves the edited inspection off the main thread. onCreate
 * starts a background HandlerThread, wraps its Looper in ServiceHandler, loads
 * InspectionMetaDataFragment and tints the app bar by the inspection's flag. When the fragment
 * reports an edit through onMetaDataEdited, a progress dialog is shown and an empty message is
 * sent. The handler then runs createInspection on the background thread, which saves, publishes
 * the inspection, posts a local-update event, opens NewInspectionActivity and closes this screen.
 * onDestroy stops the thread.
 */
package net.brilazo.yottaservices.inspection.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.activities.BaseActivity;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.events.UpdateInspectionsEvent;
import net.brilazo.yottaservices.inspection.fragments.InspectionMetaDataFragment;
import net.brilazo.yottaservices.inspection.listeners.InspectionDataChangedListener;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.inspection.views.InspectionView;
import net.brilazo.yottaservices.utils.YLog;

import org.greenrobot.eventbus.EventBus;

/**
 * Inspection Meta Data lets the user edit the meta data of an Inspection and saves it on a background thread
 */
public class InspectionMetaDataActivity extends BaseActivity implements InspectionDataChangedListener, InspectionView.EditInspectionListener{
   /**
    * Replaced by each onMetaDataEdited call and read later by createInspection on the handler
    * thread.
    */
   private Inspection currentInspection;

    private HandlerThread thread;
    private ServiceHandler mServiceHandler;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        getSupportActionBar().setTitle(getApp().getProfile().literals.lbl_new_inspection);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Background-priority thread whose Looper runs every message sent to mServiceHandler.
        thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        currentInspection = getApp().getCurrentInspection();

        // Overrides the mode set above: the keyboard is hidden at start, and the window still
        // resizes when it opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        loadDefaultFragment();

        // With no current inspection the app bar keeps its layout colour.
        if(currentInspection != null)
            setupStateColor(currentInspection.flag, appBarLayout);
    }

     /**
     This method helps to go back to parent activity
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if ( id == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadDefaultFragment(){
        InspectionMetaDataFragment metaData = new InspectionMetaDataFragment();
        navigateFragment(R.id.inspection_metadata_container, metaData, metaData.getClass().getSimpleName(), null, false);
    }

    @Override
    public void onMetaDataEdited(Inspection inspection){
        currentInspection = inspection;

        // Stored so createInspection can cancel the dialog once the save ends.
        pd = ProgressDialog.show(this, "", getString(R.string.loading));

        // The message carries no data; the handler reads currentInspection instead.
        Message msg = mServiceHandler.obtainMessage();
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public void onEditInspection(){
        // Clears the project inspection and shows a fresh form in place of the current one.
        getApp().setProjectInspection(null);
        InspectionMetaDataFragment metaData = new InspectionMetaDataFragment();
        navigateFragment(R.id.inspection_metadata_container, metaData, metaData.getClass().getSimpleName(), null, false);
    }

    @Override
    public void drawComplete(){

    }

    /**
     * Maps flags 0 to 5 to state colours, e.g. flag 4 gives the approved colour. Flag 0, -1 and
     * any other value fall back to the local colour.
     */
    private void setupStateColor(int state, AppBarLayout layout){
        int color = 0;
        switch(state){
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
    }

    /**
     * Runs on the handler thread, not the main thread. The order is save, set as current, post the
     * event, then leave.
     */
    private void createInspection(){
        Inspection inspection = currentInspection;
        YLog.d("Create Inspection", "Inside Handler");
        InspectionController controller = new InspectionController(this);
        controller.saveInspection(inspection);

        getApp().setCurrentInspection(inspection);

        UpdateInspectionsEvent event = new UpdateInspectionsEvent();
        event.isLocalUpdate = true;
        // isLocalUpdate marks the event as coming from a local save for its subscribers.
        EventBus.getDefault().post(event);

        pd.cancel();
        Intent inspectionIntent = new Intent(this, NewInspectionActivity.class);
        startActivity(inspectionIntent);

        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        // Quitting the Looper drops any message still queued, so a save that has not started yet
        // is not run.
        this.thread.quit();
        super.onDestroy();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_inspection_meta_data;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    /**
     * Each message, whatever its contents, triggers one createInspection call.
     */
    private final class ServiceHandler extends Handler{
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg){
            createInspection();
        }
    }
}

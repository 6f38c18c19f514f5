/*
 * Loads one project inspection from the API by the id passed in the PROJECT_SELECTED extra and
 * shows its header, status colour and inspection list. Each successful response is stored in app
 * state, where ProjectInspectionAttachmentsActivity and the new-inspection flow read it. Locally
 * saved drafts for the project are listed ahead of the inspections returned by the server. Any
 * UpdateInspectionsEvent on the EventBus triggers a full reload. Opening or creating an inspection
 * hands data to NewInspectionActivity through app state rather than intent extras.
 */
package net.brilazo.yottaservices.projectInspections.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.activities.BaseActivity;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.events.UpdateInspectionsEvent;
import net.brilazo.yottaservices.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaservices.inspection.adapters.InspectionsListAdapter;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.listeners.TemplateListTouchListener;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.projectInspections.enums.ProjectInspectionState;
import net.brilazo.yottaservices.projectInspections.model.ProjectInspection;
import net.brilazo.yottaservices.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProjectInspectionDetailsActivity extends BaseActivity implements View.OnClickListener {

    public static final String PROJECT_UPDATE_RECEIVER = "PROJECT_INSPECTION_UPDATE_RECEIVER";
    /**
     * Intent extra key whose string value is the project id sent to getProjectDetails.
     */
    public static final String PROJECT_SELECTED = "project_selected";

    /**
     * Stays null until the first successful response; getWoDisplayTitle and setupStateColor read
     * it.
     */
    private ProjectInspection projectInspection;
    private String selected_project_id;
    private RecyclerView inspectionList;
    private TextView noDataView;
    private InspectionsListAdapter adapter;
    private UserProfile profile;
    private ProgressBar progress;

    /**
     * Looks the tapped row up in the adapter most recently built by setDataToList.
     */
    private TemplateListTouchListener.OnItemClickListener onListItemClick = new TemplateListTouchListener.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            Inspection item = adapter.getItem(position);
            openInspection(item);
        }
    };

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_project_details;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);

        // If the extra is absent this is null and is still sent to the API as the project id.
        selected_project_id = getIntent().getStringExtra(PROJECT_SELECTED);
        profile = getApp().getProfile();

        // Paired with the unregister in onDestroy, so onMessageEvent only fires while this
        // activity exists.
        EventBus.getDefault().register(this);

        // Must run before getProjectDetails, which immediately uses inspectionList and progress
        // assigned in setupUi.
        setupUi();

        getProjectDetails();
    }

    /**
     * Maps the project's statusId to a colour, for example a COMPLETED index gives
     * R.color.completed, and any unmatched id falls back to the open colour. The colour is applied
     * to the app bar and to both scrims, so the expanded and collapsed states match. It needs
     * projectInspection to be set, which updateUI does first.
     */
    private void setupStateColor(AppBarLayout appBar, CollapsingToolbarLayout collapsedBarLayout) {
        int statusId = projectInspection.statusId;

        int statusColor;

        if (statusId == ProjectInspectionState.OPEN.getIndex()) {
            statusColor = ContextCompat.getColor(this, R.color.open);
        }
        else if (statusId == ProjectInspectionState.DELETED.getIndex()) {
            statusColor = ContextCompat.getColor(this, R.color.cancelled);
        }
        else if (statusId == ProjectInspectionState.IN_PROGRESS.getIndex()) {
            statusColor = ContextCompat.getColor(this, R.color.inprogress);
        }
        else if (statusId == ProjectInspectionState.COMPLETED.getIndex()) {
            statusColor = ContextCompat.getColor(this, R.color.completed);
        }
        else if (statusId == ProjectInspectionState.CLOSED.getIndex()) {
            statusColor = ContextCompat.getColor(this, R.color.closed);
        }
        else {
            statusColor = ContextCompat.getColor(this, R.color.open);
        }

        appBar.setBackgroundColor(statusColor);
        collapsedBarLayout.setContentScrimColor(statusColor);
        collapsedBarLayout.setStatusBarScrimColor(statusColor);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void getProjectDetails() {

        // Detaching the adapter empties the list while a reload, such as one from
        // UpdateInspectionsEvent, is in flight.
        inspectionList.setAdapter(null);
        showProgress(true);
        // Retrofit's enqueue runs the call in the background and delivers these callbacks on the
        // Android main thread, so views are updated directly here.
        APIUtils.getAPIService().getProjectDetails(Utils.getTokenString(this), selected_project_id).enqueue(new Callback<ProjectInspection>() {
            @Override
            public void onResponse(Call<ProjectInspection> call, Response<ProjectInspection> response) {
                showProgress(false);
                if (response.isSuccessful()) {
                    final ProjectInspection data = response.body();
                    if (data != null) {
                        // Local drafts are listed ahead of the inspections from the server
                        List<Inspection> localInspectionObjs = getLocalInspectionsForProject(data.projectInspectionId);
                        // updateUI may first fill the list with the server inspections alone, and
                        // the merged list set below then replaces it.
                        updateUI(data);
                        if (localInspectionObjs != null && localInspectionObjs.size() > 0) {
                            if (data.inspections != null) {
                                // Appends to the draft list returned by the controller, for
                                // example 2 drafts plus 3 server items make a list of 5 with the
                                // drafts first.
                                localInspectionObjs.addAll(data.inspections);
                            }
                            setDataToList(localInspectionObjs);
                        }
                        else {
                            // projectInspection is the field that updateUI has just set to data.
                            setDataToList(projectInspection.inspections);
                        }
                    }
                }
                else if (response.code() == 401) {
                    if (hasTokenExpired()) {
                        showReLoginDialog(getString(R.string.authorization_expired));
                    }
                    else {
                        shortToast(R.string.unknown_error);
                    }
                }
            }

            @Override
            public void onFailure(Call<ProjectInspection> call, Throwable t) {
                // Reached on network errors or when the body cannot be converted to a
                // ProjectInspection.
                showProgress(false);
                shortToast(R.string.error_data_parsing);
            }
        });
    }

    private void setupUi() {

        CollapsingToolbarLayout collapsedBarLayout = findViewById(R.id.toolbar_layout);
        // projectInspection is still null here, so the activity title is shown until updateUI
        // replaces it.
        collapsedBarLayout.setTitle(getWoDisplayTitle());

        noDataView = findViewById(R.id.nodata_view);
        progress = findViewById(R.id.progress);
        inspectionList = findViewById(R.id.workorder_list);
        inspectionList.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        inspectionList.setLayoutManager(layoutManager);
        // TemplateListTouchListener turns row taps into onListItemClick calls with the row
        // position.
        inspectionList.addOnItemTouchListener(new TemplateListTouchListener(this, onListItemClick));

        // Relies on the toolbar set as action bar in onCreate before setupUi runs.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void updateUI(ProjectInspection projectInspection) {

        // Stored in app state so the attachments screen and createNewInspection can read the same
        // project.
        getApp().setProjectInspection(projectInspection);
        this.projectInspection = projectInspection;

        TextView projectName = findViewById(R.id.project_title);
        projectName.setText(projectInspection.title);

        TextView projectDescription = findViewById(R.id.project_description);
        projectDescription.setText(projectInspection.description);

        TextView submittedDate = findViewById(R.id.submitted_date);
        // Reformats the server timestamp from the yyyy-MM-dd'T'HH:mm:ss pattern into the dd / MMM
        // / yyyy display pattern.
        submittedDate.setText(Utils.getFormatedDate(projectInspection.createdDate, "dd / MMM / yyyy", "yyyy-MM-dd'T'HH:mm:ss"));

        TextView submittedBy = findViewById(R.id.project_owner);
        submittedBy.setText(projectInspection.projectOwner);

        if (projectInspection.inspections != null && projectInspection.inspections.size() > 0) {
            noDataView.setVisibility(View.GONE);
            setDataToList(projectInspection.inspections);
        }
        else {
            noDataView.setVisibility(View.VISIBLE);
        }

        AppBarLayout appBar = findViewById(R.id.app_bar);
        CollapsingToolbarLayout collapsedBarLayout = findViewById(R.id.toolbar_layout);
        // Set again because the title now resolves to the loaded project's title.
        collapsedBarLayout.setTitle(getWoDisplayTitle());
        setupStateColor(appBar, collapsedBarLayout);

        FloatingActionButton addWorkOrderBtn = findViewById(R.id.add_workorder_project);
        FloatingActionButton viewAttachmentsBtn = findViewById(R.id.view_attachments);

        // The add button is shown only when a profile exists and its pInsRights.submit equals 1.
        // Otherwise its anchor is cleared before hiding, so CoordinatorLayout no longer places it
        // against the anchor view.
        if (this.projectInspection == null || (profile == null || profile != null && profile.pInsRights.submit != 1)) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) addWorkOrderBtn.getLayoutParams();
            params.setAnchorId(View.NO_ID);
            addWorkOrderBtn.setLayoutParams(params);
            addWorkOrderBtn.hide();
        }
        else {
            addWorkOrderBtn.show();
            addWorkOrderBtn.setOnClickListener(this);
        }

        // The attachments button needs a profile and at least one attachment; attachments is read
        // without a null check here.
        if (this.projectInspection != null && profile != null && this.projectInspection.attachments.size() > 0) {
            viewAttachmentsBtn.show();
            viewAttachmentsBtn.setOnClickListener(this);
        }
        else {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) viewAttachmentsBtn.getLayoutParams();
            params.setAnchorId(View.NO_ID);
            viewAttachmentsBtn.setLayoutParams(params);
            viewAttachmentsBtn.hide();
        }
    }

    private String getWoDisplayTitle() {
        if (projectInspection == null) {
            return getTitle().toString();
        }
        else {
            return projectInspection.title;
        }
    }

    /**
     * Each non-empty list gets a fresh adapter, which onListItemClick then uses; a null or empty
     * list only shows the no-data view.
     */
    private void setDataToList(List<Inspection> inspections) {
        if (inspections != null && inspections.size() > 0) {
            adapter = new InspectionsListAdapter(this, inspections);
            inspectionList.setAdapter(adapter);
            noDataView.setVisibility(View.GONE);
        }
        else {
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The chosen inspection reaches NewInspectionActivity through app state, not the intent.
     */
    private void openInspection(Inspection inspection) {
        getApp().setCurrentInspection(inspection);
        Intent intent = new Intent(this, NewInspectionActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Both floating buttons route here by their view id.
        switch (v.getId()) {
            case R.id.add_workorder_project:
                createNewInspection();
                break;
            case R.id.view_attachments:
                Intent projectAttachmentsIntent = new Intent(this, ProjectInspectionAttachmentsActivity.class);
                startActivity(projectAttachmentsIntent);
                break;
        }
    }

    /**
     * Drafts come from local storage through InspectionController and may be null, which the
     * caller checks.
     */
    private List<Inspection> getLocalInspectionsForProject(String projectId) {
        InspectionController controller = new InspectionController(this);
        return controller.getDraftsForProject(projectId);
    }

    private void showProgress(boolean show) {
        if (show) {
            progress.setVisibility(View.VISIBLE);
        }
        else {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * MAIN thread mode is needed because getProjectDetails touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateInspectionsEvent event) {
        getProjectDetails();
    }

    private void createNewInspection() {
        // A null current inspection together with the project flag tells the next screen to start
        // a new inspection for this project, which is put in app state again here.
        getApp().setCurrentInspection(null);
        getApp().setInspectionForProject(true);
        getApp().setProjectInspection(projectInspection);
        Intent intent = new Intent(this, NewInspectionActivity.class);
        startActivity(intent);
    }
}

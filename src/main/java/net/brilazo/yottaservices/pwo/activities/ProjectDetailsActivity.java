/*
 * Loads one project by the id passed in the launching intent, shows its details and work orders,
 * and routes taps to the work order, new work order or attachments screens. onCreate registers
 * with EventBus and builds the views before the first load, and each UpdateWorkOrderEvent runs the
 * same load again; onDestroy unregisters. A successful response goes through updateUI, which
 * stores the project on the application object and in projectwo, and the title, colours, buttons
 * and click handling read it from there. The list puts local drafts from WOController ahead of the
 * server's work orders. A tapped order may be swapped for a locally saved copy and is switched to
 * VIEW unless it is NEW, INPROGRESS or RETURNED.
 */
package net.brilazo.yottaservices.pwo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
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
import net.brilazo.yottaservices.events.UpdateWorkOrderEvent;
import net.brilazo.yottaservices.listeners.TemplateListTouchListener;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.pwo.enums.ProjectState;
import net.brilazo.yottaservices.pwo.model.Project;
import net.brilazo.yottaservices.templatewo.activities.CreateTemplateWoActivity;
import net.brilazo.yottaservices.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaservices.templatewo.adapters.TemplateWOListAdapter;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.model.WorkOrderMedia;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProjectDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key that carries the id of the project to load.
     */
    public static final String PROJECT_SELECTED = "project_selected";
    private String selected_project_id;
    private Project projectwo;
    private RecyclerView workorderList;
    private TemplateWOListAdapter adapter;
    private WOController controller;
    private UserProfile profile;
    private TextView noDataView;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);
        EventBus.getDefault().register(this);
        selected_project_id = getIntent().getStringExtra(PROJECT_SELECTED);
        controller = new WOController(this);
        profile = getApp().getProfile();
        // setupUi must run first because getProjectDetails uses workorderList and progress.
        setupUi();
        getProjectDetails();
    }

    /**
     * Maps the project status to a colour; any id that matches no ProjectState branch gets the
     * open colour. For example, CANCELLED gives the cancelled colour to the app bar and to both
     * scrims, so the bar keeps one colour whether expanded or collapsed.
     */
    private void setupStateColor(AppBarLayout appbar, CollapsingToolbarLayout toolbarLayout) {
        int stateColor;
        int stateId = projectwo.statusId;
        if (stateId == ProjectState.OPEN.getIndex()) {
            stateColor = ContextCompat.getColor(this, R.color.open);
        } else if (stateId == ProjectState.STARTED.getIndex()) {
            stateColor = ContextCompat.getColor(this, R.color.approved);
        } else if (stateId == ProjectState.IN_PROGRESS.getIndex()) {
            stateColor = ContextCompat.getColor(this, R.color.inprogress);
        } else if (stateId == ProjectState.COMPLETED.getIndex()) {
            stateColor = ContextCompat.getColor(this, R.color.completed);
        } else if (stateId == ProjectState.CANCELLED.getIndex()) {
            stateColor = ContextCompat.getColor(this, R.color.cancelled);
        } else {
            stateColor = ContextCompat.getColor(this, R.color.open);
        }
        appbar.setBackgroundColor(stateColor);
        toolbarLayout.setContentScrimColor(stateColor);
        toolbarLayout.setStatusBarScrimColor(stateColor);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops events from reaching a destroyed activity; it pairs with the
        // register call in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void getProjectDetails() {
        // Clears the shown list while the request runs; the adapter field itself is kept, and
        // onListItemClick still reads it.
        workorderList.setAdapter(null);
        showProgress(true);

        APIUtils.getAPIService().getProjectWorkDetails(Utils.getTokenString(this), selected_project_id).enqueue(new Callback<Project>() {
            @Override
            public void onResponse(Call<Project> call, Response<Project> response) {
                // The spinner is hidden on every outcome before the response is checked.
                showProgress(false);
                if (response.isSuccessful()) {
                    Project project = response.body();
                    if (project != null) {
                        // Drafts are read before updateUI. If drafts is not null, the server
                        // orders are appended after them, so 2 drafts and 3 server orders give 5
                        // rows with the drafts at positions 0 and 1. This list replaces the
                        // server-only list that updateUI has just set.
                        List<WorkOrder> drafts = getWorkOrderForProject(project.projectWorkOrderId);
                        updateUI(project);
                        if (drafts != null) {
                            if (project.workOrders != null) {
                                drafts.addAll(project.workOrders);
                            }
                            setDataToList(drafts);
                        } else if (projectwo.workOrders != null) {
                            setDataToList(projectwo.workOrders);
                        }
                    }

                } else {
                    // A 401 opens the re-login dialog only when hasTokenExpired says the token has
                    // run out; any other failure shows a generic toast.
                    if (response.code() == 401) {
                        if (hasTokenExpired()) {
                            showReLoginDialog(getString(R.string.authorization_expired));
                        } else {
                            shortToast(R.string.error_connecting_server);
                        }
                    } else {
                        shortToast(R.string.error_connecting_server);
                    }
                }
            }

            @Override
            public void onFailure(Call<Project> call, Throwable t) {
                showProgress(false);
                shortToast(R.string.error_connecting_server);
            }
        });
    }

    private void setupUi() {
        CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        // projectwo is still null here, so the title is the activity's own title until updateUI
        // replaces it.
        toolbarLayout.setTitle(getWoDisplayTitle());
        noDataView = (TextView) findViewById(R.id.nodata_view);
        progress = (ProgressBar) findViewById(R.id.progress);

        workorderList = (RecyclerView) findViewById(R.id.workorder_list);
        workorderList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        workorderList.setLayoutManager(llm);
        // Taps on rows are detected by TemplateListTouchListener and handed to onListItemClick.
        workorderList.addOnItemTouchListener(new TemplateListTouchListener(this, onListItemClick));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void updateUI(final Project project) {
        // Stores the project on the application object, where ProjectAttachmentsActivity reads it.
        getApp().setProjectWo(project);
        this.projectwo = project;
        ((TextView) findViewById(R.id.project_title)).setText(project.title);
        ((TextView) findViewById(R.id.project_description)).setText(project.description);
        ((TextView) findViewById(R.id.submitted_date)).setText(Utils.getFormatedDate(project.createdDate, "dd / MMM / yyyy", "yyyy-MM-dd'T'HH:mm:ss"));
        ((TextView) findViewById(R.id.project_owner)).setText(project.projectOwner);
        // An empty or missing list shows the no-data view and leaves the old adapter in place.
        if (project.workOrders != null && project.workOrders.size() > 0) {
            noDataView.setVisibility(View.GONE);
            setDataToList(project.workOrders);
        } else {
            noDataView.setVisibility(View.VISIBLE);
        }
        AppBarLayout appbar = (AppBarLayout) findViewById(R.id.app_bar);
        CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        toolbarLayout.setTitle(getWoDisplayTitle());
        setupStateColor(appbar, toolbarLayout);

        FloatingActionButton adWorkOrderProject = (FloatingActionButton) findViewById(R.id.add_workorder_project);
        FloatingActionButton viewProjectAttachments = (FloatingActionButton) findViewById(R.id.view_attachments);
        // The add button appears only when the profile's pwoRights.submit equals 1.
        if (projectwo != null && profile != null && profile.pwoRights != null && profile.pwoRights.submit == 1) {
            adWorkOrderProject.show();
            adWorkOrderProject.setOnClickListener(this);
        } else {
            // The anchor is cleared before hiding so that CoordinatorLayout's anchor handling does
            // not show the button again.
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) adWorkOrderProject.getLayoutParams();
            p.setAnchorId(View.NO_ID);
            adWorkOrderProject.setLayoutParams(p);
            adWorkOrderProject.hide();
        }

        // The attachments button appears only when the project has at least one attachment.
        if (projectwo != null && profile != null && projectwo.attachments.size() > 0) {
            viewProjectAttachments.show();
            viewProjectAttachments.setOnClickListener(this);
        } else {
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) viewProjectAttachments.getLayoutParams();
            p.setAnchorId(View.NO_ID);
            viewProjectAttachments.setLayoutParams(p);
            viewProjectAttachments.hide();
        }
    }

    private String getWoDisplayTitle() {
        String woTitle;
        // Before any project has loaded, the activity's own title is used.
        if (projectwo == null) {
            woTitle = getTitle().toString();
        } else {
            woTitle = projectwo.title;
        }
        return woTitle;
    }

    private void setDataToList(List<WorkOrder> workOrders) {
        // An empty list keeps whatever adapter was set before and only shows the no-data view.
        if (workOrders.size() > 0) {
            adapter = new TemplateWOListAdapter(ProjectDetailsActivity.this, workOrders);
            workorderList.setAdapter(adapter);
            noDataView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    private void checkAndOpenWorkOrder(WorkOrder clickedWorkOrder) {
        // An order with a template id is replaced by its locally saved copy when one exists. If
        // there is no saved copy, or no template id, the tapped object is used as it is.
        if (clickedWorkOrder.templateWorkOrderId != null) {
            WorkOrder savedWorkOrder = controller.getWorkOrderForWorkOrderId(clickedWorkOrder.templateWorkOrderId);
            if (savedWorkOrder == null) {
                useSelectedWO(clickedWorkOrder);
            } else {
                // Orders in any state other than NEW, INPROGRESS or RETURNED are opened read-only
                // as VIEW with empty media. The copy is saved back even when its state does not
                // change.
                if (savedWorkOrder.state != WorkOrderState.NEW && savedWorkOrder.state != WorkOrderState.INPROGRESS && savedWorkOrder.state != WorkOrderState.RETURNED) {
                    savedWorkOrder.state = WorkOrderState.VIEW;
                    savedWorkOrder.media = new WorkOrderMedia();
                }
                controller.saveWorkOrder(savedWorkOrder);
                getApp().setCurrentWO(savedWorkOrder);
                startWorkOrder();
            }
        } else {
            useSelectedWO(clickedWorkOrder);
        }
    }

    private void useSelectedWO(WorkOrder clickedWorkOrder) {
        // Same read-only rule as for a saved copy, but applied to the list item itself and not
        // persisted.
        if (clickedWorkOrder.state != WorkOrderState.NEW && clickedWorkOrder.state != WorkOrderState.INPROGRESS && clickedWorkOrder.state != WorkOrderState.RETURNED) {
            clickedWorkOrder.state = WorkOrderState.VIEW;
            clickedWorkOrder.media = new WorkOrderMedia();
        }
        getApp().setCurrentWO(clickedWorkOrder);
        startWorkOrder();
    }

    private void startWorkOrder() {
        // No extras are passed; the order to open is the one just set with setCurrentWO.
        Intent woActivityintent = new Intent(this, TemplateWorkOrderActivity.class);
        startActivity(woActivityintent);
    }

    private TemplateListTouchListener.OnItemClickListener onListItemClick = new TemplateListTouchListener.OnItemClickListener() {
        @Override
        public void onItemClick(View childView, int position) {
            // Positions index the adapter field, which holds the list set last. Orders flagged
            // isWoInSubmission are blocked with a toast.
            WorkOrder currentWorkOrder = adapter.getItem(position);
            if (currentWorkOrder.isWoInSubmission) {
                shortToast(getString(R.string.wo_submission_inp));
            } else {
                checkAndOpenWorkOrder(currentWorkOrder);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_workorder_project:
                Intent intent = new Intent(this, CreateTemplateWoActivity.class);
                // The new work order screen gets the project's id and title as extras.
                intent.putExtra("project_selected_Id", projectwo.projectWorkOrderId);
                intent.putExtra("project_selected_title", projectwo.title);
                startActivity(intent);
                break;

            case R.id.view_attachments:
                // No extras are passed; the attachments screen reads the project that updateUI
                // stored on the application object.
                startActivity(new Intent(this, ProjectAttachmentsActivity.class));
                break;
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_project_details;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    private List<WorkOrder> getWorkOrderForProject(String projectId) {
        // Uses a fresh WOController rather than the field. The result can be null, which
        // getProjectDetails checks before merging.
        return new WOController(this).getDraftsForProject(projectId);
    }

    private void showProgress(boolean status) {
        if (status) {
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
        }
    }

    // This method will be called when an UpdateWorkOrderEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateWorkOrderEvent event) {
        // Reloads everything, including the project stored on the application object and the list
        // shown.
        getProjectDetails();
    }
}

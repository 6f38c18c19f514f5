/*
 * Shows either a list of project-related work orders or the list of active projects, chosen by a
 * drawer index kept in fragmentType. A load starts in loadData, which dispatches on
 * ProjectsDrawerOptions to a Retrofit call or to a local-only read. Server results pass through
 * callBackForWorkOrders and processResponse to setWorkOrderForProjects. That method either shows
 * them at once or hands them to ServiceHandler on a background HandlerThread, which reconciles the
 * local WOController copies and posts myRunnable back to the main thread through the shared
 * localData field. The isLoadingData and ignoreResponse flags coordinate overlapping loads.
 * onAttach and onCreate must run before any load, because they create the controller, the thread
 * and the handlers that every path uses.
 */
package net.brilazo.yottaservices.pwo.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.activities.BaseActivity;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.events.UpdateWorkOrderEvent;
import net.brilazo.yottaservices.fragments.BaseFragment;
import net.brilazo.yottaservices.listeners.NavigationClickListener;
import net.brilazo.yottaservices.listeners.TemplateListTouchListener;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.pwo.activities.PWOHomeActivity;
import net.brilazo.yottaservices.pwo.activities.ProjectDetailsActivity;
import net.brilazo.yottaservices.pwo.adapters.PwoListAdapter;
import net.brilazo.yottaservices.pwo.enums.ProjectsDrawerOptions;
import net.brilazo.yottaservices.pwo.model.Project;
import net.brilazo.yottaservices.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaservices.templatewo.adapters.TemplateWOListAdapter;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.fragments.WorkOrdersFilterFragment;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.model.WorkOrderMedia;
import net.brilazo.yottaservices.utils.NetworkConnection;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives drawer selections from the host PWOHomeActivity, which gets this fragment as its
 * listener in onCreateView. It also receives filter choices from the WorkOrdersFilterFragment
 * dialog opened by showFilters.
 */
public class ProjectTasksListFragment extends BaseFragment
        implements NavigationClickListener, WorkOrdersFilterFragment.WOFilterListener {

    private final static String TAG = "ProjectTasksListFragment";
    /**
     * Argument key for the drawer index that onCreate copies into fragmentType.
     */
    private static final String TYPE = "WORKORDER_TYPE";
    private static final String TRIGGER = "WORKORDER_TRIGGER";
    private PwoListAdapter pwoAdapter;
    /**
     * Set by loadData and cleared by every completion, failure or offline path. While it is true,
     * onNavigationClick ignores new selections.
     */
    private boolean isLoadingData = false;
    public final static int PWO_TRIGGER= 2;
    /**
     * Decides what a tap means from the adapter currently on the list: a PwoListAdapter means
     * projects are shown, a TemplateWOListAdapter means work orders are shown.
     */
    private TemplateListTouchListener.OnItemClickListener onListItemClick
            = new TemplateListTouchListener.OnItemClickListener() {

        @Override
        public void onItemClick(View view, int position) {
            if (workorderList.getAdapter() instanceof PwoListAdapter) {
                // The tapped project is stored on the application before the details screen opens.
                // Only its projectWorkOrderId travels in the intent.
                Project pwo = pwoAdapter.getItem(position);
                getYottaApplication().setProjectWo(pwo);
                startPwoDetails(pwo.projectWorkOrderId);

            } else if (workorderList.getAdapter() instanceof TemplateWOListAdapter) {
                WorkOrder workOrder = adapter.getItem(position);
                YLog.d("Wo Id", workOrder.templateWorkOrderId);
                // A work order that is still being submitted is not opened; the user only gets a
                // toast.
                if (workOrder.isWoInSubmission) {
                    shortToast(getString(R.string.wo_submission_inp));
                } else {
                    checkAndOpenWorkOrder(workOrder);
                }
            }
        }
    };
    private ProgressBar progress;
    private TextView noDataView;
    /**
     * Holds the most recent work-order adapter; the click, swipe and filter handlers all read it.
     * setProjectsToList does not clear it.
     */
    private TemplateWOListAdapter adapter;
    private WOController wc;
    private ItemTouchHelper itemTouchHelper;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Index used both as a ProjectsDrawerOptions position and as the message code for
     * ServiceHandler. It is -1 when the fragment was created without arguments, and in that case
     * pull-to-refresh does nothing.
     */
    private int fragmentType;
    /**
     * Allows right swipes only, with no drag. A swipe acts as a shortcut to the parent project,
     * not as a removal: the row is redrawn in place instead of being deleted.
     */
    private ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
            new ItemTouchHelper.SimpleCallback(0,
                    ItemTouchHelper.RIGHT) {

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                      RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, final int position) {
                    int adapterPosition = viewHolder.getAdapterPosition();
                    if (workorderList.getAdapter() instanceof TemplateWOListAdapter) {
                        // notifyItemChanged makes the swiped row snap back. The adapter data is
                        // untouched, so the same position still reads the same work order.
                        adapter.notifyItemChanged(adapterPosition);
                        WorkOrder workOrder = adapter.getItem(adapterPosition);
                        // Only work orders linked to a project open the project details screen.
                        // For other rows the swipe just restores the row.
                        if (workOrder.projectWorkOrderId != null) {
                            YLog.d("Project Id", workOrder.projectWorkOrderId);
                            startPwoDetails(workOrder.projectWorkOrderId);
                        }
                    } else if (workorderList.getAdapter() instanceof PwoListAdapter) {
                        // On the projects list a swipe does nothing beyond restoring the row. The
                        // helper is detached there anyway, see loadWOForProjects.
                        pwoAdapter.notifyItemChanged(adapterPosition);
                    }
                }
            };
    /**
     * Background looper created in onCreate and quit in onDetach. ServiceHandler runs the database
     * reconciliation on it.
     */
    private HandlerThread thread;
    private ServiceHandler mServiceHandler;
    /**
     * Becomes true when a load is served from local data: the DRAFTS view, or the offline
     * fallbacks. processResponse then neither applies a late server response nor resets the
     * refresh and loading state.
     */
    private boolean ignoreResponse;
    private RecyclerView workorderList;
    /**
     * Written on the background thread by ServiceHandler and read on the main thread by
     * myRunnable. The post to mainHandler is the hand-off between the two.
     */
    private List<WorkOrder> localData;
    private Handler mainHandler;
    /**
     * The same Runnable instance is posted every time, so it shows whatever localData holds at the
     * moment it runs, not when it was posted.
     */
    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            setDataToList(localData);
        }
    };

    /**
     * Both values go into the fragment arguments, so they are still there when the system
     * recreates the fragment.
     */
    public static Fragment getInstance(int type, int trigger) {
        ProjectTasksListFragment fragment = new ProjectTasksListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TYPE, type);
        bundle.putInt(TRIGGER, trigger);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        fragmentType = arguments == null ? -1 : arguments.getInt(TYPE);
        // The thread must be started before getLooper, which waits for the thread's looper to be
        // ready; on a thread that was never started it returns null.
        thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        // Bound to the main looper so that results from the background thread reach the views on
        // the UI thread.
        mainHandler = new Handler(requireActivity().getMainLooper());
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        // Registered here and unregistered in onDetach, so onMessageEvent only gets events while
        // the fragment is attached.
        EventBus.getDefault().register(this);
        // Created in onAttach, which runs before onCreate, so the controller exists before any
        // load or click can reach it.
        wc = new WOController(getActivity());
        super.onAttach(context);
    }

    /**
     * Builds the list and its listeners but starts no load itself. Loads start from
     * pull-to-refresh, onNavigationClick or an UpdateWorkOrderEvent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_templatewo_list_layout, container, false);
        workorderList = (RecyclerView) rootView.findViewById(R.id.workorder_list);
        workorderList.addOnItemTouchListener(
                new TemplateListTouchListener(getActivity(), onListItemClick));
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.wo_list_refresh);
        workorderList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        workorderList.setLayoutManager(llm);
        // The swipe helper is created here but attached only in loadWOForProjects, once the kind
        // of list is known.
        itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        progress = (ProgressBar) rootView.findViewById(R.id.progress);
        noDataView = (TextView) rootView.findViewById(R.id.nodata_view);
        // The cast requires the host to be a PWOHomeActivity; any other host throws a
        // ClassCastException here.
        PWOHomeActivity activity = (PWOHomeActivity) getActivity();
        if (activity != null)
            activity.setNavigationClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (fragmentType >= 0) {
                    // A refresh passes true so that only the swipe indicator shows, without the
                    // progress bar on top of it.
                    loadData(true);
                }
            }
        });
        return rootView;
    }

    /**
     * When the item has a template id and a stored copy exists, the stored copy is opened instead
     * of the list item and is saved first, so any state change persists. For example, a stored
     * copy in COMPLETED becomes VIEW with empty media, is saved, and is then set as the current
     * work order.
     */
    private void checkAndOpenWorkOrder(WorkOrder selectedWOrder) {
        if (selectedWOrder.templateWorkOrderId != null) {
            WorkOrder localWorkOrder = wc.getWorkOrderForWorkOrderId(
                    selectedWOrder.templateWorkOrderId);
            if (localWorkOrder == null) {
                useSelectedWO(selectedWOrder);
            } else {
                // Only NEW, INPROGRESS and RETURNED work orders open editable. Every other state
                // is forced to VIEW and loses its media, so the work order opens read-only.
                if (localWorkOrder.state != WorkOrderState.NEW
                        && localWorkOrder.state != WorkOrderState.INPROGRESS
                        && localWorkOrder.state != WorkOrderState.RETURNED) {
                    localWorkOrder.state = WorkOrderState.VIEW;
                    localWorkOrder.media = new WorkOrderMedia();
                }
                YLog.d("Inside local",localWorkOrder.templateWorkOrderId);
                YLog.d("Inside Local",""+localWorkOrder.statusId);
                wc.saveWorkOrder(localWorkOrder);
                getYottaApplication().setCurrentWO(localWorkOrder);
                startWorkOrder();
            }
        } else {
            useSelectedWO(selectedWOrder);
        }
    }

    /**
     * Applies the same read-only rule as checkAndOpenWorkOrder to the list item itself. Nothing is
     * saved, so the change lives only in the in-memory work order handed to the application.
     */
    private void useSelectedWO(WorkOrder selectedWOrder) {
        if (selectedWOrder.state != WorkOrderState.NEW
                && selectedWOrder.state != WorkOrderState.INPROGRESS
                && selectedWOrder.state != WorkOrderState.RETURNED) {
            selectedWOrder.state = WorkOrderState.VIEW;
            selectedWOrder.media = new WorkOrderMedia();
        }
        getYottaApplication().setCurrentWO(selectedWOrder);
        startWorkOrder();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * isRefresh only decides whether the progress bar shows. ignoreResponse is reset so this
     * load's server response is applied, unless the dispatch that follows sets it again.
     */
    private void loadData(boolean isRefresh) {
        isLoadingData = true;
        if (!isRefresh)
            progress.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        ignoreResponse = false;
        // Every view except projects gets the tasks title; the PWO branch of the dispatch sets the
        // projects title.
        if (fragmentType != ProjectsDrawerOptions.PWO.getIndex()
                && getActivity() != null) {
            ((PWOHomeActivity) getActivity()).setActionBarTitle(R.string.tasks_title);
        }
        loadWOForProjects();
    }

    private void loadWOForProjects() {
        // fragmentType indexes values() directly, so it must be a valid position in
        // ProjectsDrawerOptions.
        ProjectsDrawerOptions type = ProjectsDrawerOptions.values()[fragmentType];
        switch (type) {
            case ALL:
                getAllWorkOrders();
                break;
            case DRAFTS:
                // Drafts come only from the database. The flag keeps a still-pending server
                // response of an earlier view from replacing the drafts list. msg.obj stays null,
                // which ServiceHandler reads as "no server list".
                ignoreResponse = true;
                Message msg = mServiceHandler.obtainMessage();
                msg.what = fragmentType;
                mServiceHandler.sendMessage(msg);
                break;
            case SUBMITTED:
                getSubmittedWorkOrders();
                break;
            case PENDING_APPROVAL:
                getPendingWorkOrders();
                break;
            case MYWORKORDERS:
                getMyWorkOrders();
                break;
            case INPROGRESS:
                getInProgressWorkOrders();
                break;
            case COMPLETED:
                getCompletedWorkOrders();
                break;
            case RETURNED:
                getReturnedWorkOrders();
                break;
            case PENDING_REVIEWALS:
                getPendingReviewals();
                break;
            case CLOSED:
                getClosedWorkOrders();
                break;
            case PWO:
                if (getActivity() != null) {
                    ((PWOHomeActivity) getActivity()).setActionBarTitle(R.string.projects_title);
                }
                getPwo();
                break;
            default:
                break;
        }

        // Passing null detaches the helper, so project rows cannot be swiped. Every work-order
        // view reattaches it to the same list.
        if (type == ProjectsDrawerOptions.PWO) {
            itemTouchHelper.attachToRecyclerView(null);
        } else {
            itemTouchHelper.attachToRecyclerView(workorderList);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.template_wo_main_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Recomputed whenever the menu is prepared, so item visibility follows the current profile and
     * the current fragmentType. Without a profile, all three items are hidden.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        UserProfile profile = getYottaApplication().getProfile();
        MenuItem serviceMenuItem =  menu.findItem(R.id.service_selection);
        MenuItem updateMenuItem = menu.findItem(R.id.update_templates);
        MenuItem filterItem = menu.findItem(R.id.filter_data);
        if (profile != null) {
            // The service selector is hidden only when the user has none of the three inspection
            // or template rights.
            if (!Utils.inspectionsEnabled(profile.inspectionRights)
                    && !Utils.templateWORightsEnabled(profile.templateWORights)
                    && !Utils.projectInspectionsEnabled(profile.pInsRights)) {
                serviceMenuItem.setVisible(false);
            }

            // The update reloads the zones, departments and project templates, which only
            // project submitters need.
            if (profile.pwoRights == null || profile.pwoRights.submit == 0) {
                updateMenuItem.setVisible(false);
            }
            // Filtering applies only to the ALL view, because onFilterSelected works on the
            // work-order adapter.
            if (fragmentType == ProjectsDrawerOptions.ALL.getIndex()) {
                filterItem.setVisible(true);
            } else {
                filterItem.setVisible(false);
            }
        } else {
            serviceMenuItem.setVisible(false);
            updateMenuItem.setVisible(false);
            filterItem.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The host activity does the reload; this fragment only forwards the request.
        if (item.getItemId() == R.id.update_templates) {
            ((PWOHomeActivity) requireActivity()).getZones();
        } else if (item.getItemId() == R.id.filter_data) {
            showFilters();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Drafts are the work orders stored locally in the NEW state.
     */
    private List<WorkOrder> getWorkOrdersList() {
        return wc.getTasksForState(WorkOrderState.NEW);
    }

    private void startWorkOrder() {
        Intent next = new Intent(getActivity(), TemplateWorkOrderActivity.class);
        startActivity(next);
    }

    /**
     * Delivered on the main thread, so the views can be changed directly. A local update refreshes
     * only the INPROGRESS and DRAFTS views, straight from the database without a network call;
     * other views ignore local updates.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateWorkOrderEvent updateEvent) {
        if (updateEvent.isLocalUpdate
                && fragmentType == ProjectsDrawerOptions.INPROGRESS.getIndex()) {
            workorderList.setAdapter(null);
            setDataToList(getAllLocalInprogressWorkOrders());
        } else if (updateEvent.isLocalUpdate
                && fragmentType == ProjectsDrawerOptions.DRAFTS.getIndex()) {
            workorderList.setAdapter(null);
            setDataToList(getWorkOrdersList());
        } else if (!updateEvent.isLocalUpdate) {
            workorderList.setAdapter(null);
            progress.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
            loadData(false);
        }
    }

    /**
     * All other views show the server list directly. For the three background views, msg.obj
     * carries the server list, and a non-null obj is what tells ServiceHandler to reconcile.
     */
    private void setWorkOrderForProjects(List<WorkOrder> wo) {
        if (fragmentType != ProjectsDrawerOptions.INPROGRESS.getIndex()
                && fragmentType != ProjectsDrawerOptions.RETURNED.getIndex()
                && fragmentType != ProjectsDrawerOptions.COMPLETED.getIndex()) {
            setDataToList(wo);
        } else {
            //For In progress, returned and completed orders the local copies are synced in the background first
            Message msg = mServiceHandler.obtainMessage();
            msg.what = fragmentType;
            msg.obj = wo;
            mServiceHandler.sendMessage(msg);
        }
    }

    /**
     * Two passes over the local RETURNED copies. The first deletes those whose template id,
     * compared without case, is missing from the server list. The second reloads the locals and
     * saves every server item not found. Example: locals {A, B}, server {b, C}: A is deleted, B is
     * kept because it matches b, and C is saved. An empty server list deletes every local returned
     * copy.
     */
    private void updateLocalReturnedList(List<WorkOrder> backList) {
        List<WorkOrder> locals = getLocalReturnedWO();
        for (WorkOrder local : locals) {
            boolean found = false;
            for (int x = 0; x < backList.size(); x++) {
                // found is checked at the top of the next iteration, so the scan stops right after
                // the first match.
                if (found)
                    break;
                WorkOrder backWO = backList.get(x);
                if (local.templateWorkOrderId.equalsIgnoreCase(backWO.templateWorkOrderId))
                    found = true;
            }

            if (!found) {
                wc.deleteWorkOrder(local);
            }
        }

        List<WorkOrder> newLocals = getLocalReturnedWO();
        for (WorkOrder backWO : backList) {
            boolean found = false;
            for (int k = 0; k < newLocals.size(); k++) {
                if (found)
                    break;
                WorkOrder local = newLocals.get(k);
                if (backWO.templateWorkOrderId.equalsIgnoreCase(local.templateWorkOrderId))
                    found = true;
            }

            if (!found) {
                // A new server item is marked RETURNED and local only when its statusId is the
                // RETURNED index; any other item is saved as received.
                if (backWO.statusId == WorkOrderState.RETURNED.getIndex()) {
                    backWO.state = WorkOrderState.RETURNED;
                    backWO.isLocal = true;
                }
                wc.saveWorkOrder(backWO);
            }
        }
    }

    /**
     * Two-pass sync of the local technician copies against the server list: first delete locals
     * the server no longer lists (only against the full list), then add or update from the server list.
     */
    private void checkToUpdateEntries(List<WorkOrder> backList, boolean isFullList) {
        // The locals include COMPLETED copies here, so completed work orders also take part in the
        // deletion and update passes.
        List<WorkOrder> locals = getTechnicianWOList(true);
        for (WorkOrder local : locals) {
            boolean found = false;
            for (int x = 0; x < backList.size(); x++) {
                if (found)
                    break;
                WorkOrder backWO = backList.get(x);
                if (local.templateWorkOrderId.equalsIgnoreCase(backWO.templateWorkOrderId))
                    found = true;
            }

            // A partial list such as the INPROGRESS view cannot prove that a local copy is gone,
            // so deletions happen only for the full list.
            if (!found && isFullList) {
                wc.deleteWorkOrder(local);
            }
        }

        // Reloaded after the first pass so that the deleted copies are not matched again.
        List<WorkOrder> newLocals = getTechnicianWOList(true);
        for (WorkOrder backWO : backList) {
            // Because the loop breaks at the top of the iteration after the match, local still
            // refers to the matched copy whenever found is true.
            WorkOrder local = null;
            boolean found = false;
            for (int k = 0; k < newLocals.size(); k++) {
                if (found)
                    break;
                local = newLocals.get(k);
                if (backWO.templateWorkOrderId.equalsIgnoreCase(local.templateWorkOrderId))
                    found = true;
            }

            if (!found) {
                // A new server item gets a state that matches its statusId for APPROVED and
                // INPROGRESS; any other status is saved as received.
                if (backWO.statusId == WorkOrderState.APPROVED.getIndex()) {
                    backWO.state = WorkOrderState.APPROVED;
                } else if (backWO.statusId == WorkOrderState.INPROGRESS.getIndex()) {
                    backWO.state = WorkOrderState.INPROGRESS;
                    backWO.isUpdatedToProgress = true;
                }

                wc.saveWorkOrder(backWO);
            } else {
                // Nothing is written when the statuses match. When they differ and the local copy
                // is INPROGRESS or in some other status, the copy is also left unchanged.
                if (local.statusId != backWO.statusId) {
                    // Example: a local copy with the APPROVED status and a server copy with the
                    // INPROGRESS status. The local copy is promoted to INPROGRESS and flagged
                    // isUpdatedToProgress, keeping its own content. An APPROVED copy is saved
                    // again even when the server status is something else.
                    if (local.statusId == WorkOrderState.APPROVED.getIndex()) {
                        //Check if the server copy moved to in progress
                        if (backWO.statusId == WorkOrderState.INPROGRESS.getIndex()) {
                            local.statusId = WorkOrderState.INPROGRESS.getIndex();
                            local.state = WorkOrderState.INPROGRESS;
                            local.isUpdatedToProgress = true;
                        }
                        wc.saveWorkOrder(local);
                    } else if (local.statusId == WorkOrderState.COMPLETED.getIndex()) {
                        // COMPLETED and VIEW copies are replaced outright by the server copy.
                        wc.deleteWorkOrder(local);
                        wc.saveWorkOrder(backWO);
                    } else if (local.statusId == WorkOrderState.VIEW.getIndex()) {
                        wc.deleteWorkOrder(local);
                        wc.saveWorkOrder(backWO);
                    }
                }
            }
        }
    }

    /**
     * Serves both the local-update event and the offline INPROGRESS view.
     */
    private List<WorkOrder> getAllLocalInprogressWorkOrders() {
        return wc.getTasksForState(WorkOrderState.INPROGRESS);
    }

    /**
     * The view updates are skipped once the fragment is no longer added, but isLoadingData is
     * still cleared so later selections are accepted. An empty list only shows the no-data view;
     * it does not replace the current adapter.
     */
    private void setDataToList(List<WorkOrder> wo) {
        if (isAdded() || isVisible()) {
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            if (wo.size() > 0) {
                adapter = new TemplateWOListAdapter(getActivity(), wo);
                workorderList.setAdapter(adapter);
                noDataView.setVisibility(View.GONE);
            } else {
                noDataView.setVisibility(View.VISIBLE);
            }
        }
        isLoadingData = false;
    }

    @Override
    public void onNavigationClick(int fragmentType) {
        // The list is cleared even when a load is running, but a selection made while a load is
        // running is dropped; the running load then fills the list.
        workorderList.setAdapter(null);
        if (!isLoadingData) {
            this.fragmentType = fragmentType;
            loadData(false);
        }
    }

    /**
     * Unlike the work-order fetches, this call does not check connectivity first, so an offline
     * device ends in onFailure. The progress bar is hidden on every path, and isLoadingData is
     * cleared either here or by setProjectsToList.
     */
    private void getPwo() {
        Call<List<Project>> wo = APIUtils.getAPIService().getActiveProjects(
                Utils.getTokenString(requireActivity()));

        wo.enqueue(new Callback<List<Project>>() {
            @Override
            public void onResponse(Call<List<Project>> call, Response<List<Project>> response) {
                progress.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    setProjectsToList(response.body());
                } else if (response.code() == 401) {
                    // A 401 opens the re-login dialog only when the token has expired; otherwise
                    // it is shown as a plain connection error.
                    if (((BaseActivity)requireActivity()).hasTokenExpired()) {
                        ((BaseActivity)requireActivity()).showReLoginDialog(
                                getString(R.string.authorization_expired));
                    } else {
                        shortToast(R.string.error_connecting_server);
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    isLoadingData = false;
                } else {
                    shortToast(R.string.error_connecting_server);
                    swipeRefreshLayout.setRefreshing(false);
                    isLoadingData = false;
                }
            }

            @Override
            public void onFailure(Call<List<Project>> call, Throwable t) {
                progress.setVisibility(View.GONE);
                shortToast(R.string.error_connecting_server);
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        });
    }

    /**
     * Every online work-order fetch below shares callBackForWorkOrders. When offline, this view,
     * like SUBMITTED, ALL, COMPLETED, PENDING_REVIEWALS and CLOSED, just ends the load with a
     * toast and no data.
     */
    private void getPendingWorkOrders() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            Call<List<WorkOrder>> workOrderCall = APIUtils.getAPIService().getPendingWorkOrders(
                    Utils.getTokenString(requireActivity()),
                    getServiceInUse());
            workOrderCall.enqueue(callBackForWorkOrders());
        } else {
            shortToast(R.string.no_connection);
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            isLoadingData = false;
        }
    }

    private void getSubmittedWorkOrders() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            Call<List<WorkOrder>> woCall = APIUtils.getAPIService().getSubmittedWorkOrders(
                    Utils.getTokenString(requireActivity()), getServiceInUse());
            woCall.enqueue(callBackForWorkOrders());
        } else {
            shortToast(R.string.no_connection);
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            isLoadingData = false;
        }
    }

    private void getAllWorkOrders() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            Call<List<WorkOrder>> workOrderCall = APIUtils.getAPIService().getAllWorkOrders(
                    Utils.getTokenString(requireActivity()),
                    getServiceInUse());
            workOrderCall.enqueue(callBackForWorkOrders());
        } else {
            shortToast(R.string.no_connection);
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            isLoadingData = false;
        }
    }

    private void getMyWorkOrders() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            Call<List<WorkOrder>> woCall = APIUtils.getAPIService().getMyWorkOrders(
                    Utils.getTokenString(requireActivity()),
                    getServiceInUse());
            woCall.enqueue(callBackForWorkOrders());
        } else {
            // When offline, this view falls back to the stored technician copies: ignoreResponse
            // blocks any late server reply, and the null msg.obj makes ServiceHandler read the
            // database. The refresh indicator is stopped later by setDataToList.
            shortToast(R.string.no_connection);
            progress.setVisibility(View.GONE);
            isLoadingData = false;
            ignoreResponse = true;
            Message msg = mServiceHandler.obtainMessage();
            msg.what = fragmentType;
            mServiceHandler.sendMessage(msg);
        }
    }

    private void getInProgressWorkOrders() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            Call<List<WorkOrder>> woCall = APIUtils.getAPIService().getInprogressWorkOrders(
                    Utils.getTokenString(requireActivity()),
                    getServiceInUse());
            woCall.enqueue(callBackForWorkOrders());
        } else {
            shortToast(R.string.no_connection);
            progress.setVisibility(View.GONE);
            isLoadingData = false;
            // Offline fallback to the locally stored in-progress work orders, using the same flags
            // as the MYWORKORDERS fallback.
            ignoreResponse = true;
            Message msg = mServiceHandler.obtainMessage();
            msg.what = fragmentType;
            mServiceHandler.sendMessage(msg);
        }
    }

    private void getCompletedWorkOrders() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            Call<List<WorkOrder>> woCall = APIUtils.getAPIService().getCompletedWorkOrders(
                    Utils.getTokenString(requireActivity()),
                    getServiceInUse());
            woCall.enqueue(callBackForWorkOrders());
        } else {
            shortToast(R.string.no_connection);
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            isLoadingData = false;
        }
    }

    private void getReturnedWorkOrders() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            Call<List<WorkOrder>> workOrderCall = APIUtils.getAPIService().getReturnedWorkOrders(
                    Utils.getTokenString(requireActivity()),
                    getServiceInUse());
            workOrderCall.enqueue(callBackForWorkOrders());
        } else {
            shortToast(R.string.no_connection);
            progress.setVisibility(View.GONE);
            isLoadingData = false;
            // Offline fallback to the locally stored returned work orders. ServiceHandler reads
            // them whether or not a server list is present.
            ignoreResponse = true;
            Message msg = mServiceHandler.obtainMessage();
            msg.what = fragmentType;
            mServiceHandler.sendMessage(msg);
        }
    }

    private void getPendingReviewals() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            Call<List<WorkOrder>> workOrderCall =
                    APIUtils.getAPIService().getPendingReviewWorkOrders(Utils.getTokenString(requireActivity()),
                            getServiceInUse());
            workOrderCall.enqueue(callBackForWorkOrders());
        } else {
            shortToast(R.string.no_connection);
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            isLoadingData = false;
        }
    }

    private void getClosedWorkOrders() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            Call<List<WorkOrder>> woCall = APIUtils.getAPIService().getClosedWorkOrders(
                    Utils.getTokenString(requireActivity()),
                    getServiceInUse());
            woCall.enqueue(callBackForWorkOrders());
        } else {
            shortToast(R.string.no_connection);
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            isLoadingData = false;
        }
    }

    /**
     * Example: 2 approved, 1 in progress, 3 completed and 1 view-only copy give 7 entries with
     * checkInCase true and 4 with false. The list returned by the first query is extended in
     * place.
     */
    private ArrayList<WorkOrder> getTechnicianWOList(boolean checkInCase) {
        //Get local approved, in progress, optionally completed, and view-only work orders
        ArrayList<WorkOrder> locals = (ArrayList<WorkOrder>) wc.getTasksForState(
                WorkOrderState.APPROVED);
        List<WorkOrder> inProgList = wc.getTasksForState(WorkOrderState.INPROGRESS);
        locals.addAll(inProgList);
        if (checkInCase) {
            List<WorkOrder> completedList = wc.getTasksForState(WorkOrderState.COMPLETED);
            locals.addAll(completedList);
        }
        List<WorkOrder> viewList = wc.getTasksForState(
                WorkOrderState.VIEW);
        locals.addAll(viewList);
        YLog.e(TAG, "MyWork Orders Size" + locals.size());
        return locals;
    }

    /**
     * Returned work orders read from the database; used both for reconciliation and for display.
     */
    private List<WorkOrder> getLocalReturnedWO() {
        return wc.getTasksForState(WorkOrderState.RETURNED);
    }

    /**
     * Counterpart of setDataToList for projects. Putting a PwoListAdapter on the list is what
     * switches the click and swipe handlers to project behavior.
     */
    private void setProjectsToList(List<Project> pwo) {
        if (isAdded() || isVisible()) {
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            if (pwo.size() > 0) {
                pwoAdapter = new PwoListAdapter(getActivity(), pwo);
                workorderList.setAdapter(pwoAdapter);
                noDataView.setVisibility(View.GONE);
            } else {
                noDataView.setVisibility(View.VISIBLE);
            }
        }
        isLoadingData = false;
    }

    /**
     * The details screen receives only the project work order id, under the "project_selected"
     * extra.
     */
    private void startPwoDetails(String pwoId) {
        Intent next = new Intent(getActivity(), ProjectDetailsActivity.class);
        next.putExtra("project_selected", pwoId);
        startActivity(next);
    }

    /**
     * Registers this fragment so that the dialog's choice arrives in onFilterSelected.
     */
    private void showFilters() {
        WorkOrdersFilterFragment dialog = WorkOrdersFilterFragment.newInstance();
        dialog.setAssigneedListener(this);
        dialog.show(requireActivity().getFragmentManager(), "AssignDialogFragment");
    }

    @Override
    public void onFilterSelected(int type) {
        // Filters the most recent work-order adapter; nothing happens when no work-order list has
        // been loaded yet.
        if (adapter != null)
            adapter.setFilterToList(type);
    }

    @Override
    public void onDetach() {
        // Mirrors the registration in onAttach. Quitting the looper drops any messages still
        // queued, so no reconciliation starts after detach.
        EventBus.getDefault().unregister(this);
        thread.quit();
        super.onDetach();
    }

    /**
     * Runs on the HandlerThread's looper. Only MYWORKORDERS, INPROGRESS, RETURNED, COMPLETED and
     * DRAFTS are handled, and every handled case ends by posting myRunnable; other types post
     * nothing.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null when no server list was sent, as in the drafts or offline paths.
            List<WorkOrder> wo = (List<WorkOrder>) msg.obj;
            // msg.what carries the fragment type, a ProjectsDrawerOptions index.
            ProjectsDrawerOptions type = ProjectsDrawerOptions.values()[msg.what];
            switch (type) {
                case MYWORKORDERS:
                case INPROGRESS:
                    if (msg.obj != null) {
                        // This runs on the background HandlerThread, so the database
                        // reconciliation never blocks the UI thread. Only the full technician
                        // list can tell which local copies are stale.
                        checkToUpdateEntries(wo, type == ProjectsDrawerOptions.MYWORKORDERS);
                        // Shows the server list itself after reconciliation, not the database
                        // contents.
                        localData = wo;
                    } else if (type == ProjectsDrawerOptions.INPROGRESS) {
                        localData = getAllLocalInprogressWorkOrders();
                    } else {
                        // Offline MYWORKORDERS shows the stored technician copies without
                        // completed ones.
                        localData = getTechnicianWOList(false);
                    }
                    mainHandler.post(myRunnable);
                    break;
                case RETURNED:
                    if (msg.obj != null) {
                        updateLocalReturnedList(wo);
                    }
                    // Unlike the other cases, returned work orders are always shown from the
                    // database, after reconciliation when a server list was given.
                    localData = getLocalReturnedWO();
                    mainHandler.post(myRunnable);
                    break;
                case COMPLETED:
                    // When msg.obj is null, localData keeps whatever an earlier message left
                    // there, and that list is posted again.
                    if (msg.obj != null) {
                        checkAndDeleteLocals(wo);
                        localData = wo;
                    }
                    mainHandler.post(myRunnable);
                    break;
                case DRAFTS:
                    localData = getWorkOrdersList();
                    mainHandler.post(myRunnable);
                    break;
            }
        }
    }

    /**
     * Deletes every stored approved, in-progress or view-only copy whose template id equals, with
     * case, a completed id from the server. Example: server completed {A}, locals {A in progress,
     * B approved}: A is deleted and B stays.
     */
    private void checkAndDeleteLocals(List<WorkOrder> backList) {
        List<WorkOrder> locals = getTechnicianWOList(false);
        for (WorkOrder backWO : backList) {
            for (WorkOrder local : locals) {
                if (backWO.templateWorkOrderId.equals(local.templateWorkOrderId)) {
                    wc.deleteWorkOrder(local);
                }
            }
        }
    }

    /**
     * A new callback is built for each request. Retrofit on Android runs these methods on the main
     * thread, so the views can be changed directly.
     */
    private Callback<List<WorkOrder>> callBackForWorkOrders() {

        return new Callback<List<WorkOrder>>() {
            @Override
            public void onResponse(Call<List<WorkOrder>> call, Response<List<WorkOrder>> response) {
                progress.setVisibility(View.GONE);
                processResponse(response);
            }

            @Override
            public void onFailure(Call<List<WorkOrder>> call, Throwable t) {
                progress.setVisibility(View.GONE);
                shortToast(R.string.error_connecting_server);
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        };
    }

    /**
     * A successful response is applied only when no local load has taken over. Otherwise it drops
     * through: its errorBody is null and its code is not 401, so nothing is shown, and the final
     * block leaves the local load's refresh and loading state alone.
     */
    private void processResponse(Response<List<WorkOrder>> response) {
        if (response.isSuccessful() && !ignoreResponse) {
            setWorkOrderForProjects(response.body());
            return;
        } else if (response.errorBody() != null && response.code() != 401) {
            showErrorMessage(response);
        } else if (response.code() == 401 && getActivity() != null) {
            // A 401 with a live token is shown like any other error, using the server's message.
            if (((BaseActivity)getActivity()).hasTokenExpired()) {
                ((BaseActivity)getActivity()).showReLoginDialog(
                        getString(R.string.authorization_expired));
            } else {
                showErrorMessage(response);
            }
        }
        if (!ignoreResponse) {
            swipeRefreshLayout.setRefreshing(false);
            isLoadingData = false;
        }
    }

    /**
     * Parses the error body as the application's Error JSON with Gson and shows its message. A
     * null body, a null parse result or any exception while reading ends in the generic
     * unknown_error toast.
     */
    private void showErrorMessage(Response<List<WorkOrder>> response) {
        Gson gson = new Gson();

        Type type = new TypeToken<net.brilazo.yottaservices.model.Error>() {
        }.getType();
        net.brilazo.yottaservices.model.Error
                errorResponse;

        try {
            if (response.errorBody() != null)
                errorResponse = gson.fromJson(response.errorBody().charStream(), type);
            else
                errorResponse = null;
            if (errorResponse != null) {
                longToast(errorResponse.message);
            } else {
                shortToast(R.string.unknown_error);
            }
        } catch (Exception e) {
            shortToast(R.string.unknown_error);
        }
    }
}

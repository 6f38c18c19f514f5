/*
 * Shows one page of work orders, chosen by a WorkOrderDrawerOptions index. Server pages come from
 * a Retrofit call, and drafts and offline pages come from the device through WOController. A load
 * runs loadData and then loadFromServer or loadLocal. A server reply goes through processResponse
 * to setWorkOrders, which either shows the list at once or sends it to a background HandlerThread.
 * There, ServiceHandler syncs the local copies, stores the result in localData and posts
 * myRunnable to the main thread. isLoadingData and ignoreResponse are shared by these paths to
 * block overlapping loads and to drop replies that are no longer wanted.
 */
package net.brilazo.yottaservices.templatewo.fragments;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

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
import net.brilazo.yottaservices.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaservices.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaservices.templatewo.adapters.TemplateWOListAdapter;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.model.WorkOrderMedia;
import net.brilazo.yottaservices.utils.NetworkConnection;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.workorder.enums.WorkOrderDrawerOptions;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One list page of the template work order home, chosen by a WorkOrderDrawerOptions index. Server
 * lists come from the API; drafts come from the device, and the technician and returned lists are
 * synced with the local copies first. Swipe down reloads the page.
 */
public class TemplateWOListFragment extends BaseFragment
        implements NavigationClickListener, WorkOrdersFilterFragment.WOFilterListener {

    private final static String TAG = "TemplateWOListFragment";
    private static final String TYPE = "WORKORDER_TYPE";
    private static final String TRIGGER = "WORKORDER_TRIGGER";
    /**
     * Set by loadData. It is cleared by setDataToList, by a failed or rejected reply, and on the
     * offline path; onNavigationClick and server update events start no new load while it is set.
     */
    private boolean isLoadingData = false;
    /**
     * Clicks arrive as positions in the adapter's shown list, so adapter.getItem still returns the
     * right work order after a filter is applied.
     */
    private TemplateListTouchListener.OnItemClickListener onListItemClick
            = new TemplateListTouchListener.OnItemClickListener() {

        @Override
        public void onItemClick(View view, int position) {
            // adapter is null while the page is empty, so clicks are ignored then.
            if (adapter == null) {
                return;
            }
            WorkOrder workOrder = adapter.getItem(position);
            // Work orders still being submitted cannot be opened.
            if (workOrder.isWoInSubmission) {
                shortToast(getString(R.string.wo_submission_inp));
            } else {
                checkAndOpenWorkOrder(workOrder);
            }
        }
    };
    private ProgressBar progress;
    private TextView noDataView;
    private TemplateWOListAdapter adapter;
    private WOController wc;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * An index into WorkOrderDrawerOptions.values(); -1 when there are no arguments, which turns
     * off refresh and update events.
     */
    private int fragmentType;
    private HandlerThread thread;
    private ServiceHandler mServiceHandler;
    /**
     * When true, a successful server reply is dropped because the page is being filled from the
     * device instead.
     */
    private boolean ignoreResponse;
    private RecyclerView workorderList;
    /**
     * Written on the background thread and read on the main thread by myRunnable, which is posted
     * only after the write.
     */
    private List<WorkOrder> localData;
    private Handler mainHandler;
    /**
     * Reads localData when it runs, so it shows whatever the handler thread stored last.
     */
    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            setDataToList(localData);
        }
    };

    /**
     * type is a WorkOrderDrawerOptions index. Both values go into the arguments Bundle so they
     * survive the fragment being recreated, and onCreate reads TYPE back from it.
     */
    public static Fragment getInstance(int type, int trigger) {
        TemplateWOListFragment fragment = new TemplateWOListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TYPE, type);
        bundle.putInt(TRIGGER, trigger);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // With arguments present but no TYPE key, getInt returns 0, which is the first drawer
        // option.
        fragmentType = arguments == null ? -1 : arguments.getInt(TYPE);
        // Local database syncing runs on this background-priority thread. The thread is started
        // before getLooper is called, and onDetach quits it.
        thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceHandler = new ServiceHandler(thread.getLooper());
        // Used to post results from the background thread back to the main thread, where views may
        // be changed.
        mainHandler = new Handler(requireActivity().getMainLooper());
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        // Paired with unregister in onDetach, so work order events reach the fragment only while
        // it is attached.
        EventBus.getDefault().register(this);
        wc = new WOController(getActivity());
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_templatewo_list_layout, container, false);
        workorderList = (RecyclerView) rootView.findViewById(R.id.workorder_list);
        // Row taps are caught by a touch listener rather than by the adapter, so they keep working
        // after the adapter is replaced.
        workorderList.addOnItemTouchListener(new TemplateListTouchListener(getActivity(), onListItemClick));
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.wo_list_refresh);
        workorderList.setHasFixedSize(true);
        workorderList.setLayoutManager(new LinearLayoutManager(getActivity()));
        progress = (ProgressBar) rootView.findViewById(R.id.progress);
        noDataView = (TextView) rootView.findViewById(R.id.nodata_view);
        WoHomeActivity activity = (WoHomeActivity) getActivity();
        if (activity != null)
            activity.setNavigationClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh reloads only when a valid page is set; otherwise the spinner is stopped
                // at once so it does not keep spinning.
                if (fragmentType >= 0) {
                    loadData(true);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        return rootView;
    }

    /**
     * A stored local copy takes precedence over the list entry, so local progress is opened.
     */
    private void checkAndOpenWorkOrder(WorkOrder selectedWOrder) {
        // Without an id there is no local copy to look up, so the list entry is opened as it is.
        if (selectedWOrder.templateWorkOrderId != null) {
            WorkOrder localWorkOrder = wc.getWorkOrderForWorkOrderId(selectedWOrder.templateWorkOrderId);
            if (localWorkOrder == null) {
                useSelectedWO(selectedWOrder);
            } else {
                // A local copy in any state other than NEW, INPROGRESS or RETURNED opens read-only
                // as VIEW, with its media replaced by an empty WorkOrderMedia.
                if (localWorkOrder.state != WorkOrderState.NEW
                        && localWorkOrder.state != WorkOrderState.INPROGRESS
                        && localWorkOrder.state != WorkOrderState.RETURNED) {
                    localWorkOrder.state = WorkOrderState.VIEW;
                    localWorkOrder.media = new WorkOrderMedia();
                }
                // Saved before opening, so a change to VIEW is stored on the device.
                wc.saveWorkOrder(localWorkOrder);
                // The work order reaches the next screen through the application object, not the
                // intent, so setCurrentWO must come before startWorkOrder.
                getYottaApplication().setCurrentWO(localWorkOrder);
                startWorkOrder();
            }
        } else {
            useSelectedWO(selectedWOrder);
        }
    }

    private void useSelectedWO(WorkOrder selectedWOrder) {
        // The same read-only rule as for local copies, but the list entry is not saved to the
        // device.
        if (selectedWOrder.state != WorkOrderState.NEW
                && selectedWOrder.state != WorkOrderState.INPROGRESS
                && selectedWOrder.state != WorkOrderState.RETURNED) {
            selectedWOrder.state = WorkOrderState.VIEW;
            selectedWOrder.media = new WorkOrderMedia();
        }
        getYottaApplication().setCurrentWO(selectedWOrder);
        startWorkOrder();
    }

    private void startWorkOrder() {
        startActivity(new Intent(getActivity(), TemplateWorkOrderActivity.class));
    }

    private void loadData(boolean isRefresh) {
        isLoadingData = true;
        // A pull-to-refresh already shows the swipe spinner, so the progress bar appears only for
        // other loads.
        if (!isRefresh)
            progress.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        // Cleared on every load so that only the offline and drafts paths, which set it, suppress a
        // late server response.
        ignoreResponse = false;
        // Callers only reach this with fragmentType of 0 or more; -1 would throw
        // ArrayIndexOutOfBoundsException here.
        WorkOrderDrawerOptions type = WorkOrderDrawerOptions.values()[fragmentType];
        setTitle(type);
        // Only MYWORKORDERS, INPROGRESS and RETURNED pass true, so offline only those pages fall
        // back to device copies; the others show the no-connection message and nothing else.
        switch (type) {
            case ALL:
                loadFromServer(APIUtils.getAPIService().getAllWorkOrders(Utils.getTokenString(requireActivity()), getServiceInUse()), false);
                break;
            case DRAFTS:
                loadLocal();
                break;
            case SUBMITTED:
                loadFromServer(APIUtils.getAPIService().getSubmittedWorkOrders(Utils.getTokenString(requireActivity()), getServiceInUse()), false);
                break;
            case PENDING_APPROVAL:
                loadFromServer(APIUtils.getAPIService().getPendingWorkOrders(Utils.getTokenString(requireActivity()), getServiceInUse()), false);
                break;
            case MYWORKORDERS:
                loadFromServer(APIUtils.getAPIService().getMyWorkOrders(Utils.getTokenString(requireActivity()), getServiceInUse()), true);
                break;
            case INPROGRESS:
                loadFromServer(APIUtils.getAPIService().getInprogressWorkOrders(Utils.getTokenString(requireActivity()), getServiceInUse()), true);
                break;
            case COMPLETED:
                loadFromServer(APIUtils.getAPIService().getCompletedWorkOrders(Utils.getTokenString(requireActivity()), getServiceInUse()), false);
                break;
            case RETURNED:
                loadFromServer(APIUtils.getAPIService().getReturnedWorkOrders(Utils.getTokenString(requireActivity()), getServiceInUse()), true);
                break;
            case PENDING_REVIEWALS:
                loadFromServer(APIUtils.getAPIService().getPendingReviewWorkOrders(Utils.getTokenString(requireActivity()), getServiceInUse()), false);
                break;
            case CLOSED:
                loadFromServer(APIUtils.getAPIService().getClosedWorkOrders(Utils.getTokenString(requireActivity()), getServiceInUse()), false);
                break;
        }
    }

    private void setTitle(WorkOrderDrawerOptions type) {
        // The title is set only when the host is WoHomeActivity, which has setActionBarTitle.
        if (!(getActivity() instanceof WoHomeActivity)) {
            return;
        }
        int title;
        switch (type) {
            case DRAFTS: title = R.string.wo_title_drafts; break;
            case SUBMITTED: title = R.string.wo_title_submitted; break;
            case RETURNED: title = R.string.wo_title_returned; break;
            case PENDING_APPROVAL: title = R.string.wo_title_pending_approval; break;
            case MYWORKORDERS: title = R.string.wo_title_my_work_orders; break;
            case INPROGRESS: title = R.string.wo_title_in_progress; break;
            case COMPLETED: title = R.string.wo_title_completed; break;
            case PENDING_REVIEWALS: title = R.string.wo_title_review; break;
            case CLOSED: title = R.string.wo_title_closed; break;
            // ALL and any option not listed above get the all-work-orders title.
            default: title = R.string.wo_title_all; break;
        }
        ((WoHomeActivity) getActivity()).setActionBarTitle(title);
    }

    /**
     * Offline, lists that have local copies show those instead, and any late server response is
     * ignored.
     */
    private void loadFromServer(Call<List<WorkOrder>> call, boolean hasLocalCopies) {
        // enqueue runs the call in the background; on Android, Retrofit delivers the callback on
        // the main thread, where it changes views.
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            call.enqueue(callBackForWorkOrders());
        } else {
            // No callback will run on this path, so progress, the swipe spinner and the loading
            // flag are reset here.
            shortToast(R.string.no_connection);
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            isLoadingData = false;
            if (hasLocalCopies) {
                loadLocal();
            }
        }
    }

    private void loadLocal() {
        // Makes a server call already on its way, for example from an earlier online load, end
        // without overwriting the local list.
        ignoreResponse = true;
        Message msg = mServiceHandler.obtainMessage();
        // msg.obj is left null, which ServiceHandler reads as having no server list.
        msg.what = fragmentType;
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.template_wo_main_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // With no profile, all three menu items are hidden.
        UserProfile profile = getYottaApplication().getProfile();
        MenuItem serviceMenuItem = menu.findItem(R.id.service_selection);
        MenuItem updateMenuItem = menu.findItem(R.id.update_templates);
        MenuItem filterItem = menu.findItem(R.id.filter_data);
        if (profile != null) {
            // Service selection is hidden when the user has none of the inspection, project work
            // order or project inspection rights.
            if (!Utils.inspectionsEnabled(profile.inspectionRights)
                    && !Utils.projectWORightsEnabled(profile.pwoRights)
                    && !Utils.projectInspectionsEnabled(profile.pInsRights)) {
                serviceMenuItem.setVisible(false);
            }
            // The update reloads the zones, sites, departments, categories and templates, which
            // only submitters need.
            if (profile.templateWORights == null || profile.templateWORights.submit == 0) {
                updateMenuItem.setVisible(false);
            }
            // The filter is offered on the ALL list only.
            filterItem.setVisible(fragmentType == WorkOrderDrawerOptions.ALL.getIndex());
        } else {
            serviceMenuItem.setVisible(false);
            updateMenuItem.setVisible(false);
            filterItem.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // getZones is called on the host, so this item works only when the host is WoHomeActivity;
        // otherwise the cast throws.
        if (item.getItemId() == R.id.update_templates) {
            ((WoHomeActivity) requireActivity()).getZones();
        } else if (item.getItemId() == R.id.filter_data) {
            showFilters();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showFilters() {
        WorkOrdersFilterFragment dialog = WorkOrdersFilterFragment.newInstance();
        // Registers this fragment, so the chosen filter comes back through onFilterSelected.
        dialog.setAssigneedListener(this);
        dialog.show(requireActivity().getFragmentManager(), "FilterDialogFragment");
    }

    @Override
    public void onFilterSelected(int type) {
        // The filter applies only to the current adapter; the next load creates a new adapter and
        // shows the full list again.
        if (adapter != null)
            adapter.setFilterToList(type);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateWorkOrderEvent updateEvent) {
        // A fragment without a valid page ignores update events.
        if (fragmentType < 0) {
            return;
        }
        // Local updates on the in-progress and drafts lists rebuild from the device without a
        // network call; any other update reloads the page.
        if (updateEvent.isLocalUpdate
                && (fragmentType == WorkOrderDrawerOptions.INPROGRESS.getIndex()
                || fragmentType == WorkOrderDrawerOptions.DRAFTS.getIndex())) {
            // The old rows are removed at once, so they are not shown while the local reload runs.
            workorderList.setAdapter(null);
            loadLocal();
        } else if (!updateEvent.isLocalUpdate && !isLoadingData) {
            workorderList.setAdapter(null);
            loadData(false);
        }
    }

    @Override
    public void onNavigationClick(int fragmentType) {
        // A selection made while a load is running is dropped; the running load fills the list.
        workorderList.setAdapter(null);
        if (!isLoadingData) {
            this.fragmentType = fragmentType;
            // Redraws the menu, so onPrepareOptionsMenu shows or hides the filter for the new
            // page.
            requireActivity().invalidateOptionsMenu();
            loadData(false);
        }
    }

    /**
     * For the technician and returned lists the local copies are synced in the background first.
     */
    private void setWorkOrders(List<WorkOrder> wo) {
        // COMPLETED also goes through the handler, where local copies that the server reports as
        // completed are deleted.
        if (fragmentType != WorkOrderDrawerOptions.MYWORKORDERS.getIndex()
                && fragmentType != WorkOrderDrawerOptions.INPROGRESS.getIndex()
                && fragmentType != WorkOrderDrawerOptions.RETURNED.getIndex()
                && fragmentType != WorkOrderDrawerOptions.COMPLETED.getIndex()) {
            setDataToList(wo);
        } else {
            Message msg = mServiceHandler.obtainMessage();
            msg.what = fragmentType;
            // The server list is handed to the background thread, which may change entries' state
            // before they are saved.
            msg.obj = wo;
            mServiceHandler.sendMessage(msg);
        }
    }

    private void setDataToList(List<WorkOrder> wo) {
        // Views are updated only while the fragment is added; the loading flag is always cleared.
        if (isAdded()) {
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            // A null or empty list drops the adapter and shows the no-data view, so taps on the
            // list are ignored.
            if (wo != null && wo.size() > 0) {
                // A new adapter is made for every load, which also clears any filter chosen
                // earlier.
                adapter = new TemplateWOListAdapter(getActivity(), wo);
                workorderList.setAdapter(adapter);
                noDataView.setVisibility(View.GONE);
            } else {
                adapter = null;
                workorderList.setAdapter(null);
                noDataView.setVisibility(View.VISIBLE);
            }
        }
        // Cleared even when the fragment is not added, so a later load is not blocked.
        isLoadingData = false;
    }

    private List<WorkOrder> getLocalReturnedWO() {
        return wc.getAllWorkOrdersByState(WorkOrderState.RETURNED);
    }

    private List<WorkOrder> getAllLocalInprogressWorkOrders() {
        return wc.getAllWorkOrdersByState(WorkOrderState.INPROGRESS);
    }

    /**
     * Local approved, in-progress, optionally completed, and view-only copies of standalone work
     * orders.
     */
    private ArrayList<WorkOrder> getTechnicianWOList(boolean checkInCase) {
        // The order is approved, in progress, completed when checkInCase is true, then view.
        ArrayList<WorkOrder> locals = new ArrayList<>(wc.getAllWorkOrdersByState(WorkOrderState.APPROVED));
        locals.addAll(wc.getAllWorkOrdersByState(WorkOrderState.INPROGRESS));
        if (checkInCase) {
            locals.addAll(wc.getAllWorkOrdersByState(WorkOrderState.COMPLETED));
        }
        locals.addAll(wc.getAllWorkOrdersByState(WorkOrderState.VIEW));
        return locals;
    }

    /**
     * Runs on the HandlerThread one message at a time, in the order they were sent. Each message
     * sets localData for the page in msg.what and posts myRunnable.
     */
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            // msg.obj is null when the message was sent without a server list (offline or drafts).
            List<WorkOrder> wo = (List<WorkOrder>) msg.obj;
            // msg.what holds the page index as it was when the message was sent, not fragmentType
            // as it is now.
            WorkOrderDrawerOptions type = WorkOrderDrawerOptions.values()[msg.what];
            switch (type) {
                case MYWORKORDERS:
                case INPROGRESS:
                    if (wo != null) {
                        // Only the full technician list can tell which local copies are stale.
                        checkToUpdateEntries(wo, type == WorkOrderDrawerOptions.MYWORKORDERS);
                        localData = wo;
                    } else if (type == WorkOrderDrawerOptions.INPROGRESS) {
                        // Offline or local in-progress page: only the device's in-progress copies
                        // are shown.
                        localData = getAllLocalInprogressWorkOrders();
                    } else {
                        // Offline technician page: local approved, in-progress and view copies,
                        // without completed ones.
                        localData = getTechnicianWOList(false);
                    }
                    break;
                case RETURNED:
                    if (wo != null) {
                        updateLocalReturnedList(wo);
                    }
                    // Re-read from the device after syncing, so it shows local state.
                    localData = getLocalReturnedWO();
                    break;
                case COMPLETED:
                    if (wo != null) {
                        checkAndDeleteLocals(wo);
                    }
                    // The server's completed list is shown itself, after the matching local copies
                    // have been deleted.
                    localData = wo;
                    break;
                case DRAFTS:
                    // Drafts are the local copies in the NEW state.
                    localData = wc.getAllWorkOrdersByState(WorkOrderState.NEW);
                    break;
                default:
                    localData = wo;
                    break;
            }
            // Views may only be changed on the main thread, so the result is posted there rather
            // than applied here.
            mainHandler.post(myRunnable);
        }
    }

    /**
     * Drops any local approved, in-progress or view copy whose id appears in the server's
     * completed list.
     */
    private void checkAndDeleteLocals(List<WorkOrder> backList) {
        // The local copies are read once. Example: server completed ids ["A1"] and a local
        // in-progress copy with id "a1" delete that copy, because ids are compared ignoring case.
        List<WorkOrder> locals = getTechnicianWOList(false);
        for (WorkOrder backWO : backList) {
            for (WorkOrder local : locals) {
                // Server entries with a null id are skipped.
                if (backWO.templateWorkOrderId != null && backWO.templateWorkOrderId.equalsIgnoreCase(local.templateWorkOrderId)) {
                    wc.deleteWorkOrder(local);
                }
            }
        }
    }

    /**
     * Two-pass sync of local RETURNED copies: delete those the server no longer lists, then save
     * server entries not yet held locally.
     */
    private void updateLocalReturnedList(List<WorkOrder> backList) {
        // Pass one: a local RETURNED copy whose id is missing from the server list is deleted.
        for (WorkOrder local : getLocalReturnedWO()) {
            if (!containsWorkOrder(backList, local)) {
                wc.deleteWorkOrder(local);
            }
        }
        // Read again after the deletions, so pass two compares against the copies that remain.
        List<WorkOrder> newLocals = getLocalReturnedWO();
        for (WorkOrder backWO : backList) {
            if (!containsWorkOrder(newLocals, backWO)) {
                // Only entries whose server statusId is RETURNED are stored, marked as local
                // copies in the RETURNED state.
                if (backWO.statusId == WorkOrderState.RETURNED.getIndex()) {
                    backWO.state = WorkOrderState.RETURNED;
                    backWO.isLocal = true;
                    wc.saveWorkOrder(backWO);
                }
            }
        }
    }

    /**
     * Two-pass sync of the local technician copies against the server list: first delete locals
     * the server no longer lists (only against the full list), then add new ones and follow status changes.
     */
    private void checkToUpdateEntries(List<WorkOrder> backList, boolean isFullList) {
        // Includes completed copies, so those can also be deleted when the server drops them.
        for (WorkOrder local : getTechnicianWOList(true)) {
            // The in-progress list is only part of the technician's work orders, so an entry
            // missing from it does not mean it is gone; deletion happens only against the full
            // list.
            if (isFullList && !containsWorkOrder(backList, local)) {
                wc.deleteWorkOrder(local);
            }
        }
        List<WorkOrder> newLocals = getTechnicianWOList(true);
        for (WorkOrder backWO : backList) {
            WorkOrder local = findWorkOrder(newLocals, backWO);
            // A server entry with no local copy is stored only if it is approved or in progress;
            // entries with other statuses are not stored.
            if (local == null) {
                if (backWO.statusId == WorkOrderState.APPROVED.getIndex()) {
                    backWO.state = WorkOrderState.APPROVED;
                    wc.saveWorkOrder(backWO);
                } else if (backWO.statusId == WorkOrderState.INPROGRESS.getIndex()) {
                    backWO.state = WorkOrderState.INPROGRESS;
                    // isUpdatedToProgress is set on entries first stored as in progress, as it is
                    // when an approved copy is promoted below.
                    backWO.isUpdatedToProgress = true;
                    wc.saveWorkOrder(backWO);
                }
            } else if (local.statusId != backWO.statusId) {
                // A local APPROVED copy is kept and only promoted, so local work survives.
                if (local.statusId == WorkOrderState.APPROVED.getIndex()) {
                    if (backWO.statusId == WorkOrderState.INPROGRESS.getIndex()) {
                        local.statusId = WorkOrderState.INPROGRESS.getIndex();
                        local.state = WorkOrderState.INPROGRESS;
                        local.isUpdatedToProgress = true;
                        wc.saveWorkOrder(local);
                    }
                } else if (local.statusId != WorkOrderState.INPROGRESS.getIndex()) {
                    wc.deleteWorkOrder(local);
                }
            }
        }
    }

    private boolean containsWorkOrder(List<WorkOrder> list, WorkOrder workOrder) {
        return findWorkOrder(list, workOrder) != null;
    }

    private WorkOrder findWorkOrder(List<WorkOrder> list, WorkOrder workOrder) {
        // An entry with a null id never matches, so containsWorkOrder returns false for it.
        if (workOrder.templateWorkOrderId == null) {
            return null;
        }
        for (WorkOrder item : list) {
            // Ids are compared ignoring case, and the first match is returned.
            if (workOrder.templateWorkOrderId.equalsIgnoreCase(item.templateWorkOrderId)) {
                return item;
            }
        }
        return null;
    }

    private Callback<List<WorkOrder>> callBackForWorkOrders() {
        return new Callback<List<WorkOrder>>() {
            @Override
            public void onResponse(Call<List<WorkOrder>> call, Response<List<WorkOrder>> response) {
                // The fragment is no longer added, so only the flag is cleared and no view is
                // touched.
                if (!isAdded()) {
                    isLoadingData = false;
                    return;
                }
                progress.setVisibility(View.GONE);
                processResponse(response);
            }

            @Override
            public void onFailure(Call<List<WorkOrder>> call, Throwable t) {
                // Cleared before the isAdded check, so a detached fragment does not stay blocked
                // from loading.
                isLoadingData = false;
                if (!isAdded()) {
                    return;
                }
                progress.setVisibility(View.GONE);
                shortToast(R.string.error_connecting_server);
                swipeRefreshLayout.setRefreshing(false);
            }
        };
    }

    private void processResponse(Response<List<WorkOrder>> response) {
        // A successful reply that arrives while ignoreResponse is set has no 401 code and no error
        // body, so it only stops the spinner and clears the flag below.
        if (response.isSuccessful() && !ignoreResponse) {
            List<WorkOrder> body = response.body();
            // A null body counts as an empty list and ends in the no-data view.
            setWorkOrders(body == null ? new ArrayList<WorkOrder>() : body);
            return;
        } else if (response.code() == 401 && getActivity() != null) {
            // A 401 shows the re-login dialog only when the token has expired; any other 401 shows
            // the generic server error.
            if (((BaseActivity) getActivity()).hasTokenExpired()) {
                ((BaseActivity) getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
            } else {
                shortToast(R.string.error_connecting_server);
            }
        } else if (response.errorBody() != null) {
            showErrorMessage(response);
        }
        // Every path except a shown success ends here; a success clears the flag later, in
        // setDataToList.
        swipeRefreshLayout.setRefreshing(false);
        isLoadingData = false;
    }

    private void showErrorMessage(Response<List<WorkOrder>> response) {
        try {
            // The error body is read as JSON into an Error; malformed content lands in the catch
            // below and shows the generic message.
            net.brilazo.yottaservices.model.Error errorResponse = new Gson().fromJson(response.errorBody().charStream(),
                    net.brilazo.yottaservices.model.Error.class);
            if (errorResponse != null && errorResponse.message != null) {
                longToast(errorResponse.message);
            } else {
                shortToast(R.string.error_connecting_server);
            }
        } catch (Exception e) {
            YLog.e(TAG, e);
            shortToast(R.string.error_connecting_server);
        }
    }

    @Override
    public void onDetach() {
        // quit drops messages the thread has not yet handled; a result already posted may still
        // run, and setDataToList checks isAdded before touching views.
        EventBus.getDefault().unregister(this);
        thread.quit();
        super.onDetach();
    }
}

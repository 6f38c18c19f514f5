/*
 * Shows a list of inspections for the drawer category held in fragmentType, or a list of project
 * inspections when that category is PROJECTS. Most categories are fetched from the server with
 * Retrofit, and each reply goes through processInspectionsResponse. Drafts, and in-progress
 * inspections while offline, are read from the local store on a background HandlerThread. For
 * in-progress replies, the server list is first merged into the local store on that thread, and
 * the local result is then posted back to the main thread through the shared localInspections
 * field and myRunnable. Reloads come from drawer clicks, pull-to-refresh, an activity result or an
 * UpdateInspectionsEvent, and each one starts in loadData.
 */
package net.brilazo.yottaservices.projectInspections.fragments;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.enums.InspectionDrawerOptions;
import net.brilazo.yottaservices.events.UpdateInspectionsEvent;
import net.brilazo.yottaservices.fragments.BaseFragment;
import net.brilazo.yottaservices.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaservices.inspection.adapters.InspectionsListAdapter;
import net.brilazo.yottaservices.inspection.fragments.InspectionsFilterFragment;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.listeners.NavigationClickListener;
import net.brilazo.yottaservices.listeners.TemplateListTouchListener;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.projectInspections.activities.ProjectInspectionDetailsActivity;
import net.brilazo.yottaservices.projectInspections.activities.ProjectInspectionHomeActivity;
import net.brilazo.yottaservices.projectInspections.adapters.ProjectInspectionsListAdapter;
import net.brilazo.yottaservices.projectInspections.enums.ProjectInspectionsDrawerOptions;
import net.brilazo.yottaservices.projectInspections.model.ProjectInspection;
import net.brilazo.yottaservices.utils.NetworkConnection;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;

public class ProjectInspectionListFragment extends BaseFragment implements AdapterView.OnItemClickListener, NavigationClickListener, InspectionsFilterFragment.InspectionFilterListener {

    /**
     * Argument key read in onCreate to choose the first category index; without arguments the ALL
     * index is used.
     */
    public static final String TYPE = "INSPECTION_TYPE";
    private static final String TAG = ProjectInspectionListFragment.class.getSimpleName();
    /**
     * Request code used when starting NewInspectionActivity; onActivityResult only acts on results
     * that carry this code.
     */
    private static final int NEW_INSPECTION_CODE = 1000;
    /**
     * Inspection adapter most recently built by setDataToList. It can be stale after the list
     * switches to project inspections, so the tap and swipe handlers check the RecyclerView's
     * current adapter before using it.
     */
    private InspectionsListAdapter adapter;
    private InspectionController controller;
    /**
     * Category index, looked up in ProjectInspectionsDrawerOptions by loadData and compared with
     * InspectionDrawerOptions indices elsewhere.
     */
    private int fragmentType;
    private ProgressBar progress;
    private TextView noDataView;
    /**
     * Set when the list is filled from the local store, so that processInspectionsResponse does
     * not draw a server reply over it; loadData resets it at the start of every load.
     */
    private boolean ignoreResponse;
    /**
     * Written on the background thread by ServiceHandler and read on the main thread by
     * myRunnable. loadData sets it to null, so a runnable from an earlier load finds null and
     * draws nothing unless the new background job has already refilled it.
     */
    private List<Inspection> localInspections;
    /**
     * Posts myRunnable onto the main looper so background results reach the views on the UI
     * thread.
     */
    private Handler mainHandler;
    private HandlerThread thread;
    /**
     * Handler on the background thread's looper; it receives category messages from loadData and
     * processInspectionsResponse.
     */
    private ServiceHandler mServiceHandler;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Taps are routed by the adapter the list currently shows. Inspection rows become the current
     * inspection and open the editor for a result; project rows open the details screen by id.
     */
    private TemplateListTouchListener.OnItemClickListener onListItemClick = new TemplateListTouchListener.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (inspectionList.getAdapter() instanceof InspectionsListAdapter) {
                Inspection inspection = adapter.getItem(position);
                getYottaApplication().setCurrentInspection(inspection);
                Intent intent = new Intent(getActivity(), NewInspectionActivity.class);
                startActivityForResult(intent, NEW_INSPECTION_CODE);
            }else  if(inspectionList.getAdapter() instanceof ProjectInspectionsListAdapter){
                ProjectInspection selectedItem = ((ProjectInspectionsListAdapter) inspectionList.getAdapter()).getItem(position);
                startPwoDetails(selectedItem.projectInspectionId);
            }
        }
    };

    private RecyclerView inspectionList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProjectInspectionsListAdapter pwoAdapter;

    /**
     * No drag directions and only right swipes are enabled.
     */
    private ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Reordering is disabled, so no move is ever accepted.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            int index = holder.getAdapterPosition();
            if(inspectionList.getAdapter() instanceof InspectionsListAdapter) {
                // Rebinding the swiped row slides it back into place; the swipe opens details and
                // never removes data.
                adapter.notifyItemChanged(index);
                Inspection inspection = adapter.getItem(index);
                // Only inspections linked to a project open details; any other swiped row just
                // snaps back.
                if (inspection.projectInspectionId != null) {
                    YLog.d("Project Id", inspection.projectInspectionId);
                    startPwoDetails(inspection.projectInspectionId);
                }
            }else if(inspectionList.getAdapter() instanceof ProjectInspectionsListAdapter){
                // Project rows only snap back on a swipe.
                pwoAdapter.notifyItemChanged(index);
            }
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        // Registration is paired with the unregister call in onDetach, so events reach
        // onMessageEvent only while the fragment is attached.
        EventBus.getDefault().register(this);
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Stops the background looper; messages still queued are dropped, so no local-store work
        // runs after detach.
        thread.quit();
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dedicated background thread for local store reads and merges, created once per fragment
        // instance and started before its looper is taken.
        thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        // Handler bound to the main looper, used to come back from the background thread.
        mainHandler = new Handler(requireActivity().getMainLooper());
        Bundle bundle = getArguments();
        // With no arguments the category becomes InspectionDrawerOptions.ALL's index; otherwise
        // the TYPE int is used as given.
        fragmentType = bundle == null ? InspectionDrawerOptions.ALL.getIndex() : bundle.getInt(TYPE);
        controller = new InspectionController(getActivity());
        // Without this call onCreateOptionsMenu and onPrepareOptionsMenu would not be invoked for
        // this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inspection_list_layout, container, false);
        inspectionList = (RecyclerView) view.findViewById(R.id.inspections_list);
        // Row taps reach onListItemClick through this touch listener rather than through an
        // adapter callback.
        inspectionList.addOnItemTouchListener(new TemplateListTouchListener(getActivity(), onListItemClick));
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.inspection_list_refresh);
        inspectionList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        inspectionList.setLayoutManager(layoutManager);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        noDataView = (TextView) view.findViewById(R.id.nodata_view);
        // Created once here; loadData attaches it to the list or detaches it for each category.
        itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        // The host is cast to ProjectInspectionHomeActivity and registers this fragment, so drawer
        // choices arrive in onNavigationClick.
        ProjectInspectionHomeActivity activity = (ProjectInspectionHomeActivity) getActivity();
        if (activity != null) {
            activity.setNavigationClickListener(this);
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh only reloads for a non-negative index, because loadData uses
                // fragmentType directly as an array index.
                if (fragmentType >= 0) {
                    loadData(true);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.inspection_main_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (getActivity() != null) {
            YLog.d(TAG, "Inside Inspection List Fragment");
            UserProfile profile = getYottaApplication().getProfile();
            if (profile != null) {
                // The service selection item is hidden only when all three rights checks fail.
                if (!Utils.templateWORightsEnabled(profile.templateWORights) && !Utils.projectWORightsEnabled(profile.pwoRights) && !Utils.inspectionsEnabled(profile.inspectionRights)) {
                    menu.findItem(R.id.service_selection).setVisible(false);
                }
                // Filters are offered only for the ALL category; onFilterSelected only acts on the
                // inspection adapter.
                if (fragmentType == ProjectInspectionsDrawerOptions.ALL.getIndex()) {
                    menu.findItem(R.id.show_filters).setVisible(true);
                } else {
                    menu.findItem(R.id.show_filters).setVisible(false);
                }
                // A submit right of 0 hides the update-models item.
                if (profile.pInsRights.submit == 0) {
                    menu.findItem(R.id.update_InspectionModels).setVisible(false);
                }
            } else {
                // Without a profile, all three optional items are hidden.
                menu.findItem(R.id.show_filters).setVisible(false);
                menu.findItem(R.id.update_InspectionModels).setVisible(false);
                menu.findItem(R.id.service_selection).setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Opens project inspection details, passing the id under the "project_selected" extra.
     */
    private void startPwoDetails(String projectItem) {
        YLog.d(TAG,"Projects item clicked");
        Intent intent = new Intent(getActivity(), ProjectInspectionDetailsActivity.class);
        intent.putExtra("project_selected", projectItem);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.show_filters) {
            showFilters();
        } else if (itemId == R.id.update_InspectionModels) {
            ((ProjectInspectionHomeActivity) requireActivity()).getInspectionEssentials();
        }

        // The superclass still sees every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Central entry point for every reload. It clears the no-data view and the local-load state,
     * then dispatches by category. A refresh relies on the swipe spinner, so the central progress
     * bar is shown only for non-refresh loads.
     */
    private void loadData(boolean isRefresh) {
        noDataView.setVisibility(View.GONE);
        ignoreResponse = false;
        localInspections = null;
        if (!isRefresh) {
            progress.setVisibility(View.VISIBLE);
        }
        // An index outside the enum range throws here, before any request is made.
        ProjectInspectionsDrawerOptions option = ProjectInspectionsDrawerOptions.values()[fragmentType];
        switch (option) {
            case ALL:
                getAllInspections();
                break;
            case IN_PROGRESS:
                if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
                    getInProgressInspections();
                } else {
                    // Offline: show the locally stored in-progress inspections
                    ignoreResponse = true;
                    Message msg = mServiceHandler.obtainMessage();
                    // The category travels in msg.what; ServiceHandler maps it back through
                    // InspectionDrawerOptions.
                    msg.what = fragmentType;
                    mServiceHandler.sendMessage(msg);
                }
                break;
            case PENDING_APPROVAL:
                getPendingApprovalInspections();
                break;
            case APPROVED:
                getApprovedInspections();
                break;
            case DRAFTS:
                // Drafts are always read locally, so any server reply still pending is ignored.
                ignoreResponse = true;
                Message msg = mServiceHandler.obtainMessage();
                msg.what = fragmentType;
                mServiceHandler.sendMessage(msg);
                break;
            case RE_INSPECTIONS:
                getReInspections();
                break;
            case SUBMITTED:
                getSubmittedInspections();
                break;
            case PROJECTS:
                getProjectInspections();
                break;
        }
        // Makes onPrepareOptionsMenu run again with the new fragmentType, so the filter item
        // follows the category.
        requireActivity().invalidateOptionsMenu();
        // Swipe-to-details is turned off for the project list and on for all other categories.
        if(option==ProjectInspectionsDrawerOptions.PROJECTS) {
            itemTouchHelper.attachToRecyclerView(null);
        }else {
            itemTouchHelper.attachToRecyclerView(inspectionList);
        }
    }

    private void getProjectInspections() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            // Retrofit delivers this callback on the main thread, so it can touch views directly.
            APIUtils.getAPIService().getAllProjectInspections(Utils.getTokenString(requireActivity())).enqueue(new retrofit2.Callback<List<ProjectInspection>>() {
                @Override
                public void onResponse(Call<List<ProjectInspection>> call, Response<List<ProjectInspection>> response) {
                    if (response.isSuccessful()) {
                        setProjectsToList(response.body());
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        progress.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(false);
                        // A 401 with an expired token opens the re-login dialog; any other failure
                        // shows a generic server-error toast.
                        if (response.code() == 401 && getActivity() != null && ((BaseActivity) getActivity()).hasTokenExpired()) {
                            ((BaseActivity) getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
                        } else {
                            shortToast(R.string.error_connecting_server);
                        }
                    }
                }

                @Override
                public void onFailure(Call<List<ProjectInspection>> call, Throwable t) {
                    progress.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    shortToast(R.string.error_connecting_server);
                }

            });
        } else {
            // Offline: both loading indicators are stopped before the toast, so no spinner is left
            // running.
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            shortToast(R.string.no_connection);
        }
    }

    /**
     * AdapterView callback with the same effect as the inspection branch of onListItemClick, but
     * it reads the adapter field without checking what the list shows.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Inspection inspection = adapter.getItem(position);
        getYottaApplication().setCurrentInspection(inspection);
        Intent intent = new Intent(getActivity(), NewInspectionActivity.class);
        startActivityForResult(intent, NEW_INSPECTION_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK is ignored; only cancelled or custom result codes are handled.
        if (requestCode == NEW_INSPECTION_CODE && resultCode != Activity.RESULT_OK) {
            if (resultCode == Activity.RESULT_CANCELED) {
                YLog.d(TAG, "new Inspection canceled");
            } else if (resultCode == 1991) {
                inspectionList.setAdapter(null);
                loadData(false);
            } else {
                YLog.w(TAG, "Photo captured error (code " + resultCode + ")");
                shortToast("Cannot send message, error accured (code=" + resultCode + "), please try again!");
            }
        }
    }

    /**
     * Same pattern as the other server getters: when online, enqueue the shared inspection
     * callback with the token and the service in use; when offline, stop both indicators and show
     * the no-connection toast.
     */
    private void getPendingApprovalInspections() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            APIUtils.getAPIService().getPendingApprovalInspections(Utils.getTokenString(requireActivity()), getServiceInUse()).enqueue(callBackForInspections());
        } else {
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            shortToast(R.string.no_connection);
        }
    }

    /**
     * Submitted inspections, using the shared callback and offline handling.
     */
    private void getSubmittedInspections() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            APIUtils.getAPIService().getSubmittedInspections(Utils.getTokenString(requireActivity()), getServiceInUse()).enqueue(callBackForInspections());
        } else {
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            shortToast(R.string.no_connection);
        }
    }

    /**
     * Also reached from loadData only when online; its offline branch covers a connection lost
     * between the two checks.
     */
    private void getInProgressInspections() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            APIUtils.getAPIService().getInprogressInspections(Utils.getTokenString(requireActivity()), getServiceInUse()).enqueue(callBackForInspections());
        } else {
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            shortToast(R.string.no_connection);
        }
    }

    /**
     * Approved inspections, using the shared callback and offline handling.
     */
    private void getApprovedInspections() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            APIUtils.getAPIService().getApprovedInspections(Utils.getTokenString(requireActivity()), getServiceInUse()).enqueue(callBackForInspections());
        } else {
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            shortToast(R.string.no_connection);
        }
    }

    /**
     * Re-inspections, using the shared callback and offline handling.
     */
    private void getReInspections() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            APIUtils.getAPIService().getReInspections(Utils.getTokenString(requireActivity()), getServiceInUse()).enqueue(callBackForInspections());
        } else {
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            shortToast(R.string.no_connection);
        }
    }

    /**
     * All inspections, using the shared callback and offline handling.
     */
    private void getAllInspections() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            APIUtils.getAPIService().getAllInspections(Utils.getTokenString(requireActivity()), getServiceInUse()).enqueue(callBackForInspections());
        } else {
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            shortToast(R.string.no_connection);
        }
    }

    /**
     * Draws an inspection list. A non-empty list gets a new adapter; an empty one clears the list
     * and shows the no-data view. Both paths stop the progress bar and the refresh spinner.
     */
    private void setDataToList(List<Inspection> inspections) {
        // Returns early only when the fragment is neither added nor visible.
        if (!isAdded() && !isVisible()) {
            return;
        }
        if (inspections.size() > 0) {
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            // The field is replaced, so taps, swipes and filters use the list now on screen.
            adapter = new InspectionsListAdapter(getActivity(), inspections);
            inspectionList.setAdapter(adapter);
            noDataView.setVisibility(View.GONE);
        } else {
            inspectionList.setAdapter(null);
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNavigationClick(int index) {
        // The old rows are cleared before the new category loads, so they are not left visible
        // during the request.
        inspectionList.setAdapter(null);
        fragmentType = index;
        loadData(false);
    }

    // Syncs the local in-progress inspections with the list returned by the server
    private void updateInprogressInspections(List<Inspection> inspectionList) {
        // Runs on the background thread, called only from ServiceHandler. First pass: each local
        // entry from getInspectionsForProject(5) is deleted unless a server entry has the same
        // positive id; a local id of zero or less never matches, so such entries are deleted too.
        // Example: local {3,7} and server {7,9} delete 3 and keep 7.
        boolean matchFound = false;
        List<Inspection> localInProgress = controller.getInspectionsForProject(5);
        YLog.d("Local list" + localInProgress.size(), "Server List" + inspectionList.size());
        Inspection localInspection, remoteInspection;
        for (Inspection inspection : localInProgress) {
            matchFound = false;
            // The loop condition ends the scan as soon as a match is found.
            for (int i = 0; i < inspectionList.size() && !matchFound; i++) {
                remoteInspection = inspectionList.get(i);
                if (inspection.inspectionId > 0 && inspection.inspectionId == remoteInspection.inspectionId) {
                    matchFound = true;
                }
            }
            if (!matchFound) {
                controller.deleteInspection(inspection);
            }
        }
        // Read after the deletions, so the second pass sees the store as it now is.
        List<Inspection> allInspections = controller.getAllInspections();
        // Second pass: each server inspection whose id is found nowhere in the local store is
        // marked local and saved. In the example, 9 is saved unless it already exists locally
        // under any category.
        for (Inspection s : inspectionList) {
            matchFound = false;
            for (int i = 0; i < allInspections.size() && !matchFound; i++) {
                localInspection = allInspections.get(i);
                // Null entries in the local list are skipped.
                if (localInspection != null && localInspection.inspectionId == s.inspectionId) {
                    matchFound = true;
                }
            }
            if (!matchFound) {
                s.isLocal = true;
                controller.saveInspection(s);
            }
        }
    }

    @Override
    public void onFilterSelected(int option) {
        // Filtering applies only to the inspection adapter; it does nothing before one has been
        // built.
        if (adapter != null) {
            adapter.setFilterToList(option);
        }
    }

    private void showFilters() {
        InspectionsFilterFragment filterFragment = InspectionsFilterFragment.newInstance();
        filterFragment.setAssigneedListener(this);
        // Shown through the activity's framework FragmentManager; the chosen option comes back
        // through onFilterSelected.
        filterFragment.show(requireActivity().getFragmentManager(), "InspectionFilterFragment");
    }

    /**
     * Project counterpart of setDataToList with the same early return. It keeps pwoAdapter so a
     * swipe can rebind a project row.
     */
    private void setProjectsToList(List<ProjectInspection> projectInspections) {
        if (!isAdded() && !isVisible()) {
            return;
        }
        progress.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        if (projectInspections.size() > 0) {
            pwoAdapter = new ProjectInspectionsListAdapter(getActivity(), projectInspections);
            inspectionList.setAdapter(pwoAdapter);
            noDataView.setVisibility(View.GONE);
        } else {
            inspectionList.setAdapter(null);
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Merges the local results for arguments 5 and -2, in that order, into one new list.
     */
    private List<Inspection> getLocalInprogressInspections() {
        List<Inspection> inspectionList = new ArrayList<>();
        inspectionList.addAll(controller.getInspectionsForProject(5));
        inspectionList.addAll(controller.getInspectionsForProject(-2));
        return inspectionList;
    }

    /**
     * Merges the local results for arguments 0 and -1, in that order, into one new list.
     */
    private List<Inspection> getDraftsForInspection() {
        List<Inspection> inspectionList = new ArrayList<>();
        inspectionList.addAll(controller.getInspectionsForProject(0));
        inspectionList.addAll(controller.getInspectionsForProject(-1));
        return inspectionList;
    }

    /**
     * Delivered on the main thread. A local update redraws in-progress or drafts straight from the
     * store, and in any other category it does nothing. A non-local update reloads the current
     * category from the start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateInspectionsEvent event) {
        if (event.isLocalUpdate && fragmentType == InspectionDrawerOptions.IN_PROGRESS.getIndex()) {
            inspectionList.setAdapter(null);
            setDataToList(getLocalInprogressInspections());
        } else if (event.isLocalUpdate && fragmentType == InspectionDrawerOptions.DRAFTS.getIndex()) {
            inspectionList.setAdapter(null);
            setDataToList(getDraftsForInspection());
        } else if (!event.isLocalUpdate) {
            inspectionList.setAdapter(null);
            loadData(false);
        }
    }

    /**
     * A new callback per request; all of them share processInspectionsResponse, which reads
     * fragmentType at reply time.
     */
    private retrofit2.Callback<List<Inspection>> callBackForInspections() {
        return new retrofit2.Callback<List<Inspection>>() {
            @Override
            public void onResponse(Call<List<Inspection>> call, Response<List<Inspection>> response) {
                // The progress bar is hidden before processing; the refresh spinner is stopped by
                // whichever branch follows.
                progress.setVisibility(View.GONE);
                processInspectionsResponse(response);
            }

            @Override
            public void onFailure(Call<List<Inspection>> call, Throwable t) {
                progress.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                shortToast(R.string.error_connecting_server);
            }
        };
    }

    /**
     * Success is handled only when no local load has taken over. Error bodies other than 401 are
     * parsed into a message; a 401 leads to re-login or a message.
     */
    private void processInspectionsResponse(Response<List<Inspection>> response) {
        if (response.isSuccessful() && !ignoreResponse) {
            if (response.body() != null && response.body().size() > 0) {
                // A non-empty in-progress reply is not drawn directly. It goes to the background
                // thread as msg.obj to be merged, and the merged local list is drawn later through
                // myRunnable.
                if (fragmentType == InspectionDrawerOptions.IN_PROGRESS.getIndex()) {
                    inspectionList.setAdapter(null);
                    // The background work is skipped once the fragment is no longer added.
                    if (isAdded()) {
                        Message msg = mServiceHandler.obtainMessage();
                        msg.what = fragmentType;
                        msg.obj = response.body();
                        mServiceHandler.sendMessage(msg);
                    }
                } else {
                    setDataToList(response.body());
                }
            } else {
                // An empty or null body shows the local in-progress list for that category, and an
                // empty list with the no-data view for every other category.
                setDataToList(fragmentType == InspectionDrawerOptions.IN_PROGRESS.getIndex()
                        ? getLocalInprogressInspections() : new ArrayList<Inspection>());
            }
        } else if (response.errorBody() != null && response.code() != 401) {
            swipeRefreshLayout.setRefreshing(false);
            showErrorMessage(response);
        } else if (response.code() == 401) {
            swipeRefreshLayout.setRefreshing(false);
            if (getActivity() != null) {
                if (((BaseActivity) getActivity()).hasTokenExpired()) {
                    ((BaseActivity) getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
                } else {
                    showErrorMessage(response);
                }
            }
        } else {
            if (isAdded()) {
                if (fragmentType == InspectionDrawerOptions.IN_PROGRESS.getIndex()) {
                    longToast(getString(R.string.error_data_parsing));
                    setDataToList(getLocalInprogressInspections());
                }
            }
        }
    }


    /**
     * Deserializes the error body with Gson into the app's Error model and toasts its message. A
     * missing body, null result or any exception while reading falls back to the unknown-error
     * toast.
     */
    private void showErrorMessage(Response<List<Inspection>> response) {
        net.brilazo.yottaservices.model.Error error = null;
        Gson gson = new Gson();
        Type type = new TypeToken<net.brilazo.yottaservices.model.Error>() {
        }.getType();
        try {
            if (response.errorBody() != null) {
                error = gson.fromJson(response.errorBody().charStream(), type);
            }
            if (error != null) {
                longToast(error.message);
            } else {
                shortToast(R.string.unknown_error);
            }
        } catch (Exception e) {
            shortToast(R.string.unknown_error);
        }
    }

    /**
     * Runs on the background HandlerThread. It maps msg.what through InspectionDrawerOptions and
     * ignores every category other than in-progress and drafts.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            InspectionDrawerOptions option = InspectionDrawerOptions.values()[msg.what];
            switch (option) {
                case IN_PROGRESS:
                    if (msg.obj != null) {
                        // msg.obj is set only on the server path; the offline path leaves it null,
                        // so no merge runs and only the local read happens.
                        updateInprogressInspections((List<Inspection>) msg.obj);
                    }
                    // The shared field is written first and the runnable is posted after it, so
                    // the main thread reads the finished list.
                    localInspections = getLocalInprogressInspections();
                    mainHandler.post(myRunnable);
                    break;
                case DRAFTS:
                    localInspections = getDraftsForInspection();
                    mainHandler.post(myRunnable);
                    break;
            }
        }
    }

    /**
     * Reads localInspections when it runs, not when it was posted; a null value from a newer
     * loadData skips drawing.
     */
    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            if (localInspections != null) {
                setDataToList(localInspections);
            }
        }
    };

}

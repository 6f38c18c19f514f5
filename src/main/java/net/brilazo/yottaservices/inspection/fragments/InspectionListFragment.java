/*
 * Shows one category of inspections, chosen by a drawer option index, in a swipe-to-refresh list
 * and opens the tapped one. loadData routes each category either to a Retrofit call whose callback
 * renders the server list, or to a background HandlerThread that reads the local store and posts
 * the result to the main thread. In-progress server results also go to that thread, which syncs
 * the local store before reading it back, so localInspections, fragmentType and ignoreResponse are
 * shared between the two threads. The worker thread lives from onCreate to onDetach and the
 * EventBus subscription from onAttach to onDetach; events and navigation clicks trigger reloads.
 */
package net.brilazo.yottaservices.inspection.fragments;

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
import net.brilazo.yottaservices.controller.ProfileController;
import net.brilazo.yottaservices.enums.InspectionDrawerOptions;
import net.brilazo.yottaservices.events.UpdateInspectionsEvent;
import net.brilazo.yottaservices.fragments.BaseFragment;
import net.brilazo.yottaservices.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaservices.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaservices.inspection.adapters.InspectionsListAdapter;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.listeners.NavigationClickListener;
import net.brilazo.yottaservices.listeners.TemplateListTouchListener;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.projectInspections.activities.ProjectInspectionDetailsActivity;
import net.brilazo.yottaservices.projectInspections.adapters.ProjectInspectionsListAdapter;
import net.brilazo.yottaservices.projectInspections.model.ProjectInspection;
import net.brilazo.yottaservices.services.SubmitInspectionService;
import net.brilazo.yottaservices.utils.NetworkConnection;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InspectionListFragment extends BaseFragment implements AdapterView.OnItemClickListener, NavigationClickListener, InspectionsFilterFragment.InspectionFilterListener {

	/**
	 * Note that setDataToList has a parameter of the same name, so it reaches this view through
	 * this.
	 */
	private RecyclerView inspectionList;
	/**
	 * Written on the worker thread by ServiceHandler and read on the main thread by posted
	 * runnables; loadData nulls it before each load.
	 */
	private List<Inspection> localInspections;
	private InspectionController controller;
	private InspectionsListAdapter adapter;
	/**
	 * Index into InspectionDrawerOptions.values(); it is also used as Message.what, so the worker
	 * can map a message back to the same option.
	 */
	private int fragmentType;
	private SwipeRefreshLayout swipeRefreshLayout;
	private UserProfile profile;
	/**
	 * Worker thread for local store reads and writes; started in onCreate and quit in onDetach.
	 */
	private HandlerThread thread;
	private ServiceHandler mServiceHandler;
	private static final String TAG = InspectionListFragment.class.getSimpleName();
	/**
	 * Set true for local-only loads (drafts, offline in-progress) so a late server success from an
	 * earlier request does not replace the local list; loadData resets it to false first.
	 */
	private boolean ignoreResponse;
	private TextView noDataView;
	private ProgressBar progress;
	private static final String TYPE = "INSPECTION_TYPE";
	/**
	 * Bound to the main looper so the worker can hand results back to view code.
	 */
	private Handler mainHandler;

	/**
	 * Request code matched in onActivityResult for the inspection screen.
	 */
	private static final int NEW_INSPECTION_CODE=1000;

	/**
	 * Picks the action from the type of adapter currently set: plain inspections go through
	 * validateInspection, project inspections open their details by id.
	 */
	private TemplateListTouchListener.OnItemClickListener onListItemClick = new TemplateListTouchListener.OnItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			if(inspectionList.getAdapter() instanceof InspectionsListAdapter) {
				Inspection inspection = adapter.getItem(position);
				validateInspection(inspection);
			} else if (inspectionList.getAdapter() instanceof ProjectInspectionsListAdapter) {
				ProjectInspection inspection = ((ProjectInspectionsListAdapter) inspectionList.getAdapter()).getItem(position);
				startPwoDetails(inspection.projectInspectionId);
			}
		}
	};

	/**
	 * Reads localInspections when it runs, not when it is posted, so it shows the latest list the
	 * worker stored.
	 */
	private Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			setDataToList(localInspections);
		}
	};

	@Override
	public void onAttach(Context mContext) {
		// Registered here and unregistered in onDetach; the pair must stay balanced because
		// EventBus rejects registering the same subscriber twice.
		EventBus.getDefault().register(this);
		super.onAttach(mContext);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Background priority keeps local store work from competing with the UI thread.
		thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		// Get the HandlerThread's Looper and use it for our Handler
		Looper mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		mainHandler = new Handler(requireActivity().getMainLooper());
		// With no arguments the ALL list is used; when arguments exist but lack the key, getInt
		// yields 0.
		fragmentType = args == null ? InspectionDrawerOptions.ALL.getIndex() : args.getInt(TYPE);
		controller = new InspectionController(getActivity());
		profile = getYottaApplication().getProfile();
		// Falls back to the stored profile and caches it in the application so later screens find
		// it there.
		if (profile == null) {
			ProfileController controller = new ProfileController(getActivity());
			profile = controller.getProfile();
			getYottaApplication().setProfile(profile);
		}

		// Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this
		// fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_inspection_list_layout, container, false);
		inspectionList = rootView.findViewById(R.id.inspections_list);
		// Taps are handled by this touch listener rather than by adapter click callbacks.
		inspectionList.addOnItemTouchListener(new TemplateListTouchListener(getActivity(), onListItemClick));

		swipeRefreshLayout = rootView.findViewById(R.id.inspection_list_refresh);
		inspectionList.setHasFixedSize(true);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		inspectionList.setLayoutManager(linearLayoutManager);
		progress = rootView.findViewById(R.id.progress);
		noDataView = rootView.findViewById(R.id.nodata_view);
		((InspectionHomeActivity) requireActivity()).setNavigationClickListener(this);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Passing true keeps the centre progress bar hidden, since the swipe spinner
				// already shows activity.
				if (fragmentType >= 0) {
					loadData(true);
				}
			}
		});

		return rootView;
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
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.inspection_main_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Labels come from profile literals. The service selector stays visible only if at least one
	 * of the three right sets is enabled, the filter only for the ALL list, and the update-models
	 * item only when submit rights are not 0. Without a profile all three items are hidden.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// disable filter for non all list
		if (getActivity() != null) {
			if (profile != null) {
				menu.findItem(R.id.update_InspectionModels).setTitle(profile.literals.lbl_action_updateModels);
				if (!Utils.templateWORightsEnabled(profile.templateWORights) && !Utils.projectWORightsEnabled(profile.pwoRights)
						&& !Utils.projectInspectionsEnabled(profile.pInsRights)) {
					menu.findItem(R.id.service_selection).setVisible(false);
				}
				if (fragmentType == InspectionDrawerOptions.ALL.getIndex()) {
					menu.findItem(R.id.show_filters).setTitle(profile.literals.lbl_action_filter_inspection);
					menu.findItem(R.id.show_filters).setVisible(true);
				} else {
					menu.findItem(R.id.show_filters).setVisible(false);
				}
				if (profile.inspectionRights.submit == 0) {
					menu.findItem(R.id.update_InspectionModels).setVisible(false);
				}
			} else {
				menu.findItem(R.id.show_filters).setVisible(false);
				menu.findItem(R.id.update_InspectionModels).setVisible(false);
				menu.findItem(R.id.service_selection).setVisible(false);
			}
		}
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For flags -1 and -2, when no submission service is running, the flag is reset and saved
	 * before opening: 0 when there is no server id, 5 when there is one. For example, flag -2 with
	 * inspectionId 42 becomes flag 5, is saved with isSubmissionInProcess false, then opened. A
	 * negative id keeps its flag but is still saved and opened. Flags 1 and 2 open only if the
	 * local copy is not mid-submission.
	 */
	private void validateInspection(Inspection inspection) {
		if (inspection.flag == -1 || inspection.flag == -2) { // invalid states
			// check if any submissions in place. If not save the state change to local
			if(!SubmitInspectionService.isServiceRunning(requireActivity())) {
				if(inspection.inspectionId == 0) {
					inspection.flag = 0;
				} else if(inspection.inspectionId > 0) {
					inspection.flag = 5;
				}
				inspection.isSubmissionInProcess = false;
				controller.saveInspection(inspection);
				openSelectedInspection(inspection);
				return;
			} else {
				shortToast(profile.literals.lbl_insp_submission);
			}
		} else if (inspection.flag == 1 || inspection.flag == 2) {
			// check for submission state
			Inspection localToken = getInspectionById(inspection.inspectionId);
			if (localToken != null) { // check for submission only if it is a local inspection
				if (!localToken.isSubmissionInProcess) {
					openSelectedInspection(inspection);
				} else {
					shortToast(profile.literals.lbl_insp_submission);
				}
			} else {
				openSelectedInspection(inspection);
			}
		} else {
			openSelectedInspection(inspection);
		}
	}

	/**
	 * Linear scan over every locally stored inspection; only positive ids can match, so an id of 0
	 * or below always returns null, and with duplicates the last match wins.
	 */
	private Inspection getInspectionById(int id) {
		List<Inspection> tokens = controller.getAllInspections();
		Inspection inspectionToReturn = null;
		for (Inspection inspection : tokens) {
			if (inspection.inspectionId > 0) {
				if (inspection.inspectionId == id) {
					inspectionToReturn = inspection;
				}
			}
		}
		return inspectionToReturn;
	}

	/**
	 * The selected inspection is handed over through the application object, not intent extras;
	 * the result comes back to onActivityResult under NEW_INSPECTION_CODE.
	 */
	private void openSelectedInspection(Inspection inspection) {
		getYottaApplication().setCurrentInspection(inspection);
		startActivityForResult(new Intent(getActivity(), NewInspectionActivity.class), NEW_INSPECTION_CODE);
	}

	/**
	 * The project inspection id travels as the "project_selected" extra.
	 */
	private void startPwoDetails(String id) {
		YLog.d(TAG, "Projects item clicked");
		Intent intent = new Intent(getActivity(), ProjectInspectionDetailsActivity.class);
		intent.putExtra("project_selected", id);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.show_filters:
				showFilters();
				break;
			case R.id.update_InspectionModels:
				((InspectionHomeActivity)requireActivity()).getInspectionEssentials();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Clears the empty-state view and shared state, then dispatches on the option.
	 * values()[fragmentType] throws if the index is out of range. The menu is invalidated
	 * afterwards so filter visibility follows the new category.
	 */
	private void loadData(boolean refreshing) {
		noDataView.setVisibility(View.GONE);
		ignoreResponse = false;
		localInspections = null;
		if (!refreshing) {
			progress.setVisibility(View.VISIBLE);
		}
		InspectionDrawerOptions option = InspectionDrawerOptions.values()[fragmentType];
		switch (option) {
			case ALL:
				getAllInspections();
				break;
			case DRAFTS:
				// Drafts exist only locally, so the worker reads them; the message carries no obj.
				ignoreResponse = true;
				Message msg = mServiceHandler.obtainMessage();
				msg.what = fragmentType;
				mServiceHandler.sendMessage(msg);
				break;
			case SUBMITTED:
				getSubmittedInspections();
				break;
			case RE_INSPECTIONS:
				getReInspections();
				break;
			case PENDING_APPROVAL:
				getPendingApprovalInspections();
				break;
			case APPROVED:
				getApprovedInspections();
				break;
			case IN_PROGRESS:
				// Offline, in-progress shows the locally stored copy; online, the server list is
				// fetched and then synced into the local store by the worker.
				if(!NetworkConnection.isConnectedToNetwork(requireActivity())) {
					ignoreResponse = true;
					Message msg1 = mServiceHandler.obtainMessage();
					msg1.what = fragmentType;
					mServiceHandler.sendMessage(msg1);
				} else {
					getInProgressInspections();
				}
				break;
		}
		if(getActivity() != null && isAdded()) {
			getActivity().invalidateOptionsMenu();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Inspection inspection = adapter.getItem(position);
		shortToast("Inspection details" + inspection.flag);
		if (inspection.flag == -1 || inspection.flag == -2) { // invalid states
			shortToast(profile.literals.lbl_insp_submission);
		} else if (inspection.flag == 1 || inspection.flag == 2) {
			// check for submission state
			Inspection localToken = controller.getInspection(inspection.inspectionId);
			if (localToken != null) { // check for submission only if it is a local inspection
				if (!localToken.isSubmissionInProcess) {
					openSelectedInspection(inspection);
				} else {
					shortToast(profile.literals.lbl_insp_submission);
				}
			} else {
				openSelectedInspection(inspection);
			}
		} else {
			openSelectedInspection(inspection);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == NEW_INSPECTION_CODE) {
			if (resultCode == Activity.RESULT_CANCELED) {
				YLog.d(TAG, "new Inspection canceled");
			} else if (resultCode == 1991) { // list refresh requested
				inspectionList.setAdapter(null);
				loadData(false);
			} else if (resultCode != Activity.RESULT_OK) {
				YLog.w(TAG, "Photo captured error (code " + resultCode + ")");
				shortToast("Cannot send message, error accured (code="+resultCode+"), please try again!");
			}
		}
	}

	private void getPendingApprovalInspections() {
		// Each fetch method below follows one pattern: online it enqueues the call with the auth
		// token and the service in use, and the shared callback renders or syncs the result;
		// offline it stops both progress indicators and shows a no-connection message.
		if(NetworkConnection.isConnectedToNetwork(requireActivity())) {
			APIUtils.getAPIService().getPendingApprovalInspections(Utils.getTokenString(requireActivity()), getServiceInUse()).enqueue(callBackForInspections());
		} else {
			progress.setVisibility(View.GONE);
			swipeRefreshLayout.setRefreshing(false);
			shortToast(R.string.no_connection);
		}
	}

	private void getSubmittedInspections() {
		if(NetworkConnection.isConnectedToNetwork(requireActivity())) {
			APIUtils.getAPIService().getSubmittedInspections(Utils.getTokenString(requireActivity()), getServiceInUse()).enqueue(callBackForInspections());
		} else {
			progress.setVisibility(View.GONE);
			swipeRefreshLayout.setRefreshing(false);
			shortToast(R.string.no_connection);
		}
	}

	private void getInProgressInspections() {
		if(NetworkConnection.isConnectedToNetwork(requireActivity())) {
			APIUtils.getAPIService().getInprogressInspections(Utils.getTokenString(requireActivity()), getServiceInUse()).enqueue(callBackForInspections());
		} else {
			progress.setVisibility(View.GONE);
			swipeRefreshLayout.setRefreshing(false);
			shortToast(R.string.no_connection);
		}
	}

	private void getApprovedInspections() {
		if(NetworkConnection.isConnectedToNetwork(requireActivity())) {
			APIUtils.getAPIService().getApprovedInspections(Utils.getTokenString(requireActivity()), getServiceInUse()).enqueue(callBackForInspections());
		} else {
			progress.setVisibility(View.GONE);
			swipeRefreshLayout.setRefreshing(false);
			shortToast(R.string.no_connection);
		}
	}

	private void getReInspections() {
		if(NetworkConnection.isConnectedToNetwork(requireActivity())) {
			APIUtils.getAPIService().getReInspections(Utils.getTokenString(requireActivity()), getServiceInUse()).enqueue(callBackForInspections());
		} else {
			progress.setVisibility(View.GONE);
			swipeRefreshLayout.setRefreshing(false);
			shortToast(R.string.no_connection);
		}
	}

	private void getAllInspections() {
		if(NetworkConnection.isConnectedToNetwork(requireActivity())) {
			APIUtils.getAPIService().getAllInspections(Utils.getTokenString(requireActivity()), getServiceInUse()).enqueue(callBackForInspections());
		} else {
			progress.setVisibility(View.GONE);
			swipeRefreshLayout.setRefreshing(false);
			shortToast(R.string.no_connection);
		}
	}

	/**
	 * The early return happens only when the fragment is neither added nor visible. A non-empty
	 * list gets a fresh adapter, which onFilterSelected then filters; null or empty clears the
	 * list and shows the no-data view. Both paths stop both progress indicators.
	 */
	private void setDataToList(List<Inspection> inspectionList) {
		if(!isAdded() && !isVisible()) {
			return;
		}
		if ((inspectionList != null && inspectionList.size() > 0)) {
			progress.setVisibility(View.GONE);
			swipeRefreshLayout.setRefreshing(false);
			adapter = new InspectionsListAdapter(getActivity(), inspectionList);
			this.inspectionList.setAdapter(adapter);
			noDataView.setVisibility(View.GONE);
		} else {
			this.inspectionList.setAdapter(null);
			progress.setVisibility(View.GONE);
			swipeRefreshLayout.setRefreshing(false);
			noDataView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onNavigationClick(int option) {
		inspectionList.setAdapter(null);
		fragmentType = option;
		loadData(false);
	}

	/**
	 * Runs on the worker thread. Local state-5 inspections absent from the server are deleted, and
	 * server inspections with no local copy are saved flagged as local. Example: local ids {3, 7}
	 * and server ids {7, 9} delete 3, keep 7 and save 9. Local entries with an id of 0 or below
	 * never match and are always deleted. A null list changes nothing.
	 */
	private void updateInprogressInspections(List<Inspection> inspectionsFromServer) {
		if(inspectionsFromServer != null) {
			// remove local in-progress inspections that are no longer on the server
			List<Inspection> localToken = controller.getInspectionsForState(5);
			YLog.d("Local list" + localToken.size(), "Server List" + inspectionsFromServer.size());
			for (int i = 0; i < localToken.size(); i++) {
				boolean matchFound = false;
				Inspection localInspection = localToken.get(i);
				for (int j = 0; (j < inspectionsFromServer.size()) && !matchFound; j++) {
					Inspection serverInspection = inspectionsFromServer.get(j);
					if (localInspection.inspectionId > 0) {
						if (localInspection.inspectionId == serverInspection.inspectionId) {
							matchFound = true;
						}
					}
				}
				if (!matchFound) {
					controller.deleteInspection(localInspection);
				}
			}
			// store server inspections that are not saved locally yet
			for (Inspection inspection : inspectionsFromServer) {
				Inspection localInspection = controller.getInspection(inspection.inspectionId);
				if (localInspection == null) {
					inspection.isLocal = true;
					controller.saveInspection(inspection);
				}
			}
		}
	}

	@Override
	public void onFilterSelected(int filterType) {
		if(adapter != null) {
			adapter.setFilterToList(filterType);
		}
	}

	private void showFilters() {
		InspectionsFilterFragment inspectionsFilterFragment = InspectionsFilterFragment.newInstance();
		inspectionsFilterFragment.setAssigneedListener(this);
		// Shown through the activity's framework fragment manager.
		inspectionsFilterFragment.show(requireActivity().getFragmentManager(), "InspectionFilterFragment");
	}

	private List<Inspection> getLocalInprogressInspections() {
		// Local in-progress means state 5 followed by state -2, in that order.
		List<Inspection> inspectionList = new ArrayList();
		inspectionList.addAll(controller.getInspectionsForState(5));
		inspectionList.addAll(controller.getInspectionsForState(-2));
		return inspectionList;
	}
	private List<Inspection> getDraftsForInspection() {
		// Drafts are state 0 followed by state -1.
		List<Inspection> inspectionList = new ArrayList();
		inspectionList.addAll(controller.getInspectionsForState(0));
		inspectionList.addAll(controller.getInspectionsForState(-1));
		return inspectionList;
	}

	@Override
	public void onDetach() {
		// Quitting the looper stops the worker; messages sent after this are not delivered.
		thread.quit();
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(UpdateInspectionsEvent updateInspectionsEvent) {
		if(updateInspectionsEvent.isLocalUpdate && (fragmentType == InspectionDrawerOptions.IN_PROGRESS.getIndex())) {
			inspectionList.setAdapter(null);
			setDataToList(getLocalInprogressInspections());
		} else if (updateInspectionsEvent.isLocalUpdate && (fragmentType == InspectionDrawerOptions.DRAFTS.getIndex())) {
			inspectionList.setAdapter(null);
			setDataToList(getDraftsForInspection());
		} else if (!updateInspectionsEvent.isLocalUpdate) {
			inspectionList.setAdapter(null);
			loadData(false);
		}
	}

	/**
	 * A new callback is built per request; Retrofit on Android delivers it on the main thread, so
	 * views can be touched directly.
	 */
	private Callback<List<Inspection>> callBackForInspections() {
		return new Callback<List<Inspection>>() {
			@Override
			public void onResponse(Call<List<Inspection>> call, Response<List<Inspection>> response) {
				// Only the centre bar is hidden here; the swipe spinner is stopped by
				// setDataToList or by the error branches.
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

	/* response parsing methods */
	private void processInspectionsResponse(Response<List<Inspection>> response) {
		// A success is dropped while a local list is shown.
		if (response.isSuccessful()) {
			if (!ignoreResponse) {
				// In-progress successes are handed to the worker with the body as obj, so the
				// local sync and the following read happen off the main thread.
				if (fragmentType == InspectionDrawerOptions.IN_PROGRESS.getIndex()) {
					inspectionList.setAdapter(null);
					if (isAdded()) { // save the data if fragment is attached
						Message msg = mServiceHandler.obtainMessage();
						msg.what = fragmentType;
						msg.obj = response.body();
						mServiceHandler.sendMessage(msg);
					}
				} else {
					setDataToList(response.body());
				}
			}
		} else if (response.code() == 401 && getActivity() != null && ((BaseActivity)getActivity()).hasTokenExpired()) {
			// A 401 with an expired token shows the re-login dialog instead of an error message.
			swipeRefreshLayout.setRefreshing(false);
			((BaseActivity) getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
		} else if (response.errorBody() != null) {
			// Other failures with an error body show the server message.
			swipeRefreshLayout.setRefreshing(false);
			showErrorMessage(response);
		} else if(isAdded()){
			// A failure with no error body falls back to the local list only for in-progress;
			// other categories show nothing new.
			if (fragmentType == InspectionDrawerOptions.IN_PROGRESS.getIndex()) {
				longToast(getString(R.string.error_data_parsing));
				setDataToList(getLocalInprogressInspections());
			}
		}
	}

	/**
	 * Parses the error body with Gson into the app's Error model and shows its message; a null
	 * result or any parse exception shows the generic unknown-error text.
	 */
	private void showErrorMessage(Response<List<Inspection>> response) {
		Type type = new TypeToken<net.brilazo.yottaservices.model.Error>() {
		}.getType();
		net.brilazo.yottaservices.model.Error error = null;
		try {
			Gson gson = new Gson();
			if (response.errorBody() != null) {
				error = gson.fromJson(response.errorBody().charStream(), type);
			}
			if (error != null) {
				longToast(error.message);
			} else {
				shortToast(R.string.unknown_error);
			}
		} catch (Exception ex) {
			shortToast(R.string.unknown_error);
		}
	}

	/* background save task methods */
	private final class ServiceHandler extends Handler {
		/**
		 * Bound to the worker thread's looper, so handleMessage runs off the main thread.
		 */
		ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message fragMsg) {
			// Message.what carries the option index set by loadData or processInspectionsResponse.
			InspectionDrawerOptions option = InspectionDrawerOptions.values()[fragMsg.what];
			switch (option) {
				case DRAFTS:
					// The local list is written here on the background thread and read on the main
					// thread by the posted runnable.
					localInspections = getDraftsForInspection();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// Re-checks the category when the runnable runs, so a switch made
							// while the worker was reading is not overwritten by stale drafts.
							if (fragmentType == InspectionDrawerOptions.DRAFTS.getIndex()) {
								setDataToList(localInspections);
							}
						}
					});
					break;
				case IN_PROGRESS:
					if (fragMsg.obj != null) { // update the local tokens
						List<Inspection> inspectionList = (List) fragMsg.obj;
						updateInprogressInspections(inspectionList);
					}
					// Re-read after the sync so the list shows local in-progress and failed
					// entries together; myRunnable is posted without a category check.
					localInspections = getLocalInprogressInspections();
					mainHandler.post(myRunnable);
					break;
			}
		}
	}
}

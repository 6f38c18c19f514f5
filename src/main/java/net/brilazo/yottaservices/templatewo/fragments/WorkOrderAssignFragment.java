/*
 * Dialog for choosing one or more technicians for the current work order, in assign or re-assign
 * mode. On creation it seeds the selection with the technicians already on the work order held by
 * YottaApplication. It then fetches the site's technicians over Retrofit and lists them through
 * AssigneeUserListAdapter. The assign button reads back each User's isUserSelected flag, turns the
 * selected users into Technician records, and passes them with the mode and comment to the
 * WOActivityAssignListener. Re-assignment requires a comment. A 401 reply shows the activity's
 * re-login prompt when its token has expired.
 */
package net.brilazo.yottaservices.templatewo.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.activities.BaseActivity;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.model.User;
import net.brilazo.yottaservices.templatewo.model.Technician;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.ui.views.FEditText;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.workorder.adapter.AssigneeUserListAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WorkOrderAssignFragment extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Mode values read from the arguments and echoed back to the listener as the mode.
     */
    public static final int ASSIGN_WORKORDER = 1;
    public static final int RE_ASSIGN_WORKORDER = 2;
    private static final String WORKORDER_SITE_ID = "WOSITE";
    private static final String WORKORDER_ASSIGN_TYPE = "WOTYPE";

    private ListView assigneeList;
    private WOActivityAssignListener changeListener;
    private String siteId;
    private Button assign;
    private ProgressBar pb;
    /**
     * Stays 0 when no arguments are set, which is neither assign nor re-assign.
     */
    private int assignState;
    private WorkOrder workOrder;
    private ArrayList<User> userList;
    private AssigneeUserListAdapter adapter;
    private FEditText comments;
    private ArrayList<Technician> selectedTechnicians;

    public void setAssigneedListener(WOActivityAssignListener listener) {
        changeListener = listener;
    }

    public WorkOrderAssignFragment() {
    }

    public static WorkOrderAssignFragment newInstance(int assignedTo, int assignedMode, String siteId) {
        WorkOrderAssignFragment astFragment = new WorkOrderAssignFragment();
        Bundle astFargmentBundle = new Bundle();
        astFargmentBundle.putInt(WORKORDER_ASSIGN_TYPE, assignedMode);
        astFargmentBundle.putInt("assigned_user", assignedTo);
        astFargmentBundle.putString(WORKORDER_SITE_ID, siteId);
        astFragment.setArguments(astFargmentBundle);
        return astFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_assign_workorder, container, false);
        assigneeList = (ListView) rootView.findViewById(R.id.workorder_user_assignes);
        comments = (FEditText) rootView.findViewById(R.id.assignee_comments);
        pb = (ProgressBar) rootView.findViewById(R.id.progress);
        // Without arguments siteId stays null, and the technician request is sent with it anyway.
        if (getArguments() != null) {
            siteId = getArguments().getString(WorkOrderAssignFragment.WORKORDER_SITE_ID);
            assignState = getArguments().getInt(WorkOrderAssignFragment.WORKORDER_ASSIGN_TYPE);
        }

        assign = (Button) rootView.findViewById(R.id.assign);
        assign.setOnClickListener(this);
        selectedTechnicians = new ArrayList<>();
        // getCurrentWO must return a work order with a non-null technicians list. Its current
        // technicians become the initial selection handed to the adapter.
        workOrder = ((YottaApplication) requireActivity().getApplication()).getCurrentWO();
        selectedTechnicians.addAll(workOrder.technicians);

        rootView.findViewById(R.id.cancel_assign).setOnClickListener(this);
        // Sets the button label before the list loads; it is applied again after a successful
        // load.
        updateAssignIndicator();
        getAssigneeList();
        getDialog().setTitle(getResources().getString(R.string.approve_wo));

        return rootView;
    }

    private void updateAssignIndicator() {
        if (assignState == RE_ASSIGN_WORKORDER) {
            assign.setText(getString(R.string.re_assign));
        }
    }

    private void getAssigneeList() {
        // The progress bar shows while the request runs, and the list stays hidden until a
        // successful reply fills it.
        pb.setVisibility(View.VISIBLE);
        assigneeList.setVisibility(View.GONE);
        // The service code sent with the request comes from getServiceInUse below.
        APIUtils.getAPIService().getTechniciansForSite(Utils.getTokenString(requireActivity()), siteId, getServiceInUse(requireActivity())).enqueue(new Callback<List<User>>() {
            @Override
            public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                // A dialog closed before the answer came has nothing left to show it on.
                if (!isAdded()) return;
                pb.setVisibility(View.GONE);
                // A successful reply with a null body leaves the list hidden and the progress bar
                // off.
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        userList = new ArrayList<>(response.body());
                        adapter = new AssigneeUserListAdapter(getActivity(), userList, selectedTechnicians);
                        assigneeList.setAdapter(adapter);
                        assigneeList.setOnItemClickListener(WorkOrderAssignFragment.this);
                        updateAssignIndicator();
                        assigneeList.setVisibility(View.VISIBLE);
                    }
                } else if (response.code() == 401) {
                    if (((BaseActivity) requireActivity()).hasTokenExpired()) {
                        ((BaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
                    }
                }
            }

            @Override
            public void onFailure(Call<List<User>> call, Throwable t) {
                if (!isAdded()) return;
                pb.setVisibility(View.GONE);
                Snackbar.make(comments, getString(R.string.error_connecting_server), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Clicks before the list has loaded are ignored, because adapter is still null.
        if (adapter != null) {
            adapter.updateSelection(position);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        // Checks run in order: the list has loaded, at least one user is selected, and a comment
        // exists when re-assigning. A plain assign with no comment sends an empty string. This
        // dialog is not dismissed here; closing it is left to the listener.
        if (view.getId() == R.id.assign) {
            if (adapter != null && adapter.list != null) {
                ArrayList<Technician> technicians = getSelectedUsers(adapter.list);
                if (technicians.size() > 0) {
                    if (TextUtils.isEmpty(comments.getText().toString())) {
                        if (assignState == RE_ASSIGN_WORKORDER) {
                            Snackbar.make(comments, getString(R.string.invalid_comments), Snackbar.LENGTH_LONG).show();
                        } else {
                            changeListener.onWorkOrderMultiAssigned(technicians, assignState, "");
                        }
                    } else {
                        changeListener.onWorkOrderMultiAssigned(technicians, assignState, comments.getText().toString());
                    }
                } else {
                    Snackbar.make(comments, getString(R.string.valid_assignee), Snackbar.LENGTH_LONG).show();
                }
            } else {
                Snackbar.make(comments, getString(R.string.invalid_assignee_list), Snackbar.LENGTH_LONG).show();
            }

        } else if (view.getId() == R.id.cancel_assign) {
            dismiss();
        }
    }

    /**
     * Makes a new Technician for each selected user, copying the name and id and tagging it with
     * the current work order's id. Unselected users are skipped, so none selected gives an empty
     * list.
     */
    private ArrayList<Technician> getSelectedUsers(List<User> selectedUsers) {
        ArrayList<Technician> technicians = new ArrayList<>();
        for (User user : selectedUsers) {
            if (user.isUserSelected) {
                Technician technician = new Technician();
                technician.assignedToName = user.userName;
                technician.assignedTo = user.userId;
                technician.templateWorkOrderId = workOrder.templateWorkOrderId;
                technicians.add(technician);
            }
        }
        return technicians;
    }

    /**
     * Maps the stored SERVICE_IN_USE preference to the API service code: template work orders give
     * 1, projects give 2, and any other value, including the stored default of 0, falls back to 1.
     */
    public int getServiceInUse(Context context) {
        int activeService = PrefManager.getInt(context, "SERVICE_IN_USE", 0);
        if (activeService == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex())
            return 1;
        else if (activeService == YottaServicesAvailable.YOTTA_PROJECTS.getIndex())
            return 2;
        else
            return 1;
    }

    public interface WOActivityAssignListener {
        void onWorkOrderMultiAssigned(List<Technician> userBeans, int mode, String comments);
    }
}

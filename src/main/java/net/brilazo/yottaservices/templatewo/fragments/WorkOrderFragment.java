/*
 * Shows a list of work orders and opens the template work-order screen, either for a tapped row or
 * for a newly created order. onCreateView binds the list, the add button and the progress bar,
 * hides the bar, then branches on whether the application already holds a user profile. Both paths
 * hand the chosen order to the next screen by making it the application's current work order.
 * Request callbacks show the progress bar on start and hide it on result or failure; unauthorized
 * results prompt re-login only when the token has expired.
 */
package net.brilazo.yottaservices.templatewo.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.activities.BaseActivity;
import net.brilazo.yottaservices.api.result.ProfileResult;
import net.brilazo.yottaservices.fragments.BaseFragment;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaservices.templatewo.adapters.TemplateWOListAdapter;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;

public class WorkOrderFragment extends BaseFragment implements AdapterView.OnItemClickListener, OnRequestListener, View.OnClickListener {
    private ProgressBar progressBar;
    private ListView workOrders;
    private TemplateWOListAdapter adapter;
    private ImageButton newWorkOrder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.work_order_layout, container, false);
        progressBar = (ProgressBar) v.findViewById(R.id.work_order_progress);
        newWorkOrder = (ImageButton) v.findViewById(R.id.add_workorder);
        setHasOptionsMenu(true);
        workOrders = (ListView) v.findViewById(R.id.work_orders);
        workOrders.setOnItemClickListener(this);
        newWorkOrder.setOnClickListener(this);
        // The bar starts hidden; onRequestStart shows it, and result or failure callbacks set it
        // to GONE.
        manageProgressBar(View.INVISIBLE);
        getUserWorkOrders();
        return v;
    }

    /**
     * Uses the profile held by the application when there is one, and otherwise goes through
     * getProfile.
     */
    private void getUserWorkOrders() {
        UserProfile profile = getYottaApplication().getProfile();
        if (profile != null) {
            getWorkOrders(profile);
        } else {
            getProfile();
        }
    }

    private void getProfile() {

    }

    private void getWorkOrders(UserProfile profile) {

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WorkOrder workOrder = adapter.getItem(position);
        // The state is set on the shared object before it becomes the current work order, so the
        // activity started next sees VIEW.
        workOrder.state= WorkOrderState.VIEW;
        getYottaApplication().setCurrentWO(workOrder);
        startWorkOrder();
    }

    /**
     * Starts the activity with no extras; the order to show travels only through the application's
     * current work order.
     */
    private void startWorkOrder() {
        startActivity(new Intent(getActivity(), TemplateWorkOrderActivity.class));
    }

    /**
     * Callback when request execution has ended.
     */
    @Override
    public <T> void onRequestResult(DataResult<T> dataResult) {
        manageProgressBar(View.GONE);
    }

    /**
     * Takes a View visibility constant (VISIBLE, INVISIBLE or GONE) and applies it to the progress
     * bar.
     */
    public void manageProgressBar(int visible) {
        progressBar.setVisibility(visible);
    }

    /**
     * Callback when request has started
     */
    @Override
    public <T> void onRequestStart() {
        manageProgressBar(View.VISIBLE);
    }

    /**
     * Callback when request failed to execute
     */
    @Override
    public <T> void onRequestFail(String errorMessage) {
        manageProgressBar(View.GONE);
        shortToast(errorMessage);
    }

    /**
     * Callback when user token has expired
     */
    @Override
    public <T> void onRequestUnAuthorized(DataResult<T> dataResult) {
        // Casts the host to BaseActivity, so this fragment must sit in one; when the token is
        // still valid, nothing happens.
        if (((BaseActivity) getActivity()).hasTokenExpired()) {
            ((BaseActivity) getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
        }
    }

    /**
     * Separate listener for profile requests; unlike the fragment's own callbacks, an unauthorized
     * result with a live token shows the result's text as a toast.
     */
    private OnRequestListener profileBuilderHandler = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {
            manageProgressBar(View.VISIBLE);
        }

        @Override
        public <T> void onRequestResult(DataResult<T> dataResult) {
            // The entity is read only from a non-null, successful result and cast to
            // ProfileResult, so the request must be typed with that class.
            if (dataResult != null && dataResult.successful) {
                if (dataResult.entity != null) {
                    ProfileResult result = (ProfileResult) dataResult.entity;
                    boolean isSuccessful = result.successful;
                }
            }
        }

        @Override
        public <T> void onRequestFail(DataResult<T> dataResult) {

        }

        @Override
        public <T> void onRequestFail(String s) {

            manageProgressBar(View.GONE);
            shortToast(s);
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> dataResult) {
            if (((BaseActivity) getActivity()).hasTokenExpired()) {
                ((BaseActivity) getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
            } else {
                shortToast(dataResult.toString());
            }
        }
    };

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Only the add button is handled here; clicks on other views do nothing.
        if (v.getId() == R.id.add_workorder) {
            YottaApplication app = (YottaApplication) getActivity().getApplication();
            WorkOrder workOrder = app.createWO();
            app.setCurrentWO(workOrder);
            WOController controller = new WOController(getActivity());
            // The new order is made current and saved through WOController before the activity
            // starts.
            controller.saveWorkOrder(workOrder);
            startWorkOrder();
        }
    }
}

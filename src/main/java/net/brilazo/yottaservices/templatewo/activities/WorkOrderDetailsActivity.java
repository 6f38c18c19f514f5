/*
 * Lists the status-activity history of the app's current work order, loaded from the server, with
 * pull-to-refresh. onCreate takes the current work order from the application object and binds
 * views in init. It then calls getData only when the order has a template work order id; otherwise
 * it shows the no-data view. getData checks connectivity and enqueues a Retrofit request with the
 * stored token. Its callback stops both loading indicators before it fills the list, handles a 401
 * or shows the no-data view. onRefresh goes through the same path with the refresh flag set.
 */
package net.brilazo.yottaservices.templatewo.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.activities.BaseActivity;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.templatewo.adapters.WorkOrderActivityAdapter;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.model.WorkOrderStatusActivity;
import net.brilazo.yottaservices.utils.NetworkConnection;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WorkOrderDetailsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private TextView nodataTextView;
    private RecyclerView woActivityList;
    private WorkOrderActivityAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private WorkOrder workOrder;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        workOrder = getApp().getCurrentWO();
        init();

        // Without a server id there is nothing to request.
        if (!TextUtils.isEmpty(workOrder.templateWorkOrderId)) {
            getData(false);
        } else {
            setEmptyDataMessage();
        }
    }

    private void init() {
        toolbar.setTitle(getWoDisplayTitle());

        nodataTextView = (TextView) findViewById(R.id.nodata_view);
        woActivityList = (RecyclerView) findViewById(R.id.workorder_activity_list);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.wo_activity_refresh);
        woActivityList.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        woActivityList.setLayoutManager(layoutManager);

        progress = (ProgressBar) findViewById(R.id.progress);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Drafts show the drafts label followed by the summary, for example "<label>: Pump repair";
     * any other status shows only the work order number; with no work order the activity's own
     * title is kept.
     */
    private String getWoDisplayTitle() {
        if (workOrder == null) {
            return getTitle().toString();
        }

        if (workOrder.statusId == WorkOrderState.DRAFTS.getIndex()) {
            return String.format("%s: %s", getString(R.string.draft_workorders), workOrder.workOrderSummary);
        }
        return String.format("%s", workOrder.workOrderNumber);
    }

    private void setEmptyDataMessage() {
        nodataTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        getData(true);
    }

    /**
     * Snackbar needs a view to find its parent, and the no-data view serves as that anchor.
     */
    private void showSnackBar(String message) {
        Snackbar.make(nodataTextView, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * onRefresh also enters here, so the id check from onCreate is repeated.
     */
    private void getData(final boolean isRefresh) {
        if (!TextUtils.isEmpty(workOrder.templateWorkOrderId)) {
            if (NetworkConnection.isConnectedToNetwork(this)) {
                // A swipe refresh already shows SwipeRefreshLayout's own spinner, so the centered
                // progress bar appears only on the first load.
                progress.setVisibility(isRefresh ? View.GONE : View.VISIBLE);
                nodataTextView.setVisibility(View.GONE);

                APIUtils.getAPIService().getWorkOrderStatus(Utils.getTokenString(WorkOrderDetailsActivity.this), getApp().getCurrentWO()
                        .templateWorkOrderId).enqueue(new Callback<List<WorkOrderStatusActivity>>() {
                    @Override
                    public void onResponse(Call<List<WorkOrderStatusActivity>> call, Response<List<WorkOrderStatusActivity>> response) {
                        // Runs before any branch, so both indicators stop whatever the outcome.
                        hideRefreshViews();

                        if (response.isSuccessful() && response.body() != null) {
                            // Each successful load builds a new adapter from the returned list
                            // rather than updating the old one.
                            WorkOrderDetailsActivity.this.adapter = new WorkOrderActivityAdapter(WorkOrderDetailsActivity.this, response.body());
                            woActivityList.setAdapter(adapter);
                        } else if (response.code() == 401) {
                            if (hasTokenExpired()) {
                                showReLoginDialog(getString(R.string.authorization_expired));
                            } else {
                                shortToast(R.string.error_connecting_server);
                            }
                        } else {
                            setEmptyDataMessage();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<WorkOrderStatusActivity>> call, Throwable t) {
                        hideRefreshViews();
                        setEmptyDataMessage();

                        shortToast(R.string.error_connecting_server);
                    }
                });
            } else {
                // Offline: no request is made and only a snackbar is shown.
                showSnackBar(getString(R.string.no_connection));
            }
        } else {
            setEmptyDataMessage();
        }
    }

    private void hideRefreshViews() {
        progress.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen, and the event is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_work_order_details;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }
}

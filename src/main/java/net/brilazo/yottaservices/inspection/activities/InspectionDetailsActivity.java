/*
 * Screen that shows the status activity history of the current inspection as a list with
 * pull-to-refresh. onCreate takes the inspection from the application, wires up the views, then
 * either fetches the history from the API or shows the no-data view. getData runs the Retrofit
 * call asynchronously, and its callback fills the adapter, shows the no-data view, reports errors
 * or offers re-login. hideRefreshViews stops both the centre progress bar and the swipe spinner,
 * whichever one was started.
 */
package net.brilazo.yottaservices.inspection.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import java.net.HttpURLConnection;
import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.activities.BaseActivity;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.inspection.adapters.InspectionActivityAdapter;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.inspection.model.InspectionStatusActivity;
import net.brilazo.yottaservices.utils.NetworkConnection;
import net.brilazo.yottaservices.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InspectionDetailsActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener
{
    private TextView nodataTextView;
    private RecyclerView activityList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Inspection inspection;
    private InspectionActivityAdapter adapter;
    private ProgressBar progress;

    @Override
    protected int getLayoutResource()
    {
        return R.layout.activity_work_order_details;
    }

    @Override
    protected int getToolbarResource()
    {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This must be assigned before init, because the toolbar title is read from it. A
        // non-positive inspectionId skips the request and shows the no-data view.
        inspection = getApp().getCurrentInspection();
        init();

        if (inspection.inspectionId > 0)
            getData(false);
        else
            setEmptyDataMessage();
    }

    private void init()
    {
        // Falls back to the activity title when no inspection is set.
        toolbar.setTitle(getWoDisplayTitle());

        nodataTextView = findViewById(R.id.nodata_view);
        activityList = findViewById(R.id.workorder_activity_list);
        swipeRefreshLayout = findViewById(R.id.wo_activity_refresh);

        activityList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        activityList.setLayoutManager(layoutManager);
        progress = findViewById(R.id.progress);

        // Pulling down calls onRefresh, which refetches with the progress bar hidden because the
        // swipe spinner is already showing.
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    private String getWoDisplayTitle()
    {
        return inspection == null ? getTitle().toString() :
                inspection.inspectionName;
    }

    private void setEmptyDataMessage()
    {
        nodataTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh()
    {
        getData(true);
    }

    private void showSnackBar(String message)
    {
        Snackbar.make(nodataTextView, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * hide is true for swipe refreshes so only one spinner is visible; the first load passes false
     * and shows the progress bar. The id check is repeated here because onRefresh also calls this
     * method.
     */
    private void getData(boolean hide)
    {
        if (inspection.inspectionId > 0)
        {
            if (NetworkConnection.isConnectedToNetwork(this))
            {
                progress.setVisibility(hide ? View.GONE : View.VISIBLE);
                // Hidden while loading so stale no-data text does not show under the spinner; the
                // callback shows it again if the result is empty.
                nodataTextView.setVisibility(View.GONE);
                Call<List<InspectionStatusActivity>> activityCall =
                        APIUtils.getAPIService().getIncidentActivity(Utils.getTokenString(this),
                                inspection.inspectionId);
                activityCall.enqueue(new Callback<List<InspectionStatusActivity>>()
                {
                    @Override
                    public void onResponse(Call<List<InspectionStatusActivity>> call,
                                           Response<List<InspectionStatusActivity>> response)
                    {
                        hideRefreshViews();
                        // A successful response with a non-empty list builds a new adapter each
                        // time, for example after every refresh. An empty list shows the no-data
                        // view instead.
                        if (response.isSuccessful() && response.body() != null)
                        {
                            List<InspectionStatusActivity> acivities = response.body();
                            if (acivities.size() > 0)
                            {
                                adapter = new InspectionActivityAdapter(InspectionDetailsActivity.this,
                                        acivities);
                                activityList.setAdapter(adapter);
                                nodataTextView.setVisibility(View.GONE);
                            }
                            else
                                setEmptyDataMessage();
                        }
                        else
                        {
                            // The error body is checked first, so the 401 branch runs only when
                            // there is no error body. A 401 opens the re-login dialog only if
                            // hasTokenExpired also returns true.
                            if (response.errorBody() != null)
                            {
                                showErrorMessage(response.errorBody().charStream());
                                hideRefreshViews();
                            }
                            else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED)
                            {
                                if (hasTokenExpired())
                                    showReLoginDialog(getString(R.string.authorization_expired));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<InspectionStatusActivity>> call, Throwable t)
                    {
                        // A network failure only stops the spinners: no message is shown and the
                        // list keeps its previous contents.
                        hideRefreshViews();
                    }
                });
            }
            else
            {
                hideRefreshViews();
                // When offline, nothing is requested and the existing list stays as it was.
                showSnackBar(getString(R.string.no_connection));
            }
        }
        else
            setEmptyDataMessage();
    }

    private void hideRefreshViews()
    {
        progress.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // The toolbar's up arrow closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Screen for adding rows to a table question. onCreate reads the edit-mode flag, takes the current
 * question from Session (it must be an InspectionTableView) and then fetches every table list
 * category. When a network is available, an AllTableListRequest runs through DataApiAsyncTask with
 * a TableListBuilder. itemsListResultListener shows a loading dialog, stores the returned
 * categories and builds the UI only if at least one came back. Offline, the UI is built at once
 * with no categories loaded.
 */
package net.brilazo.yottaservices.inspection.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.Session;
import net.brilazo.yottaservices.activities.BaseActivity;
import net.brilazo.yottaservices.inspection.api.builder.TableListBuilder;
import net.brilazo.yottaservices.inspection.api.request.AllTableListRequest;
import net.brilazo.yottaservices.inspection.views.InspectionTableView;
import net.brilazo.yottaservices.model.ItemCategory;
import net.brilazo.yottaservices.model.ListItem;
import net.brilazo.yottaservices.model.Question;

public class AddMultipleRowsActivity extends BaseActivity {

    /**
     * Categories returned by the list request; stays null when offline or when the request fails.
     */
    private List<ItemCategory> listItems;
    private InspectionTableView tableView;
    /**
     * Read from the IS_EDIT_MODE intent extra; false when the extra is absent.
     */
    private boolean isEdit;
    private Question question;
    private ListView tableRows;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_add_multiple_rows;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        isEdit = getIntent().getBooleanExtra("IS_EDIT_MODE", false);
        // instanceof is false for null as well, so a missing current question also throws. Session
        // must hold a table view before this activity starts.
        if (Session.getCurrentQuestion() instanceof InspectionTableView) {
            tableView = (InspectionTableView) Session.getCurrentQuestion();
            question = tableView.getQuestion();
        } else {
            throw new IllegalStateException("Current Question Must be a Table Question.");
        }
        // Views are wired only after this call: at once when offline, otherwise from the result
        // callback.
        getTableList();
    }

    private void setupFabButton() {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.save);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveRows(view);
            }
        });
    }

    /**
     * Called from two places, the offline branch of getTableList and a result that holds at least
     * one category.
     */
    private void initUi() {
        setupFabButton();
        tableRows = (ListView) findViewById(R.id.rows_list);
    }

    private void saveRows(View view) {
        Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow closes the activity instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getTableList() {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            AllTableListRequest request = new AllTableListRequest();
            request.context = this;
            // The anonymous TypeToken keeps the full generic type List<ItemCategory>, which
            // erasure would otherwise drop. It is handed to TableListBuilder together with the
            // listener.
            Type itemType = new TypeToken<List<ItemCategory>>() {
            }.getType();
            request.requestDelegate = new TableListBuilder<>(itemsListResultListener, itemType);
            // The requestType tells TableListBuilder which call to build for this request.
            request.requestType = TableListBuilder.TableListRequestType.GET_ALL_LIST_ITEMS;
            // The request is passed wrapped in a one-element AbstractDataRequest array.
            new DataApiAsyncTask(true, this, null).execute(new AbstractDataRequest[]{request});
        } else {
            initUi();
        }
    }

    /**
     * onRequestStart opens a loading dialog the user cannot cancel; the result, failure and
     * unauthorised callbacks close it.
     */
    private OnRequestListener itemsListResultListener = new OnRequestListener() {
        // Set by onRequestStart; every end callback cancels it, so they depend on onRequestStart
        // having run first.
        ProgressDialog pd;

        @Override
        public <T> void onRequestResult(DataResult<T> dataResult) {
            if (dataResult != null) {
                // Unchecked cast; it relies on the TypeToken given to the builder having produced
                // a List<ItemCategory>.
                listItems = (List<ItemCategory>) dataResult.entities;
                // An empty list leaves the FAB and row list unwired, the same as a null result.
                if (listItems.size() > 0) {
                    initUi();
                }
            }
            // The dialog closes whether or not any data came back.
            pd.cancel();
        }

        @Override
        public <T> void onRequestStart() {
            // Empty title; the final true and false make it indeterminate and not cancellable by
            // the user, so only the callbacks dismiss it.
            pd = ProgressDialog.show(AddMultipleRowsActivity.this, "", getString(R.string.loading), true, false);
        }

        @Override
        public <T> void onRequestFail(String exceptionMessage) {
            pd.cancel();
        }

        @Override
        public <T> void onRequestFail(DataResult<T> dataResult) {
            pd.cancel();
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            pd.cancel();
            // hasTokenExpired decides between offering a fresh login and showing the result's
            // string form as a toast.
            if (hasTokenExpired()) {
                showReLoginDialog(getString(R.string.authorization_expired));
            } else {
                AddMultipleRowsActivity.this.shortToast(result.toString());
            }
        }
    };
}

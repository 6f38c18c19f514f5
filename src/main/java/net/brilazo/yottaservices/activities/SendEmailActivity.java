/*
 * Android screen where the user picks email recipients and sends the current work order or
 * inspection through a REST API. onCreate reads the stored service index, which decides whether
 * user addresses, email groups or both are fetched. Both fetches use a bearer token and share one
 * progress dialog. The send menu item collects the picks into selectedEmails and selectedGroups
 * and opens EmailNotesFragment. That fragment calls back through onActivityChanged, and sendEmail
 * then chooses the work-order or inspection request; every send callback closes the screen.
 */
package net.brilazo.yottaservices.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.adapter.GroupsListAdapter;
import net.brilazo.yottaservices.adapter.UserSelectionAdapter;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.inspection.fragments.EmailNotesFragment;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.inspection.model.SendInspectionEmails;
import net.brilazo.yottaservices.model.Email;
import net.brilazo.yottaservices.model.GroupEmailList;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.templatewo.model.SendWorkOrderEmails;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.ui.views.EmailSelectionView;
import net.brilazo.yottaservices.utils.NetworkConnection;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements EmailNotesFragment.EmailNotesChangeListener so the notes dialog can hand its text
 * back through onActivityChanged, which starts the actual send.
 */
public class SendEmailActivity extends BaseActivity implements EmailNotesFragment.EmailNotesChangeListener {

    private List<Email> emails;
    private EmailSelectionView emailSelection;
    /**
     * One dialog is shared by the loaders and the senders. The loaders create it only when it is
     * null, so when both groups and emails load, the second loader reuses the first one's dialog
     * and whichever response arrives first closes it.
     */
    private ProgressDialog dialog;
    private ListView groupsList;
    /**
     * This index is compared against YottaServicesAvailable indices both here and in sendEmail, so
     * it picks the loading path and the request that is finally sent.
     */
    private int serviceInUse;
    private Inspection inspection;
    /**
     * A value of 1 sends the inspection itself and 2 sends the failed-question report. Any other
     * value sets no label, and sendInspectionToUsers then sends nothing.
     */
    private int email_type;
    private GroupsListAdapter groupsAdapter;
    private UserProfile profile;
    private WorkOrder templateWorkOrder;
    /**
     * Filled by sendEmailAlert before the notes dialog opens and read later by sendEmail. Each
     * list is cleared before it is refilled, so tapping send again does not pile up repeated
     * entries.
     */
    private ArrayList<String> selectedEmails = new ArrayList<>();
    private ArrayList<String> selectedGroups = new ArrayList<>();

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_send_email;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();

        profile = getApp().getProfile();
        // Falls back to 0 when no service index has been stored.
        serviceInUse = PrefManager.getInt(this, "SERVICE_IN_USE", 0);
        TextView sendEmailLabel = (TextView) findViewById(R.id.title_email);
        // Work orders and projects only load user addresses; groups are never fetched for them.
        if (serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()
                || serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
            templateWorkOrder = getApp().getCurrentWO();
            setTitles(getString(R.string.send_workorder), "");
            setUpEmailsData();
        } else if (serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex()
                || serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
            inspection = getApp().getCurrentInspection();
            // A missing extra is treated as type 1, the plain inspection email.
            email_type = getIntent().getIntExtra("SEND_EMAIL", 1);
            setTitles(profile.literals.lbl_send_inspection, "");
            if (email_type == 1) {
                sendEmailLabel.setText(profile.literals.lbl_send_inspection_email);
            } else if (email_type == 2) {
                sendEmailLabel.setText(getString(R.string.send_inspection_failed_pdf));
            }
            // The flags count as enabled only when they equal exactly 1. Group and user loading
            // are independent, so an inspection may show either list, both, or neither.
            if(profile.allowGroupEmails == 1) {
                setUpGroupsData();
            }
            if(profile.allowUserEmails == 1) {
                setUpEmailsData();
            }
        } else {
            // Any other service index takes the work-order path, but sendEmail sends nothing for
            // such an index.
            findViewById(R.id.email_selection_container).setVisibility(View.GONE);
            templateWorkOrder = getApp().getCurrentWO();
            setTitles(getString(R.string.send_workorder), "");
            setUpEmailsData();
        }

    }

    private void setUpEmailsData() {
        findViewById(R.id.email_selection_container).setVisibility(View.VISIBLE);
        emailSelection = (EmailSelectionView) findViewById(
                R.id.emails_autocomplete_text);
        // External addresses are accepted only when the profile flag is exactly 1.
        emailSelection.setAllowExternalEmails(this.profile.allowExternalEmails == 1);
        emailSelection.performBestGuess(false);

        loadEmails();
    }

    private void setUpGroupsData() {
        findViewById(R.id.group_selection_container).setVisibility(View.VISIBLE);
        groupsList = (ListView) findViewById(R.id.email_groups);
        loadGroups();
    }

    /**
     * On success with a non-empty list, the returned Email objects feed the autocomplete through a
     * UserSelectionAdapter with duplicates disabled. An empty or null body hides the selector and
     * shows the no-data label instead. A non-success response with an error body toasts the server
     * message and closes the screen. A non-success without an error body only closes the dialog
     * and leaves the screen open.
     */
    private void loadEmails() {
        if (dialog == null) {
            dialog = ProgressDialog.show(this, null, getString(R.string.loading), true, false);
        }

        // The token is read from preferences with an empty default, so a missing token still sends
        // the header as "bearer " followed by nothing.
        APIUtils.getAPIService().getAccountEmails(String.format("bearer %s", PrefManager.getString(this, "TOKEN", ""))).enqueue(new Callback<List<Email>>() {
            @Override
            public void onResponse(Call<List<Email>> call, Response<List<Email>> response) {
                closeProgress();
                if (response.isSuccessful()) {
                    if (response.body() != null && response.body().size() > 0) {
                        emails = response.body();

                        UserSelectionAdapter adapter = new UserSelectionAdapter(SendEmailActivity.this, emails);
                        emailSelection.allowDuplicates(false);
                        emailSelection.setAdapter(adapter);
                    } else {
                        emailSelection.setVisibility(View.GONE);
                        findViewById(R.id.no_email_data).setVisibility(View.VISIBLE);
                    }
                } else {
                    if (response.errorBody() != null) {
                        net.brilazo.yottaservices.model.Error error;
                        try {
                            // An error body that is not valid JSON for the Error model yields
                            // null, and the generic connection message is used instead.
                            error = new Gson().fromJson(response.errorBody().charStream(), net.brilazo.yottaservices.model.Error.class);
                        } catch (JsonParseException e) {
                            error = null;
                        }
                        if (error != null) {
                            longToast(error.message);
                        } else {
                            longToast(R.string.error_connecting_server);
                        }
                        closeProgress();
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Email>> call, Throwable t) {
                longToast(R.string.error_connecting_server);
                closeProgress();
                finish();
            }
        });
    }

    private void loadGroups() {
        if (dialog == null) {
            dialog = ProgressDialog.show(this, null, getString(R.string.loading), true, false);
        }

        // The site id comes from the app's current inspection, so this loader is only reached on
        // the inspection path, where that object is set.
        APIUtils.getAPIService().getEmailGroups(String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")), getApp().getCurrentInspection().siteId).enqueue(new Callback<List<GroupEmailList>>() {
            @Override
            public void onResponse(Call<List<GroupEmailList>> call, Response<List<GroupEmailList>> response) {
                cancelProgress();
                if (response.isSuccessful() && response.body() != null) {
                    List<GroupEmailList> results = response.body();
                    if (results.size() > 0) {
                        // Default groups are marked before the adapter is built, so they appear
                        // already checked when the list first draws.
                        setDefaultGroup(results);
                        groupsAdapter = new GroupsListAdapter(SendEmailActivity.this, results);
                        groupsList.setAdapter(groupsAdapter);
                    } else {
                        groupsList.setVisibility(View.GONE);
                        findViewById(R.id.no_groups_data).setVisibility(View.VISIBLE);
                    }
                } else {
                    if (response.errorBody() != null) {
                        net.brilazo.yottaservices.model.Error error;
                        try {
                            error = new Gson().fromJson(response.errorBody().charStream(), net.brilazo.yottaservices.model.Error.class);
                        } catch (JsonParseException e) {
                            error = null;
                        }
                        if (error != null) {
                            longToast(error.message);
                        } else {
                            longToast(R.string.error_connecting_server);
                        }
                        closeProgress();
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<GroupEmailList>> call, Throwable t) {
                longToast(R.string.error_connecting_server);
                closeProgress();
                finish();
            }
        });
    }

    /**
     * Cancels the shared dialog if it exists; it is safe to call more than once, which the error
     * paths do.
     */
    private void closeProgress() {
        if(dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * Copies each group's default flag into its selection flag, which overwrites any earlier
     * selection. A null or empty list changes nothing.
     */
    private void setDefaultGroup(List<GroupEmailList> results) {
        if(results != null && results.size() > 0) {
            for(GroupEmailList group : results) {
                group.isGroupSelected = group.isDefaultGroup;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_email_send, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen, and the event still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_send_email) {
            sendEmailAlert();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Gathers the current picks from whichever views were set up and blocks sending when nothing
     * is chosen. For example, with two addresses picked and no group list, selectedEmails holds 2
     * entries and the notes dialog opens.
     */
    private void sendEmailAlert() {
        List<Email> emailList = null;
        if (emailSelection != null) {
            emailList = emailSelection.getObjects();
        }

        if(groupsAdapter != null) {
            selectedGroups.clear();
            selectedGroups.addAll(groupsAdapter.getSelectedGroups());
        }

        if (emailList != null) {
            selectedEmails.clear();
            for (Email email : emailList) {
                selectedEmails.add(email.email);
            }
        }

        // Groups count only when a group adapter exists. With an adapter but zero groups checked
        // and zero addresses, the no-selection toast is shown.
        if(selectedEmails.size() <= 0 && (groupsAdapter == null || selectedGroups.size() <= 0)) {
            shortToast(R.string.no_email_selected);
        } else {
            if(serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex() || serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
                // Inspections pass the profile's group-email flag to the notes dialog, while other
                // services always pass 0.
                EmailNotesFragment emailNotesFragment = EmailNotesFragment.newInstance(profile.allowGroupEmails);
                emailNotesFragment.setEmailNotesChangeListener(this);
                emailNotesFragment.show(getFragmentManager(), "EmailNotesFragment");
            } else {
                EmailNotesFragment emailNotesFragment = EmailNotesFragment.newInstance(0);
                emailNotesFragment.setEmailNotesChangeListener(this);
                emailNotesFragment.show(getFragmentManager(), "EmailNotesFragment");
            }
        }
    }

    private void sendEmail(String notes) {
        // Connectivity is checked only here at send time; the earlier loaders rely on their
        // failure callbacks instead.
        if (NetworkConnection.isConnectedToNetwork(SendEmailActivity.this)) {
            if (serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()
                    || serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
                // Work orders send addresses only; selectedGroups is ignored even if it holds
                // entries.
                sendWOToUsers(selectedEmails, notes);
            } else if (serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex()
                    || serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
                sendInspectionToUsers(selectedEmails, selectedGroups, notes);
            }
        } else {
            shortToast(R.string.no_connection);
        }
    }

    private void sendInspectionToUsers(ArrayList<String> emailList, ArrayList<String> groups, String notes) {
        SendInspectionEmails sendEmail = new SendInspectionEmails();
        sendEmail.emailIds = emailList;
        sendEmail.groupIds = groups;
        sendEmail.inspectionId = inspection.inspectionId;
        sendEmail.comments = notes;

        // The email type chooses the endpoint. Both endpoints receive the same payload and share
        // the callback from callBackForInspections.
        if (email_type == 1) {
            dialog = ProgressDialog.show(SendEmailActivity.this, getString(R.string.title_activity_send_email), getString(R.string.loading), true, false);
            APIUtils.getAPIService().sendInspectionAsEmail(Utils.getTokenString(SendEmailActivity.this), "application/json", sendEmail).enqueue(callBackForInspections());
        } else if (email_type == 2) {
            dialog = ProgressDialog.show(SendEmailActivity.this, getString(R.string.title_activity_send_email), getString(R.string.loading), true, false);
            APIUtils.getAPIService().sendFailQuestionAsEmail(Utils.getTokenString(SendEmailActivity.this), "application/json", sendEmail).enqueue(callBackForInspections());
        }
    }

    /**
     * Relies on templateWorkOrder, which onCreate sets on every non-inspection path.
     */
    private void sendWOToUsers(ArrayList<String> emailList, String notes) {
        dialog = ProgressDialog.show(this, getString(R.string.title_activity_send_email), getString(R.string.loading), true, false);
        SendWorkOrderEmails sendEmail = new SendWorkOrderEmails();
        sendEmail.emailIds = emailList;
        sendEmail.comments = notes;
        sendEmail.templateWorkOrderId = templateWorkOrder.templateWorkOrderId;

        APIUtils.getAPIService().sendWorkOrderAsEmail(Utils.getTokenString(this), "application/json", sendEmail).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // Success and failure both dismiss the dialog and close the screen; only a
                    // non-success reply also shows the failure toast.
                    cancelProgress();
                    finish();
                } else {
                    cancelProgress();
                    finish();
                    shortToast(R.string.failed_sending_email);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                shortToast(R.string.failed_sending_email);
                cancelProgress();
                finish();
            }
        });
    }

    /**
     * Does the same thing as closeProgress and is used by the send callbacks.
     */
    private void cancelProgress() {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * Any HTTP response closes the screen. The failure toast appears when the request itself
     * fails or the reply is non-success.
     */
    private Callback<Void> callBackForInspections() {
        return new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                cancelProgress();
                finish();
                if (!response.isSuccessful()) {
                    shortToast(R.string.failed_sending_email);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                shortToast(R.string.failed_sending_email);
                cancelProgress();
                finish();
            }
        };
    }

    @Override
    public void onActivityChanged(int checkedStatus, String notes) {
        sendEmail(notes);
    }
}

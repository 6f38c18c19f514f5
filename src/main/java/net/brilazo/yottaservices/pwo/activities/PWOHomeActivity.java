/*
 * Home screen for project work orders: it shows the project task list fragment inside a navigation
 * drawer and reveals only the drawer sections that the user's project rights allow. Startup runs
 * onCreate, then the location permission check, then setupProfileData, which either uses the
 * stored profile or launches LoadingActivity to reload it. setupProfileData always refreshes the
 * application essentials, online or through a background worker. Once a profile is in place,
 * updateNavigation picks a default section, and selectMenuItem passes its index through NavTask
 * and navigateHandler to the listener set through setNavigationClickListener. Users with the
 * submit right then have zones, departments and templates checked in that order, and each missing
 * set is loaded through its own LoadingActivity launch.
 */
package net.brilazo.yottaservices.pwo.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.activities.BaseActivity;
import net.brilazo.yottaservices.activities.LoadingActivity;
import net.brilazo.yottaservices.activities.ProfileActivity;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.controller.DepartmentsController;
import net.brilazo.yottaservices.controller.ProfileController;
import net.brilazo.yottaservices.controller.ZoneController;
import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.listeners.NavigationClickListener;
import net.brilazo.yottaservices.model.ApplicationEssentials;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.model.Zone;
import net.brilazo.yottaservices.pwo.enums.ProjectsDrawerOptions;
import net.brilazo.yottaservices.pwo.fragments.ProjectTasksListFragment;
import net.brilazo.yottaservices.pwo.model.ProjectRights;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.model.WorkOrderTemplate;
import net.brilazo.yottaservices.utils.NetworkConnection;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.workers.EssentialsSyncWorker;
import net.brilazo.yottaservices.workorder.model.WorkOrderDepartments;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity class with the Navigation Drawer for project work orders.
 * Shows the project work order list and the drawer sections based on the user's rights.
 **/
public class PWOHomeActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    // Request code for the location permission
    private static final int REQUEST_GEO_LOCATION = 1001;

    // FAB button
    private FloatingActionButton fab;

    // Nav drawer
    private NavigationView navigationView;
    /**
     * First header view of the drawer, holding the name, email and picture that
     * updateUserProfileSection fills in; clicking it opens the profile screen.
     */
    private LinearLayout profileContainer;

    // Progress dialog
    private ProgressDialog pd;

    //User profile
    private UserProfile profile;

    private static final String TAG = "PWOHomeActivity";

    /**
     * Created on the main thread while the activity is constructed, so it delivers messages there
     * even when NavTask sends them from a background thread. The message's what field carries the
     * drawer option index, and with no listener set the message is dropped.
     */
    Handler navigateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int navIndex = msg.what;
            if (navigationClickListener != null)
                navigationClickListener.onNavigationClick(navIndex);
        }
    };

    /**
     * Receives drawer option indices from navigateHandler; it is set through
     * setNavigationClickListener and may be null until then.
     */
    private NavigationClickListener navigationClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the enum constant's name as the title text.
        toolbar.setTitle(YottaServicesAvailable.YOTTA_PROJECTS.name());
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // updateNavigation looks items up by position in this menu, so each ProjectsDrawerOptions
        // index must match its item's position here.
        navigationView.inflateMenu(R.menu.activity_pwo_home_drawer);
        fab = findViewById(R.id.workorder_add);
        // The add button stays hidden on this screen, but it is still used as the anchor view for
        // the no-connection snackbars.
        fab.hide();
        // Shows the list straight away, before permissions or the profile are settled.
        loadWorkOrderFragment();
        profileContainer = (LinearLayout) navigationView.getHeaderView(0);

        DrawerLayout toggelLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, toggelLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // setDrawerListener is only called when the layout exists, but syncState runs either way
        // so the toggle icon matches the drawer's current state.
        if(toggelLayout != null)
            toggelLayout.setDrawerListener(toggle);
        toggle.syncState();
        if (profileContainer != null) {
            profileContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored until a profile has been loaded; the result comes back to
                    // onActivityResult under UPDATE_PROFILE_REQUEST_CODE.
                    if (profile != null) {
                        startActivityForResult(new Intent(PWOHomeActivity.this, ProfileActivity.class), UPDATE_PROFILE_REQUEST_CODE);
                        DrawerLayout drawer = findViewById(R.id.drawer_layout);
                        drawer.closeDrawer(GravityCompat.START);
                    }
                }
            });
        }

        // Must run last, because every path out of it ends in setupProfileData, which needs
        // navigationView and profileContainer to be set above.
        gatherPermissions();
    }

    /**
     * When online, fetches the application essentials with the stored token as a bearer header. On
     * a successful response with a body, it replaces the stored essentials by deleting and then
     * saving, and clears APP_UPDATED so later setups use the cached profile.
     */
    private void getApplicationEssentials() {
        if(NetworkConnection.isConnectedToNetwork(this)){
            APIUtils.getAPIService().getApplicationEssentials("bearer " + PrefManager.getString(this, "TOKEN", ""))
                    .enqueue(new Callback<ApplicationEssentials>() {
                        @Override
                        public void onResponse(Call<ApplicationEssentials> call, Response<ApplicationEssentials> response) {
                            if(response.isSuccessful()){
                                if(response.body() != null){
                                    ApplicationEssentials applicationEssentials = response.body();
                                    ProfileController controller = new ProfileController(PWOHomeActivity.this);
                                    controller.deleteEssentials();
                                    controller.saveEssentials(applicationEssentials);
                                    YLog.d("Essentials profile updated", applicationEssentials.applicationName+" "+applicationEssentials.bucketName);
                                    if(PrefManager.getBool(PWOHomeActivity.this, "APP_UPDATED", false)){
                                        PrefManager.saveBool(PWOHomeActivity.this, "APP_UPDATED", false);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ApplicationEssentials> call, Throwable t) {

                        }
                    });
        }else{
            // When offline, the refresh is deferred to a background worker that waits for a
            // network. The update flag stays set so the next setup reloads the profile.
            createJob();
        }
    }

    /**
     * Queues EssentialsSyncWorker to run once a network connection exists. The unique name with
     * KEEP means a new request is dropped while a Sync Essentials request is still pending or
     * running, so repeated offline starts queue at most one.
     */
    private void createJob() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Now we create subclass of WorkRequest , that will be enqueued for execution by WorkManager
        OneTimeWorkRequest uploadWorkRequest =
                new OneTimeWorkRequest.Builder(EssentialsSyncWorker.class)
                        .setConstraints(constraints)
                        .build();

        WorkManager workManager = WorkManager.getInstance(this);
        workManager.enqueueUniqueWork("Sync Essentials", ExistingWorkPolicy.KEEP, uploadWorkRequest);
    }

    /**
     * Gather location permission from android 23 and above
     **/
    private void gatherPermissions() {
        // Asks only when neither fine nor coarse location is granted; holding either one skips the
        // request.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // requestPermissions is an API 23 method, so older versions go straight on to setup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only fine location is requested, so the result array has one entry.
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_GEO_LOCATION);
            } else {
                setupProfileData();
            }
        } else {
            setupProfileData();
        }
    }

    /**
     * Handles the result of the location permission request
     **/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_GEO_LOCATION) {
            // A cancelled request yields an empty result array and falls into the denied branch.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                YLog.i(TAG, "REQUEST_GEO_LOCATION GRANTED");
                setupProfileData();
            } else {
                longToast(R.string.fine_geo_location_denied);
                // Setup continues after a denial too, so the profile and drawer still load without
                // location access.
                setupProfileData();
            }
        }
    }

    /**
     * Load the project work order list fragment
     **/
    private void loadWorkOrderFragment() {
        // replace swaps out any fragment in R.id.container, and commit schedules the change rather
        // than applying it at once.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, ProjectTasksListFragment.getInstance(ProjectsDrawerOptions.PWO.getIndex(), 2));
        transaction.commit();
    }


    /**
     * Example: with a stored profile and APP_UPDATED set, the cache is used only while offline;
     * online, getUserProfile reloads the profile. With no stored profile, getUserProfile runs
     * whether online or offline.
     */
    private void setupProfileData() {
        profile = new ProfileController(PWOHomeActivity.this).getProfile();
        // The cached profile is used when the app has not been flagged as updated or when offline.
        // Otherwise it is reloaded through LoadingActivity.
        boolean isAppUpdated = PrefManager.getBool(PWOHomeActivity.this, "APP_UPDATED", false);
        if(profile != null && (!isAppUpdated || !NetworkConnection.isConnectedToNetwork(this))) {
            getApp().setProfile(profile);
            updateUserProfileSection();
            getEssentialsForWorkOrder();
        }else{
            getUserProfile();
        }
        // Runs in both branches, so the essentials refresh even while LoadingActivity is reloading
        // the profile.
        getApplicationEssentials();
    }

    /**
     * Method to get user profile data
     **/
    private void getUserProfile() {
        // The request code and loading type are both 1001, and onActivityResult continues setup
        // only when the result code comes back as 1001. Offline, only a snackbar is shown and
        // setup stops here.
        if (NetworkConnection.isConnectedToNetwork(this)) {
            startActivityForResult(new Intent(this, LoadingActivity.class)
                    .putExtra("loading_type", 1001), 1001);
        } else {
            Snackbar.make(fab, getString(R.string.no_connection), Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        }
    }

    /**
     * Update the user profile data in navigation drawer
     **/
    private void updateUserProfileSection() {
        // The header text views are null-checked and the picture is loaded only for a non-empty
        // URL; updateNavigation below runs whether or not a profile is set.
        if (profile != null) {
            TextView nameText = profileContainer.findViewById(R.id.nav_profile_name);
            if (nameText != null)
                nameText.setText(profile.getProfileName());
            TextView emailText = profileContainer.findViewById(R.id.nav_profile_email);
            if (emailText != null)
                emailText.setText(profile.email);
            if (!TextUtils.isEmpty(profile.profilePicture)) {
                loadPictureIntoImageView(this, (ImageView) profileContainer.findViewById(R.id.nav_profile_image), profile.profilePicture);
            }
        }
        updateNavigation(profile);
    }

    /**
     * Set the user permissions in navigation drawer
     * If any of permission is enable than enable the respective section other wise it will remain disable.
     *
     * @param profile user profile holding the project rights
     */
    private void updateNavigation(UserProfile profile) {
        // Visibility and default selection follow the rights fields, each compared to 1. The
        // default priority is view (PWO), admin (ALL), submit (DRAFTS), approve
        // (PENDING_APPROVAL), assigned (MYWORKORDERS), then review (PENDING_REVIEWALS); from
        // submit on, each is selected only when no earlier right is 1. Example: view 0, admin 0,
        // submit 0 and approve 1 hides the draft sections and selects PENDING_APPROVAL.
        ProjectRights rights = profile.pwoRights;
        if (profile.pwoRights != null && rights.view == 1) {
            navigationView.getMenu().getItem(ProjectsDrawerOptions.PWO.getIndex()).setVisible(true);
            selectMenuItem(ProjectsDrawerOptions.PWO.getIndex());
        } else
            navigationView.getMenu().getItem(ProjectsDrawerOptions.PWO.getIndex()).setVisible(false);

        // Without rights, every section including PWO is hidden and nothing is selected; the early
        // return keeps the field checks below from reading a null object.
        if (rights == null) {
            for (ProjectsDrawerOptions option : new ProjectsDrawerOptions[]{ProjectsDrawerOptions.ALL,
                    ProjectsDrawerOptions.DRAFTS, ProjectsDrawerOptions.SUBMITTED, ProjectsDrawerOptions.RETURNED,
                    ProjectsDrawerOptions.PENDING_APPROVAL, ProjectsDrawerOptions.MYWORKORDERS,
                    ProjectsDrawerOptions.INPROGRESS, ProjectsDrawerOptions.COMPLETED,
                    ProjectsDrawerOptions.PENDING_REVIEWALS, ProjectsDrawerOptions.CLOSED})
                navigationView.getMenu().getItem(option.getIndex()).setVisible(false);
            return;
        }

        // ALL is hidden only when neither admin nor view is 1; with view 1 and no admin right, ALL
        // keeps the visibility it has in the menu resource.
        if (rights.admin == 1) {
            navigationView.getMenu().getItem(ProjectsDrawerOptions.ALL.getIndex()).setVisible(true);
            // When view and admin are both 1, PWO and then ALL are posted. The list fragment
            // drops ALL because the PWO load is still running, so the projects list stays.
            selectMenuItem(ProjectsDrawerOptions.ALL.getIndex());
        } else if (profile.pwoRights.view != 1)
            navigationView.getMenu().getItem(ProjectsDrawerOptions.ALL.getIndex()).setVisible(false);


        // The drafts, submitted and returned sections all depend on the submit right.
        if (rights.submit == 1) {
            navigationView.getMenu().getItem(ProjectsDrawerOptions.DRAFTS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(ProjectsDrawerOptions.SUBMITTED.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(ProjectsDrawerOptions.RETURNED.getIndex()).setVisible(true);
            if (profile.pwoRights.view != 1 && rights.admin != 1) {
                selectMenuItem(ProjectsDrawerOptions.DRAFTS.getIndex());
            }
        } else {
            navigationView.getMenu().getItem(ProjectsDrawerOptions.DRAFTS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(ProjectsDrawerOptions.SUBMITTED.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(ProjectsDrawerOptions.RETURNED.getIndex()).setVisible(false);
        }


        if (rights.approve == 1) {
            navigationView.getMenu().getItem(ProjectsDrawerOptions.PENDING_APPROVAL.getIndex()).setVisible(true);
            if (profile.pwoRights.view != 1 && rights.admin != 1 && rights.submit != 1) {
                selectMenuItem(ProjectsDrawerOptions.PENDING_APPROVAL.getIndex());
            }
        } else
            navigationView.getMenu().getItem(ProjectsDrawerOptions.PENDING_APPROVAL.getIndex()).setVisible(false);


        // The assigned right controls three sections together: my work orders, in progress and
        // completed.
        if (rights.assigned == 1) {
            navigationView.getMenu().getItem(ProjectsDrawerOptions.MYWORKORDERS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(ProjectsDrawerOptions.INPROGRESS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(ProjectsDrawerOptions.COMPLETED.getIndex()).setVisible(true);
            if (profile.pwoRights.view != 1 && rights.admin != 1 && rights.submit != 1 && rights.approve != 1) {
                selectMenuItem(ProjectsDrawerOptions.MYWORKORDERS.getIndex());
            }
        } else {
            navigationView.getMenu().getItem(ProjectsDrawerOptions.MYWORKORDERS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(ProjectsDrawerOptions.INPROGRESS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(ProjectsDrawerOptions.COMPLETED.getIndex()).setVisible(false);
        }


        // The review right shows pending reviewals and closed, and it is the last fallback for the
        // default selection.
        if (rights.review == 1) {
            navigationView.getMenu().getItem(ProjectsDrawerOptions.PENDING_REVIEWALS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(ProjectsDrawerOptions.CLOSED.getIndex()).setVisible(true);
            if (profile.pwoRights.view != 1 && rights.admin != 1 && rights.submit != 1 && rights.approve != 1 && rights.assigned != 1) {
                selectMenuItem(ProjectsDrawerOptions.PENDING_REVIEWALS.getIndex());
            }
        } else {
            navigationView.getMenu().getItem(ProjectsDrawerOptions.PENDING_REVIEWALS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(ProjectsDrawerOptions.CLOSED.getIndex()).setVisible(false);
        }

    }

    /**
     * Method to select the particular menu item from navigation drawer.
     **/
    private void selectMenuItem(int index) {
        // Each call starts a new NavTask; AsyncTask.execute runs tasks one at a time in call
        // order, so selections reach the listener in the order they were made.
        new NavTask().execute(index);
    }

    /**
     * Closes the nav drawer on back press if it is open
     **/
    @Override
    public void onBackPressed() {
        // A back press closes an open drawer first and leaves the screen only when the drawer is
        // already closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Click to select the navigation drawer menus
     **/
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each drawer item id maps to its ProjectsDrawerOptions index; an unmatched id selects
        // nothing but still closes the drawer. Returning true marks the tapped item as selected.
        if (id == R.id.nav_all) {
            selectMenuItem(ProjectsDrawerOptions.ALL.getIndex());
        } else if (id == R.id.nav_drafts) {
            selectMenuItem(ProjectsDrawerOptions.DRAFTS.getIndex());
        } else if (id == R.id.nav_submitted) {
            selectMenuItem(ProjectsDrawerOptions.SUBMITTED.getIndex());
        } else if (id == R.id.nav_mytasks) {
            selectMenuItem(ProjectsDrawerOptions.MYWORKORDERS.getIndex());
        } else if (id == R.id.nav_pending) {
            selectMenuItem(ProjectsDrawerOptions.PENDING_APPROVAL.getIndex());
        } else if (id == R.id.nav_inprogress) {
            selectMenuItem(ProjectsDrawerOptions.INPROGRESS.getIndex());
        } else if (id == R.id.nav_completed) {
            selectMenuItem(ProjectsDrawerOptions.COMPLETED.getIndex());
        } else if (id == R.id.nav_returned) {
            selectMenuItem(ProjectsDrawerOptions.RETURNED.getIndex());
        } else if (id == R.id.nav_reviewals) {
            selectMenuItem(ProjectsDrawerOptions.PENDING_REVIEWALS.getIndex());
        } else if (id == R.id.nav_pwo) {
            selectMenuItem(ProjectsDrawerOptions.PWO.getIndex());
        } else if (id == R.id.nav_closed) {
            selectMenuItem(ProjectsDrawerOptions.CLOSED.getIndex());
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first branch needs both the profile request code and its result code; the later
        // branches test only the result code, whatever request produced it.
        if (requestCode == UPDATE_PROFILE_REQUEST_CODE && resultCode == UPDATE_PROFILE_RESULT_CODE) {
            profile = getApp().getProfile();
            updateUserProfileSection();
        } else if (resultCode == 1003) {
            YLog.d("WoHomeActivity", "Templates Loaded");
        } else if (resultCode == 1001) {
            // Result 1001 means the profile was reloaded, so it is read back from the application
            // object and the essentials chain starts. Only this result restarts
            // getEssentialsForWorkOrder.
            profile = getApp().getProfile();
            updateUserProfileSection();
            getEssentialsForWorkOrder();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only users whose submit right is 1 get this data. The checks run zones, then departments,
     * then templates; the first missing set triggers its load and returns, so at most one
     * LoadingActivity starts per call. IS_FIRST_TIME defaults to true and forces the zone load.
     * Example: not a first run, 3 stored zones and no departments, so getWODepartments runs and
     * templates wait for a later call.
     */
    private void getEssentialsForWorkOrder() {
        boolean first = PrefManager.getBool(this, "IS_FIRST_TIME", true);
        List<Zone> zones = new ZoneController(this).getAllZones();
        List<WorkOrderDepartments> departments = new DepartmentsController(this).getAllDepartments();
        if (profile.pwoRights != null && profile.pwoRights.submit == 1) {
            if (first || zones == null || zones.size() <= 0) {
                getZones();
                return;
            }
            if(departments == null || departments.size() <= 0) {
                getWODepartments();
                return;
            }
            getWorkOrderTemplates();
        }
    }

    /**
     * Uses loading type and request code 1005 for zones; offline, the no-connection snackbar is
     * shown instead.
     */
    public void getZones() {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            startActivityForResult(new Intent(this, LoadingActivity.class)
                            .putExtra("loading_type", 1005),
                    1005);
        } else {
            Snackbar.make(fab, getString(R.string.no_connection), Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        }
    }

    /**
     * Same pattern with loading type and request code 1004 for departments.
     */
    public void getWODepartments() {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            startActivityForResult(new Intent(this, LoadingActivity.class)
                    .putExtra("loading_type", 1004), 1004);
        } else {
            Snackbar.make(fab, getString(R.string.no_connection), Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        }
    }

    /**
     * Replaces any earlier listener; navigateHandler reads this field when each message arrives,
     * not when it is posted.
     */
    public void setNavigationClickListener(NavigationClickListener listener) {
        navigationClickListener = listener;
    }

    /**
     * Fetches only when no project templates are stored, so with stored templates nothing is
     * launched. It uses type and request code 1003, whose result is only logged in
     * onActivityResult.
     */
    private void getWorkOrderTemplates() {
        List<WorkOrderTemplate> orderTemplates = getWorkOrderTemplatesFromDB();
        if (orderTemplates == null || orderTemplates.size() == 0) {
            if (NetworkConnection.isConnectedToNetwork(this)) {
                startActivityForResult(new Intent(this, LoadingActivity.class)
                                .putExtra("loading_type", 1003),
                        1003);
            } else {
                Snackbar.make(fab, getString(R.string.no_connection), Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            }
        }
    }

    private List<WorkOrderTemplate> getWorkOrderTemplatesFromDB() {
        return new WOController(this).getTemplatesForProjects();
    }

    /**
     * Both overloads skip the call while toolbar is null.
     */
    public void setActionBarTitle(int title) {
        if (toolbar != null)
            toolbar.setTitle(title);
    }

    public void setActionBarTitle(String title) {
        if (toolbar != null)
            toolbar.setTitle(title);
    }

    /**
     * Base class hook that gives this screen's layout; it reuses activity_wo_home, so the ids
     * looked up in onCreate must exist there.
     */
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_wo_home;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    /**
     * Only the first argument is used. It is sent from a background thread, and navigateHandler
     * then delivers it on the main thread, so the listener runs on the UI thread.
     */
    class NavTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... integers) {
            navigateHandler.sendEmptyMessage(integers[0]);
            return null;
        }
    }
}

/*
 * Runs the project-inspection home screen: a navigation drawer whose entries are shown or hidden
 * from the user's inspection rights, with each choice forwarded by index to a registered
 * NavigationClickListener. Start-up runs in a fixed order: onCreate wires the drawer,
 * gatherPermissions asks for location only if neither location permission is held, and
 * setupProfileData then runs either at once or from the permission callback. setupProfileData uses
 * the stored profile or loads one through LoadingActivity, may fetch inspection essentials, and
 * then calls getApplicationEssentials, which calls the API when online or queues a WorkManager job
 * when offline. Every drawer choice, including the first one picked by updateNavigation, goes
 * through NavTask and navigateHandler, so the listener runs on the main thread. Results from
 * ProfileActivity and LoadingActivity refresh the header and menu in onActivityResult.
 */
package net.brilazo.yottaservices.projectInspections.activities;

import android.Manifest;
import android.annotation.SuppressLint;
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
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.activities.BaseActivity;
import net.brilazo.yottaservices.activities.LoadingActivity;
import net.brilazo.yottaservices.activities.LoginActivity;
import net.brilazo.yottaservices.activities.ProfileActivity;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.controller.ProfileController;
import net.brilazo.yottaservices.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaservices.inspection.model.InspectionModel;
import net.brilazo.yottaservices.listeners.NavigationClickListener;
import net.brilazo.yottaservices.model.ApplicationEssentials;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.projectInspections.enums.ProjectInspectionsDrawerOptions;
import net.brilazo.yottaservices.projectInspections.model.ProjectInspectionRights;
import net.brilazo.yottaservices.utils.NetworkConnection;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.workers.EssentialsSyncWorker;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProjectInspectionHomeActivity extends BaseActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "ProjectInspectionHomeActivity";

    private NavigationView navigationView;
    private LinearLayout profileContainer;
    /**
     * Filled from the local store in setupProfileData, or from the app-wide profile after
     * ProfileActivity or LoadingActivity returns; null until one of these succeeds.
     */
    private UserProfile profile;
    /**
     * Gets every drawer navigation as a menu index; handleMessage calls it directly, so it has to
     * be registered before the first navigation message is handled.
     */
    private NavigationClickListener navigationClickListener;

    /**
     * Used only as a permission request code, so it does not clash with the 1001 activity request
     * code used in getUserProfile, which comes back through onActivityResult instead.
     */
    private static final int REQUEST_GEO_LOCATION = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on super.onCreate having already set up the layout and the inherited toolbar from
        // getLayoutResource and getToolbarResource.
        toolbar.setTitle(getResources().getString(R.string.yotta_project_inspection));
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.inflateMenu(R.menu.activity_pi_home_drawer); //inflate navigation menu

        // The profile name, email and picture views are all looked up inside this header section
        // later.
        profileContainer = (LinearLayout) navigationView.getHeaderView(0).findViewById(R.id.profile_section);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        if (drawer != null) {
            drawer.addDrawerListener(toggle);
        }
        // Syncs the hamburger icon with the drawer's current open or closed state.
        toggle.syncState();

        if (profileContainer != null) {
            profileContainer.setOnClickListener(this);
        }

        // Profile loading starts from here, or later from onRequestPermissionsResult if the user
        // has to be asked.
        gatherPermissions();
    }

    private void gatherPermissions() {
        // Asks only when both fine and coarse are missing, so holding coarse alone is enough to
        // skip the prompt.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only fine location is requested, so the result array is expected to hold exactly
                // one entry; setupProfileData waits for onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_GEO_LOCATION);
            } else {
                // Before runtime permissions, install-time grants apply, so loading goes on
                // without a prompt.
                setupProfileData();
            }
        } else {
            setupProfileData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_GEO_LOCATION:
                // An empty grantResults, as when the request is interrupted, falls to the else
                // branch like a denial.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // YES! we got the permission to use the device's FINE GPS Location
                    YLog.i(TAG, "REQUEST_GEO_LOCATION GRANTED");
                    setupProfileData();
                }
                else {
                    longToast(R.string.fine_geo_location_denied);
                    // Denial only shows a toast; the screen still loads, so the rest of the flow
                    // must work without fine location.
                    setupProfileData();
                }
        }

    }

    /**
     * Worked cases: stored profile, APP_UPDATED false, online uses the stored profile; the same
     * with APP_UPDATED true but offline still uses it; the same online reloads through
     * getUserProfile; no stored profile always goes to getUserProfile.
     */
    private void setupProfileData() {
        profile = new ProfileController(this).getProfile();
        boolean isAppUpdated = PrefManager.getBool(this, "APP_UPDATED", false);
        // A stored profile is ignored online while APP_UPDATED is set, which forces a fresh profile
        // load through LoadingActivity. That flag is cleared only in getApplicationEssentials, so it
        // stays set if the essentials call fails.
        if (profile != null && (!isAppUpdated || !NetworkConnection.isConnectedToNetwork(this))) {
            getApp().setProfile(profile);
            updateUserProfileSection();

            InspectionController inspectionController = new InspectionController(this);
            List<InspectionModel> models = inspectionController.getModelsforProjectInspections();

            boolean isFirstTime = PrefManager.getBool(this, "IS_FIRST_TIME", true);
            // Inspection essentials are fetched only for users with the submit right, on a first
            // run or when no project-inspection models are stored; a null or empty list counts as
            // none.
            if(isFirstTime&&profile.pInsRights.submit==1) {
                getInspectionEssentials();
            }
            else if((models==null || models.size() <= 0)&&profile.pInsRights.submit==1) {
                getInspectionEssentials();
            }
        } else {
            getUserProfile();
        }

        // Runs on both branches, after any LoadingActivity launch has been queued, so the
        // essentials refresh is not blocked by the profile load.
        getApplicationEssentials();
    }

    private void updateUserProfileSection() {
        if (profile != null) {
            TextView profileName = (TextView) profileContainer.findViewById(R.id.nav_profile_name);
            if (profileName != null)
                profileName.setText(profile.getProfileName());

            TextView email = (TextView) profileContainer.findViewById(R.id.nav_profile_email);
            if (email != null)
                email.setText(profile.email);

            if (!TextUtils.isEmpty(profile.profilePicture)) {
                //Update Profile Image
                ImageView profileImageView = (ImageView) profileContainer.findViewById(R.id.nav_profile_image);
                // Skipped for a null or empty picture, which leaves whatever image the header
                // already shows.
                loadPictureIntoImageView(this, profileImageView, profile.profilePicture);
            }
        }
        // Re-runs the menu rules, which also sends a fresh navigation to Projects or All each time
        // the header is refreshed.
        updateNavigation(profile);
    }

    private void getApplicationEssentials() {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            String authToken = PrefManager.getString(ProjectInspectionHomeActivity.this, "TOKEN", "");
            // The header is "bearer " followed by the token saved under TOKEN.
            Call<ApplicationEssentials> call = APIUtils.getAPIService().getApplicationEssentials(String.format("%s %s", "bearer", authToken));
            // Retrofit on Android runs these callbacks on the main thread, so they may touch
            // preferences and the database directly.
            call.enqueue(new Callback<ApplicationEssentials>() {
                @Override
                public void onResponse(Call<ApplicationEssentials> call, Response<ApplicationEssentials> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        ApplicationEssentials model = response.body();
                        ProfileController profileController = new ProfileController(ProjectInspectionHomeActivity.this);
                        //Updating Essentials pref
                        profileController.deleteEssentials();
                        profileController.saveEssentials(model);
                        YLog.d("Essentials profile updated", model.applicationName + " " + model.bucketName);
                        //Turn off APP UPDATE pref
                        if (PrefManager.getBool(ProjectInspectionHomeActivity.this, "APP_UPDATED", false)) {
                            // Clearing APP_UPDATED here is what lets the next online start trust
                            // the stored profile.
                            PrefManager.saveBool(ProjectInspectionHomeActivity.this, "APP_UPDATED", false);
                        }
                    }
                }

                // A failed call leaves both the stored essentials and APP_UPDATED unchanged.
                @Override
                public void onFailure(Call<ApplicationEssentials> call, Throwable t) {

                }
            });
        } else {
            // Offline, the sync is left to a background job and APP_UPDATED stays set, so the
            // profile is reloaded on the next start online.
            createJob();
        }
    }

    private void createJob() {
        // WorkManager holds the job until a network connection exists.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(EssentialsSyncWorker.class)
                .setConstraints(constraints)
                .build();

        // With KEEP, a pending job under this unique name is kept and the new request is dropped,
        // so repeated offline starts queue only one sync.
        WorkManager.getInstance(this).enqueueUniqueWork("Sync Essentials", ExistingWorkPolicy.KEEP, request);
    }

    /**
     * Updating Navigation Menu Items based on available rights
     *
     * @param profile
     */
    private void updateNavigation(final UserProfile profile) {
        // Menu.getItem is positional, so each enum index must match the item order in
        // activity_pi_home_drawer; a right hides its entry unless it equals exactly 1.
        final ProjectInspectionRights rights = profile.pInsRights;
        navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.ALL.getIndex()).setVisible(true);
        // The first screen is chosen here: Projects when the user has the view right, otherwise
        // All, which is always visible.
        if (rights.view == 1){
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.PROJECTS.getIndex()).setVisible(true);
            new NavTask().execute(ProjectInspectionsDrawerOptions.PROJECTS.getIndex());
        }else {
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.PROJECTS.getIndex()).setVisible(false);
            new NavTask().execute(ProjectInspectionsDrawerOptions.ALL.getIndex());

        }

        // One submit right controls three entries together: drafts, in-progress and submitted.
        if (rights.submit == 1) {
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.DRAFTS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.IN_PROGRESS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.SUBMITTED.getIndex()).setVisible(true);
        } else {
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.DRAFTS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.IN_PROGRESS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.SUBMITTED.getIndex()).setVisible(false);
        }

        if(rights.pending==1) {
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.PENDING_APPROVAL.getIndex()).setVisible(true);
        }else{
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.PENDING_APPROVAL.getIndex()).setVisible(false);
        }

        if(rights.reInspection==1) {
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.RE_INSPECTIONS.getIndex()).setVisible(true);
        }else{
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.RE_INSPECTIONS.getIndex()).setVisible(false);
        }

        if (rights.approved==1){
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.APPROVED.getIndex()).setVisible(true);
        }else{
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.APPROVED.getIndex()).setVisible(false);
        }

    }




    private void getUserProfile() {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            // Both the loading type and the request code are 1001; onActivityResult reloads the
            // profile when the result code is 1001.
            startActivityForResult(new Intent(this, LoadingActivity.class).putExtra("loading_type", 1001), 1001);
        } else {
            // Offline with no usable profile, only a snackbar is shown and the profile stays null.
            Snackbar.make(navigationView, getString(R.string.no_connection), Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each item id maps to its enum index; an unknown id sends no navigation, but the drawer
        // still closes.
        if (id == R.id.nav_insp_all) {
            new NavTask().execute(ProjectInspectionsDrawerOptions.ALL.getIndex());
        } else if (id == R.id.nav_insp_drafts) {
            new NavTask().execute(ProjectInspectionsDrawerOptions.DRAFTS.getIndex());
        } else if (id == R.id.nav_insp_submitted) {
            new NavTask().execute(ProjectInspectionsDrawerOptions.SUBMITTED.getIndex());
        } else if (id == R.id.nav_insp_pending) {
            new NavTask().execute(ProjectInspectionsDrawerOptions.PENDING_APPROVAL.getIndex());
        } else if (id == R.id.nav_insp_approved) {
            new NavTask().execute(ProjectInspectionsDrawerOptions.APPROVED.getIndex());
        } else if (id == R.id.nav_insp_reinspection) {
            new NavTask().execute(ProjectInspectionsDrawerOptions.RE_INSPECTIONS.getIndex());
        } else if (id == R.id.nav_insp_inprogress) {
            new NavTask().execute(ProjectInspectionsDrawerOptions.IN_PROGRESS.getIndex());
        }else if (id == R.id.nav_project_insp) {
            new NavTask().execute(ProjectInspectionsDrawerOptions.PROJECTS.getIndex());
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as selected in the NavigationView.
        return true;
    }

    @Override
    public void onClick(View view) {
        // A view with id inspection_add starts a new inspection; the profile section opens
        // ProfileActivity only once a profile is loaded, and closes the drawer either way.
        if (view.getId() == R.id.inspection_add) {
            createNewInspection();
        } else if (view.getId() == R.id.profile_section) {
            if (profile != null) {
                Intent intent = new Intent(this, ProfileActivity.class);
                startActivityForResult(intent, UPDATE_PROFILE_REQUEST_CODE);
            }
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Loading type and request code are both 1006; onActivityResult has no branch for this request
     * code, so only a 1001 result code refreshes the screen.
     */
    public void getInspectionEssentials() {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            startActivityForResult(new Intent(this, LoadingActivity.class).putExtra("loading_type", 1006), 1006);
        } else {
            Snackbar.make(navigationView, getString(R.string.no_connection), Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        }
    }

    private void startFailResultActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        // finish removes this screen from the back stack, so Back from login does not return here.
        startActivity(intent);
        finish();
    }

    public void setNavigationClickListener(NavigationClickListener listener) {
        this.navigationClickListener = listener;
    }

    @SuppressLint("HandlerLeak")
    Handler navigateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int navIndex = msg.what;
            navigationClickListener.onNavigationClick(navIndex);
        }
    };

    class NavTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... integers) {
            // Posting from the background thread means onNavigationClick runs later on the main
            // thread, after the main-thread work already running, not inside the caller; every
            // execute call passes exactly one index.
            navigateHandler.sendEmptyMessage(integers[0]);
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The profile-update pair reloads from the app-wide profile; otherwise any request whose
        // result code is 1001 does the same.
        if (requestCode == UPDATE_PROFILE_REQUEST_CODE && resultCode == UPDATE_PROFILE_RESULT_CODE) {
            profile = getApp().getProfile();
            updateUserProfileSection();
        } else {
            if (resultCode == 1001) {
                profile = getApp().getProfile();
                updateUserProfileSection();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void createNewInspection() {
        // Clears the app-wide current inspection before NewInspectionActivity opens.
        getApp().setCurrentInspection(null);
        startActivity(new Intent(this, NewInspectionActivity.class));
    }

    public void setActionBarTitle(int stringResource) {
        // Null-guarded so callers can set the title without first checking that the toolbar
        // exists.
        if (toolbar != null) {
            toolbar.setTitle(stringResource);
        }
    }

    @Override
    protected int getLayoutResource() {
        // Hooks called by BaseActivity to get this screen's layout and toolbar id.
        return R.layout.activity_pi_home;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }
}

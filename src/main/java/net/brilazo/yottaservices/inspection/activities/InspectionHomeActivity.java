/*
 * Runs the inspection home screen: a navigation drawer whose items are shown or hidden by the
 * user's inspection rights, a profile header, and a button to start a new inspection. Startup runs
 * in a fixed order: onCreate wires the views and asks for location permission, and every
 * permission outcome then leads to setupProfileData. setupProfileData either uses the stored
 * profile or fetches a new one through LoadingActivity, and onActivityResult redraws the header
 * and menu when that screen returns. Drawer choices are not handled here: each is turned into an
 * option index, posted through navigateHandler and handed to the registered
 * NavigationClickListener.
 */
package net.brilazo.yottaservices.inspection.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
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
import net.brilazo.yottaservices.activities.LoginActivity;
import net.brilazo.yottaservices.activities.ProfileActivity;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.controller.ProfileController;
import net.brilazo.yottaservices.enums.InspectionDrawerOptions;
import net.brilazo.yottaservices.inspection.model.InspectionModel;
import net.brilazo.yottaservices.inspection.model.InspectionRights;
import net.brilazo.yottaservices.inspection.model.YottaLiterals;
import net.brilazo.yottaservices.listeners.NavigationClickListener;
import net.brilazo.yottaservices.model.ApplicationEssentials;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.services.UserDataSyncService;
import net.brilazo.yottaservices.utils.NetworkConnection;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.workers.EssentialsSyncWorker;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * Draws the drawer and header from the profile field, which setupProfileData and onActivityResult
 * replace. Views that show the chosen list receive drawer choices by registering through
 * setNavigationClickListener.
 */
public class InspectionHomeActivity extends BaseActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {


    private NavigationView navigationView;

    private static final String TAG = InspectionHomeActivity.class.getSimpleName();
    private FloatingActionButton add_inspection;
    private LinearLayout profileContainer;
    private UserProfile profile;
    /**
     * Request code for the location permission prompt; it is compared only in
     * onRequestPermissionsResult, apart from the 1001 request and result codes used with
     * LoadingActivity.
     */
    private static final int REQUEST_GEO_LOCATION = 1001;
    /**
     * Receives each option index that navigateHandler delivers. It must be set before the first
     * index is posted, which happens as soon as updateNavigation runs, or handleMessage
     * dereferences null.
     */
    private NavigationClickListener navigationClickListener;

    private YottaLiterals literals;
    private ActionBarDrawerToggle actionBarDrawerToggle;

    /**
     * Built during field initialisation with the no-argument Handler constructor, so it is bound
     * to the looper of the thread that creates the activity. Messages sent from NavTask's
     * background thread are therefore handled on that thread, with msg.what carrying the option
     * index.
     */
    Handler navigateHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int index = msg.what;
            navigationClickListener.onNavigationClick(index);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.inflateMenu(R.menu.activity_inspection_home_drawer);
        add_inspection = (FloatingActionButton) findViewById(R.id.inspection_add);
        profileContainer = (LinearLayout) navigationView.getHeaderView(0).findViewById(R.id.profile_section);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle links the toolbar's hamburger button to the drawer; syncState sets the icon
        // to match the drawer's current open or closed state.
        actionBarDrawerToggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        if (drawer != null) {
            drawer.addDrawerListener(actionBarDrawerToggle);
        }
        actionBarDrawerToggle.syncState();

        if (profileContainer != null) {
            profileContainer.setOnClickListener(this);
        }
        add_inspection.setOnClickListener(this);

        // Placed last so that the header container and the add button are already assigned when
        // setupProfileData fills them.
        gatherPermissions();
    }

    /**
     * Gather all required permissions, including location based operations.
     */
    private void gatherPermissions() {
        // The prompt appears only when neither fine nor coarse location is granted. If either one
        // is held, or the device is below API 23 where runtime requests are not used, profile
        // setup runs at once.
        if (ActivityCompat.checkSelfPermission(context,
                ACCESS_FINE_LOCATION) != PERMISSION_GRANTED
                && (ActivityCompat.checkSelfPermission(context,
                ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only fine location is requested. The result comes back asynchronously in
                // onRequestPermissionsResult, which continues startup.
                requestPermissions(new String[]{ACCESS_FINE_LOCATION},
                        REQUEST_GEO_LOCATION);
            } else {
                setupProfileData();
            }
        } else {
            setupProfileData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_GEO_LOCATION:
                // A grant requires exactly one result equal to PERMISSION_GRANTED. Denial or a
                // cancelled prompt, which gives an empty array, only shows a toast, so both
                // branches still go on to profile setup.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    YLog.i(TAG, "REQUEST_GEO_LOCATION GRANTED");
                    setupProfileData();
                } else {
                    longToast(R.string.fine_geo_location_denied);
                    setupProfileData();
                }
                break;
        }
    }

    /**
     * If user profile present then update the user data otherwise get latest user profile.
     */
    private void setupProfileData() {

        profile = new ProfileController(this).getProfile();
        // Once APP_UPDATED is set, the cached profile is ignored when online and a fresh profile is
        // fetched. getApplicationEssentials clears the flag.
        boolean isUpdate = PrefManager.getBool(this, "APP_UPDATED", false);
        // The stored profile is used unless the APP_UPDATED flag is set and the device is online.
        // Example: flag true and online means getUserProfile is called; flag true but offline
        // means the stored profile is still shown; a null profile always goes to getUserProfile.
        if (profile != null && (!isUpdate || !NetworkConnection.isConnectedToNetwork(this))) {
            getApp().setProfile(profile);
            updateUserProfileSection();

            List<InspectionModel> tempModels = new InspectionController(this).getModelsforInspections();


            // Since && binds tighter than ||, this reads as submit == 1 and (first launch or no
            // stored inspection models). A user without submit rights never loads inspection
            // essentials here. Such a user may reach the geofence branch instead.
            if (PrefManager.getBool(this, "IS_FIRST_TIME", true) && profile.inspectionRights.submit == 1
                    || (tempModels == null || tempModels.size() <= 0) && profile.inspectionRights.submit == 1) {
                getInspectionEssentials();
            } else if (profile.needGeofence) {
                updateUserData();
            }

        } else getUserProfile();

        // Runs on every path, including after getUserProfile. Online it refreshes the stored
        // essentials, and offline it schedules a background sync instead.
        getApplicationEssentials();
    }

    private void getApplicationEssentials() {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            // The stored TOKEN is sent as a bearer Authorization value. If no token is stored, the
            // value is the prefix alone.
            APIUtils.getAPIService().getApplicationEssentials(
                    String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")))
                    .enqueue(new Callback<ApplicationEssentials>() {
                        @Override
                        public void onResponse(@NonNull Call<ApplicationEssentials> call, @NonNull Response<ApplicationEssentials> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                try {
                                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                                    String version = info.versionName;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The old essentials are deleted before the new ones are saved, so
                                // only the latest response is kept. Clearing APP_UPDATED
                                // afterwards means later launches go back to using the stored
                                // profile.
                                ApplicationEssentials essentials = response.body();
                                ProfileController controller = new ProfileController(InspectionHomeActivity.this);
                                controller.deleteEssentials();
                                controller.saveEssentials(essentials);
                                YLog.d("Essentials profile updated", essentials.applicationName + " " + essentials.bucketName);
                                if (PrefManager.getBool(InspectionHomeActivity.this, "APP_UPDATED", false)) {
                                    PrefManager.saveBool(InspectionHomeActivity.this, "APP_UPDATED", false);
                                }
                            }
                        }

                        // A failed call leaves the stored essentials and the APP_UPDATED flag as
                        // they were, so the next launch makes the request again.
                        @Override
                        public void onFailure(@NonNull Call<ApplicationEssentials> call, @NonNull Throwable t) {
                        }
                    });
        } else {
            createJob();
        }
    }

    /**
     * Enqueues EssentialsSyncWorker to run once a network connection is available. The unique name
     * with KEEP means repeated offline launches do not queue a second job while one is still
     * pending.
     */
    private void createJob() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(EssentialsSyncWorker.class)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(this).enqueueUniqueWork("Sync Essentials", ExistingWorkPolicy.KEEP, request);
    }

    /**
     * Run a service to update the user data from the server to local.
     */
    private void updateUserData() {
        // Started with the activity's context, and no extras, whenever the stored profile needs a
        // geofence and inspection essentials were not loaded in setupProfileData.
        Intent intent = new Intent(context, UserDataSyncService.class);
        context.startService(intent);
    }

    private void updateUserProfileSection() {

        // Header fields are set only when their views exist. The image is loaded only when a
        // picture URL is present, so an empty URL leaves the layout's default image.
        if (profile != null) {
            TextView tv;
            ImageView iv;
            tv = (TextView) profileContainer.findViewById(R.id.nav_profile_name);
            if (tv != null) tv.setText(profile.getProfileName());

            tv = (TextView) profileContainer.findViewById(R.id.nav_profile_email);
            if (tv != null) tv.setText(profile.email);

            if (!TextUtils.isEmpty(profile.profilePicture)) {
                iv = (ImageView) profileContainer.findViewById(R.id.nav_profile_image);

                loadPictureIntoImageView(this, iv, profile.profilePicture);
            }
        }
        // Menu visibility and the toolbar title both read profile fields directly, so this method
        // expects a non-null profile.
        updateNavigation(profile);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(profile.literals.lbl_yotta_inspection);
        }
    }

    private void updateNavigation(UserProfile profile) {
        InspectionRights rights = profile.inspectionRights;

        // The All item is always visible, and posting its index makes the listener show the full
        // list as soon as the menu is built.
        navigationView.getMenu().getItem(InspectionDrawerOptions.ALL.getIndex()).setVisible(true);
        new NavTask().execute(InspectionDrawerOptions.ALL.getIndex());

        // Each right counts as granted only when it equals exactly 1; any other value hides the
        // matching items. The submit right also controls the add-inspection button.
        if (rights.submit == 1) {
            navigationView.getMenu().getItem(InspectionDrawerOptions.DRAFTS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(InspectionDrawerOptions.IN_PROGRESS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(InspectionDrawerOptions.SUBMITTED.getIndex()).setVisible(true);
            updateInspectionAddition(true);
        } else {
            navigationView.getMenu().getItem(InspectionDrawerOptions.DRAFTS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(InspectionDrawerOptions.IN_PROGRESS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(InspectionDrawerOptions.SUBMITTED.getIndex()).setVisible(false);
            updateInspectionAddition(false);
        }
        if (rights.pending == 1)
            navigationView.getMenu().getItem(InspectionDrawerOptions.PENDING_APPROVAL.getIndex()).setVisible(true);
        else
            navigationView.getMenu().getItem(InspectionDrawerOptions.PENDING_APPROVAL.getIndex()).setVisible(false);

        if (rights.reInspection == 1) {
            // Unlike the other items, the re-inspection item takes its title from the profile's
            // literals.
            navigationView.getMenu().getItem(InspectionDrawerOptions.RE_INSPECTIONS.getIndex()).setTitle(profile.literals.lbl_re_inspection_title);
            navigationView.getMenu().getItem(InspectionDrawerOptions.RE_INSPECTIONS.getIndex()).setVisible(true);
        } else
            navigationView.getMenu().getItem(InspectionDrawerOptions.RE_INSPECTIONS.getIndex()).setVisible(false);

        if (rights.approved == 1) {
            navigationView.getMenu().getItem(InspectionDrawerOptions.APPROVED.getIndex()).setVisible(true);
        } else
            navigationView.getMenu().getItem(InspectionDrawerOptions.APPROVED.getIndex()).setVisible(false);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_inspection_home;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    private void getUserProfile() {

        // Request code 1001 is answered in onActivityResult by the result-code check, which
        // reloads the profile that LoadingActivity stored in the app object.
        if (NetworkConnection.isConnectedToNetwork(this))
            startActivityForResult(new Intent(this, LoadingActivity.class).putExtra("loading_type", 1001), 1001);
        else {
            Snackbar.make(navigationView, getString(R.string.no_connection), Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Sends a single option index to navigateHandler from a background thread; only integers[0] is
     * used, so each execute call handles one index.
     */
    class NavTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... integers) {
            navigateHandler.sendEmptyMessage(integers[0]);
            return null;
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Maps each menu id to its drawer option index. An id not listed posts nothing, but the
        // drawer still closes and true is returned, so the item is shown as selected.
        if (id == R.id.nav_insp_all) {
            new NavTask().execute(InspectionDrawerOptions.ALL.getIndex());
        } else if (id == R.id.nav_insp_drafts) {
            new NavTask().execute(InspectionDrawerOptions.DRAFTS.getIndex());
        } else if (id == R.id.nav_insp_submitted) {
            new NavTask().execute(InspectionDrawerOptions.SUBMITTED.getIndex());
        } else if (id == R.id.nav_insp_pending) {
            new NavTask().execute(InspectionDrawerOptions.PENDING_APPROVAL.getIndex());
        } else if (id == R.id.nav_insp_approved) {
            new NavTask().execute(InspectionDrawerOptions.APPROVED.getIndex());
        } else if (id == R.id.nav_insp_reinspection) {
            new NavTask().execute(InspectionDrawerOptions.RE_INSPECTIONS.getIndex());
        } else if (id == R.id.nav_insp_inprogress) {
            new NavTask().execute(InspectionDrawerOptions.IN_PROGRESS.getIndex());
        } else if (id == R.id.nav_project_insp) {
            new NavTask().execute(InspectionDrawerOptions.PROJECTS.getIndex());
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onClick(View view) {
        // The profile screen opens only once a profile is loaded, while the drawer closes either
        // way.
        if (view.getId() == R.id.inspection_add) {
            createNewInspection();
        } else if (view.getId() == R.id.profile_section) {
            if (profile != null)
                startActivityForResult(new Intent(this, ProfileActivity.class), UPDATE_PROFILE_REQUEST_CODE);
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    public void getInspectionEssentials() {
        // Uses request code and loading type 1006. onActivityResult has no branch for 1006 unless
        // the result code is 1001.
        if (NetworkConnection.isConnectedToNetwork(this))
            startActivityForResult(new Intent(this, LoadingActivity.class).putExtra("loading_type", 1006), 1006);
        else {
            Snackbar.make(navigationView, getString(R.string.no_connection), Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Finishing after starting LoginActivity removes this screen from the back stack, so Back
     * cannot return to it.
     */
    private void startFailResultActivity() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    public void setNavigationClickListener(NavigationClickListener navigationClickListener) {
        this.navigationClickListener = navigationClickListener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A result code of 1001 reloads the profile whatever the request code was. Both branches
        // read the profile from the app object, not from the returned Intent.
        if (requestCode == UPDATE_PROFILE_REQUEST_CODE && resultCode == UPDATE_PROFILE_RESULT_CODE) {
            profile = getApp().getProfile();
            updateUserProfileSection();
        } else if (resultCode == 1001) {
            profile = getApp().getProfile();
            updateUserProfileSection();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void updateInspectionAddition(boolean isVisible) {
        if (isVisible) add_inspection.show();
        else add_inspection.hide();
    }

    /**
     * Initialize the new inspection creation. Just start the loading meta data activity.
     */
    private void createNewInspection() {
        // The current inspection and the project flag are cleared first, so
        // InspectionMetaDataActivity starts a new, stand-alone inspection instead of the one last
        // opened.
        getApp().setCurrentInspection(null);
        getApp().setInspectionForProject(false);
        Intent metaDataIntent = new Intent(this, InspectionMetaDataActivity.class);
        startActivity(metaDataIntent);
    }

    public void setActionBarTitle(@StringRes int title) {
        // Does nothing when the base class has no toolbar; otherwise it replaces the title set
        // from the profile's literals.
        if (toolbar != null) toolbar.setTitle(title);
    }
}

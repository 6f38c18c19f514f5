/*
 * Home screen for template work orders: it holds a list fragment in a container, a navigation
 * drawer whose items are shown or hidden from the user's template work order rights, and an add
 * button that opens the create screen. Start-up creates the views and loads the fragment, asks for
 * location permission, then runs setupProfileData, which either uses the stored profile or
 * launches LoadingActivity to fetch one, and always requests the application essentials as well.
 * Zones, departments and templates are loaded through further LoadingActivity launches that
 * continue in onActivityResult. Drawer choices travel through NavTask and navigateHandler to
 * whatever NavigationClickListener a fragment has registered.
 */
package net.brilazo.yottaservices.templatewo.activities;

import android.Manifest;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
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
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.fragments.TemplateWOListFragment;
import net.brilazo.yottaservices.templatewo.model.TemplateWorkOrderRights;
import net.brilazo.yottaservices.templatewo.model.WorkOrderTemplate;
import net.brilazo.yottaservices.utils.NetworkConnection;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.workers.EssentialsSyncWorker;
import net.brilazo.yottaservices.workorder.enums.WorkOrderDrawerOptions;
import net.brilazo.yottaservices.workorder.model.WorkOrderDepartments;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Application main screen. This activity holds the fragments, see
 * @link net.brilazo.yottaservices.templatewo.fragments.TemplateWOListFragment
 */

public class WoHomeActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "WoHomeActivity";


    /**
     * Current user profile. It stays null until setupProfileData or onActivityResult sets it, and
     * its rights decide drawer visibility, the default page and whether zones and templates are
     * loaded.
     */
    private UserProfile profile;

    private FloatingActionButton fab;
    /**
     * Header view of the drawer that holds the name, email and picture views filled by
     * updateUserProfileSection.
     */
    private LinearLayout profileContainer;
    private NavigationView navigationView;


    /**
     * Request code for the location permission prompt, matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_GEO_LOCATION = 1001;
    private ProgressDialog pd;
    /**
     * Receives drawer page indexes from navigateHandler; while no fragment has registered one,
     * selections are dropped.
     */
    private NavigationClickListener navigationClickListener;

    /**
     * True only while the user's submit right is 1, so updateWorkOrderAddition can never show the
     * add button to a user without that right.
     */
    private boolean shouldAddButtonBeShown = false;


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_wo_home;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The enum constant's name is used as the title, so the text is the identifier exactly as
        // written rather than a localized string.
        toolbar.setTitle(YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.name());


        /*
          Instantiate the necessary views
         */

        navigationView = findViewById(R.id.nav_view);
        // Item ids from the inflated menu are mapped to page indexes in onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);
        // updateNavigation reaches these items by position through WorkOrderDrawerOptions indexes,
        // so the order of items in this menu must match those indexes.
        navigationView.inflateMenu(R.menu.activity_wo_home_drawer);

        fab = findViewById(R.id.workorder_add);
        // Visibility of this button is decided later by updateNavigation and
        // updateWorkOrderAddition, once the rights are known.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent createWorkOrder = new Intent(WoHomeActivity.this, CreateTemplateWoActivity.class);
                startActivity(createWorkOrder);
            }
        });

        // Casting the first header to LinearLayout requires the drawer header's root view to be a
        // LinearLayout, or this line throws ClassCastException.
        profileContainer = (LinearLayout) navigationView.getHeaderView(0);



        // The list fragment is placed before any profile is available; the page chosen later from
        // the rights reaches it through the registered NavigationClickListener.
        loadWorkOrderFragment();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle is still synced even when no drawer is found, so the toolbar keeps its
        // navigation icon setup.
        if (drawer != null) {
            drawer.setDrawerListener(toggle);
        }
        toggle.syncState();

        if (profileContainer != null) {
            profileContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // Clicks are ignored until a profile is loaded; ProfileActivity's result comes
                    // back with UPDATE_PROFILE_REQUEST_CODE and is handled in onActivityResult.
                    if (profile != null) {
                        Intent profileIntent = new Intent(WoHomeActivity.this, ProfileActivity.class);
                        startActivityForResult(profileIntent, UPDATE_PROFILE_REQUEST_CODE);

                        DrawerLayout drawer = findViewById(R.id.drawer_layout);
                        drawer.closeDrawer(GravityCompat.START);
                    }
                }
            });
        }


        // Called last so the views and fragment exist before profile work begins; every branch of
        // the permission flow ends in setupProfileData, either at once or after the prompt's
        // result.
        gatherPermissions();

    }

    /**
     * Once the activity is created and elements are initialized, we need to do the permissions. First we will check and ask for
     * the runtime permissions that required by the application.
     */
    private void gatherPermissions()
    {

        // The prompt is shown only when neither fine nor coarse location is granted; having either
        // one skips straight to loading the profile.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // requestPermissions exists only from API 23, so older versions continue without a
            // prompt.
            if (Build.VERSION.SDK_INT >= 23) {
                // Only fine location is asked for, which is why the result handler expects exactly
                // one grant result.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_GEO_LOCATION);
            }
            else
            {
                setupProfileData();

            }

        }
        else
        {
            setupProfileData();
        }


    }

    /**
     *
     * @param requestCode This is the request code that is used to identify which API has sent this.
     * @param permissions This is the array list of permissions that are requested
     * @param grantResults This is the array of results which are related to requested permissions
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_GEO_LOCATION: {
                // Both branches load the profile, so denial only costs a toast. For example a
                // denied prompt gives grantResults[0] equal to PERMISSION_DENIED, shows the toast,
                // then calls setupProfileData; an empty result array also falls to the else
                // branch.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    YLog.i(TAG, "REQUEST_GEO_LOCATION GRANTED");
                    setupProfileData();
                }
                else
                {
                    longToast(R.string.fine_geo_location_denied);
                    setupProfileData();
                }
            }
        }


    }

    private void loadWorkOrderFragment() {
        FragmentManager manager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        // replace swaps out any fragment already in the container, so calling this again does not
        // stack lists.
        fragmentTransaction.replace(R.id.container,
                TemplateWOListFragment.getInstance(WorkOrderDrawerOptions.ALL.getIndex(), 1));
        fragmentTransaction.commit();
    }

    /**
     * Retrieve the user profile data and also save essentials for application. Loads the screen
     */
    private void setupProfileData() {

        ProfileController profileController = new ProfileController(this);
        // Reads the locally stored profile; null here means none has been saved yet.
        profile = profileController.getProfile();

        // APP_UPDATED forces the profile to be fetched again when online, even when a stored copy
        // exists. The flag is cleared later in getApplicationEssentials, not here.
        boolean isAppUpdated = PrefManager.getBool(this, "APP_UPDATED", false);

        if (profile == null || (isAppUpdated && NetworkConnection.isConnectedToNetwork(this)))
        {
            // On this path getEssentialsForWorkOrder runs and the drawer is filled when
            // LoadingActivity returns result 1001.
            getUserProfile();
        }
        else
        {
            // On the stored-profile path the profile is published to the application object before
            // the header, drawer and essentials chain use it.
            getApp().setProfile(profile);
            updateUserProfileSection();

            getEssentialsForWorkOrder();

        }

        // Runs on both paths and is asynchronous, so it does not wait for the profile fetch
        // started by getUserProfile.
        getApplicationEssentials();

    }

    /**
     * Retrieve the application essentials  for application. Loads the screen
     */

    private void getApplicationEssentials() {

        // Without a connection the request is deferred to a background job instead of being
        // attempted.
        if (NetworkConnection.isConnectedToNetwork(this)) {

            // The token is read from preferences with an empty default, so the header is still
            // sent when no token has been saved.
            APIUtils.getAPIService()
                    .getApplicationEssentials(String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")))
                    .enqueue(new Callback<ApplicationEssentials>() {
                        @Override
                        public void onResponse(Call<ApplicationEssentials> call, Response<ApplicationEssentials> response) {

                            // An unsuccessful response or an empty body leaves the stored
                            // essentials untouched.
                            if (response.isSuccessful() && response.body() != null)
                            {

                                ApplicationEssentials essentials = response.body();

                                ProfileController profileController = new ProfileController(WoHomeActivity.this);
                                // Deleting before saving replaces the earlier essentials instead
                                // of merging with them.
                                profileController.deleteEssentials();
                                profileController.saveEssentials(essentials);

                                YLog.d("Essentials profile updated", essentials.applicationName + " " + essentials.bucketName);

                                // The flag is cleared only after a successful save, so when this
                                // call does not succeed the next setupProfileData still forces a
                                // fresh profile fetch.
                                if(PrefManager.getBool(WoHomeActivity.this, "APP_UPDATED", false))
                                {
                                    PrefManager.saveBool(WoHomeActivity.this, "APP_UPDATED", false);
                                }

                            }

                        }

                        // A failed call changes nothing: stored essentials and APP_UPDATED stay as
                        // they were, and no sync job is scheduled on this path.
                        @Override
                        public void onFailure(Call<ApplicationEssentials> call, Throwable t) {

                        }
                    });


        }
        else
        {
            createJob();
        }
    }

    /**
     * The application essentials sync job is triggered when no connection is there to call the API.
     */
    private void createJob()
    {

        // The worker is held back until the device has a connected network.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(EssentialsSyncWorker.class).setConstraints(constraints).build();

        // With a unique name and KEEP, a request made while one with this name is still pending is
        // discarded, so repeated offline starts queue one sync.
        WorkManager.getInstance(this).enqueueUniqueWork("Sync Essentials", ExistingWorkPolicy.KEEP, request);

    }

    /**
     * Retrieve user profile from the server and save in DB.
     */
    private void getUserProfile() {

        // When offline only a snackbar is shown; profile stays as it was and nothing retries here.
        if (NetworkConnection.isConnectedToNetwork(this)) {

            Intent getProfileIntent = new Intent(this, LoadingActivity.class);
            getProfileIntent.putExtra("loading_type", 1001);
            // The same number is sent as the loading_type extra and as the request code.
            startActivityForResult(getProfileIntent, 1001);

        } else {
            Snackbar.make(fab, getString(R.string.no_connection), Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Fill the user details into the navigation drawer. Visible for all the child fragments to change the details if required
     */

    private void updateUserProfileSection() {

        // Header fields are filled only when a profile exists and the views are found.
        if (profile != null) {
            TextView profileName = profileContainer.findViewById(R.id.nav_profile_name);
            if (profileName != null) {
                profileName.setText(profile.getProfileName());
            }

            TextView profileEmail = profileContainer.findViewById(R.id.nav_profile_email);
            if (profileEmail != null) {
                profileEmail.setText(profile.email);
            }

            // The picture is loaded only for a non-empty path, otherwise the header keeps its
            // layout's default image.
            if (!TextUtils.isEmpty(profile.profilePicture)) {
                ImageView profilePic = profileContainer.findViewById(R.id.nav_profile_image);
                loadPictureIntoImageView(this, profilePic, profile.profilePicture);
            }
        }


        // Drawer visibility, the default page and the add button flag all follow from the
        // profile's rights.
        updateNavigation(profile);
        // Passing true reduces the button's visibility to shouldAddButtonBeShown as set just above
        // by updateNavigation.
        updateWorkOrderAddition(true);


    }

    /**
     * Based on the user profile, visibility for navigation items are changed.
     * @param profile Provide profile object which has the rights for the current user
     */
    private void updateNavigation(UserProfile profile) {

        // Every right is compared with 1, so any other value counts as not granted.
        TemplateWorkOrderRights rights = profile.templateWORights;

        // The default page follows a fixed order: ALL, then DRAFTS, then PENDING_APPROVAL, then
        // MYWORKORDERS, then PENDING_REVIEWALS. Each later group selects itself only when no right
        // checked before it (admin or allSubmitted, submit, approve, assigned) is 1.
        if(rights.admin == 1 || rights.allSubmitted == 1)
        {
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.ALL.getIndex()).setVisible(true);
            selectMenuItem(WorkOrderDrawerOptions.ALL.getIndex());

        }
        else
        {
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.ALL.getIndex()).setVisible(false);
        }

        if(rights.submit == 1)
        {
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.DRAFTS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.SUBMITTED.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.RETURNED.getIndex()).setVisible(true);

            if(rights.admin != 1 && rights.allSubmitted != 1)
            {
                selectMenuItem(WorkOrderDrawerOptions.DRAFTS.getIndex());
            }

            // The button is shown directly here; in the else branch only the flag is cleared and
            // the hide comes from the updateWorkOrderAddition call that follows.
            fab.show();
            shouldAddButtonBeShown = true;

        }
        else
        {
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.DRAFTS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.SUBMITTED.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.RETURNED.getIndex()).setVisible(false);

            shouldAddButtonBeShown = false;
        }

        if(rights.approve == 1)
        {
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.PENDING_APPROVAL.getIndex()).setVisible(true);

            // Example: with submit 1, approve 1 and the rest 0, ALL is hidden, DRAFTS is selected
            // above, and PENDING_APPROVAL is made visible but not selected because submit is 1.
            if(rights.admin != 1 && rights.allSubmitted != 1 && rights.submit != 1)
            {
                selectMenuItem(WorkOrderDrawerOptions.PENDING_APPROVAL.getIndex());
            }

        }
        else
        {
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.PENDING_APPROVAL.getIndex()).setVisible(false);
        }

        if(rights.assigned == 1)
        {

            navigationView.getMenu().getItem(WorkOrderDrawerOptions.MYWORKORDERS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.INPROGRESS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.COMPLETED.getIndex()).setVisible(true);

            if(rights.admin != 1 && rights.allSubmitted != 1 && rights.submit != 1 && rights.approve != 1)
            {
                selectMenuItem(WorkOrderDrawerOptions.MYWORKORDERS.getIndex());
            }
        }
        else
        {
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.MYWORKORDERS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.INPROGRESS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.COMPLETED.getIndex()).setVisible(false);
        }

        // The review right controls two items, pending reviewals and closed.
        if(rights.review == 1)
        {
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.PENDING_REVIEWALS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.CLOSED.getIndex()).setVisible(true);

            if(rights.admin != 1 && rights.allSubmitted != 1 && rights.submit != 1 && rights.approve != 1 && rights.assigned != 1)
            {
                selectMenuItem(WorkOrderDrawerOptions.PENDING_REVIEWALS.getIndex());
            }
        }
        else
        {
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.PENDING_REVIEWALS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.CLOSED.getIndex()).setVisible(false);
        }

    }

    /**
     * Post handler request to do page selection
     * @param page This is the index of the drawer menu item.
     */
    private void selectMenuItem(int page){

        // A new task is created for each selection because an AsyncTask instance can be executed
        // only once.
        NavTask task = new NavTask();
        task.execute(page);

    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handle the click action of the drawer item.
     * @param item The selected drawer menu item
     * @return Always true, the item is handled
     */

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        // Each known item id becomes a page index; an unmatched id selects nothing but still
        // closes the drawer and reports the item as handled.
        if (id == R.id.nav_all) {

            selectMenuItem(WorkOrderDrawerOptions.ALL.getIndex());

        } else if (id == R.id.nav_drafts) {

            selectMenuItem(WorkOrderDrawerOptions.DRAFTS.getIndex());

        } else if (id == R.id.nav_submitted) {

            selectMenuItem(WorkOrderDrawerOptions.SUBMITTED.getIndex());

        } else if (id == R.id.nav_mytasks) {

            selectMenuItem(WorkOrderDrawerOptions.MYWORKORDERS.getIndex());

        } else if (id == R.id.nav_pending) {

            selectMenuItem(WorkOrderDrawerOptions.PENDING_APPROVAL.getIndex());

        } else if (id == R.id.nav_inprogress) {

            selectMenuItem(WorkOrderDrawerOptions.INPROGRESS.getIndex());

        } else if (id == R.id.nav_completed) {

            selectMenuItem(WorkOrderDrawerOptions.COMPLETED.getIndex());

        } else if (id == R.id.nav_returned) {

            selectMenuItem(WorkOrderDrawerOptions.RETURNED.getIndex());

        } else if (id == R.id.nav_reviewals) {

            selectMenuItem(WorkOrderDrawerOptions.PENDING_REVIEWALS.getIndex());

        } else if (id == R.id.nav_closed) {

            selectMenuItem(WorkOrderDrawerOptions.CLOSED.getIndex());

        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Based on the return result handled the updates for profile or any other changes if needed
     * @param requestCode This is the request code that is used to identify which API has started.
     * @param resultCode This is the result sent by the other activity. The return code is sent by other activity
     * @param data This has the intent data that has returned from other acitivty
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Apart from the profile update, branches are chosen by resultCode, not requestCode.
        // Result 1001 continues the essentials chain. Results 1004 and 1005 reach only super,
        // because LoadingActivity already ran their chains on to the templates; 1003 is only logged.
        if (requestCode == UPDATE_PROFILE_REQUEST_CODE && resultCode == UPDATE_PROFILE_RESULT_CODE) {
            // The updated profile is read back from the application object rather than from the
            // result intent.
            profile = getApp().getProfile();
            updateUserProfileSection();
        } else if (resultCode == 1003) {
            YLog.d("WoHomeActivity", "Templates Loaded");
        }
        else if(resultCode == 1001) {

            // Here too the profile is taken from the application object, then the header, drawer
            // and essentials chain are refreshed.
            profile = getApp().getProfile();
            updateUserProfileSection();
            getEssentialsForWorkOrder();
        }

        // super receives every result, after the local handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void getEssentialsForWorkOrder()
    {

        // IS_FIRST_TIME defaults to true, so while it is unset zones are fetched again even if
        // some are stored.
        boolean isFirstTime = PrefManager.getBool(this, "IS_FIRST_TIME",  true);
        ZoneController zoneController = new ZoneController(this);
        List<Zone> zones = zoneController.getAllZones();

        DepartmentsController departmentsController = new DepartmentsController(this);
        List<WorkOrderDepartments> departments = departmentsController.getAllDepartments();

            // Only users whose submit right is 1 load zones, departments and templates; for
            // everyone else the method does nothing, and it requires profile to be non-null.
            if(profile.templateWORights.submit == 1)
            {
                // Example: IS_FIRST_TIME false, three zones stored and no departments gives
                // getWODepartments; with departments stored as well it goes on to
                // getWorkOrderTemplates.
                if(!isFirstTime && zones != null && zones.size() > 0)
                {
                    // No need to fetch the zones
                    // Going to get departments

                    if(departments != null && departments.size() > 0)
                    {
                        // Ignore and get work order templates
                        getWorkOrderTemplates();
                    }
                    else
                    {
                        // Get Departments and later templates
                        getWODepartments();
                    }
                }
                else
                {
                    // Taken on the first run or when no zones are stored.
                    getZones();
                }
            }
    }

    /**
     * Launches LoadingActivity to load zones, or shows a snackbar when offline and does nothing
     * else.
     */
    public void getZones() {

        if (NetworkConnection.isConnectedToNetwork(this)) {

            Intent getZoneIntent = new Intent(this, LoadingActivity.class);
            getZoneIntent.putExtra("loading_type", 1005);
            startActivityForResult(getZoneIntent, 1005);

        } else {
            Snackbar.make(fab, getString(R.string.no_connection), Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Same pattern as getZones for departments; the local variable name is reused from there.
     */
    public void getWODepartments() {

        if (NetworkConnection.isConnectedToNetwork(this)) {

            Intent getZoneIntent = new Intent(this, LoadingActivity.class);
            getZoneIntent.putExtra("loading_type", 1004);
            startActivityForResult(getZoneIntent, 1004);

        } else {
            Snackbar.make(fab, getString(R.string.no_connection), Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Fragments register here to receive drawer page indexes through navigateHandler.
     */
    public void setNavigationClickListener(NavigationClickListener navigationClickListener)
    {
        this.navigationClickListener = navigationClickListener;
    }

    private void getWorkOrderTemplates() {

        List<WorkOrderTemplate> workOrderTemplates = getWorkOrderTemplatesFromDB();
        // Templates are fetched only when none are stored; a non-empty stored list ends the chain
        // here.
        if (workOrderTemplates == null || workOrderTemplates.size() == 0) {

            if (NetworkConnection.isConnectedToNetwork(this)) {

                Intent workOrderTemplatesIntent = new Intent(this, LoadingActivity.class);
                workOrderTemplatesIntent.putExtra("loading_type", 1003);
                startActivityForResult(workOrderTemplatesIntent, 1003);

            } else {
                Snackbar.make(fab, getString(R.string.no_connection), Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            }
        }
    }

    /**
     * Reads the stored templates through WOController.
     */
    private List<WorkOrderTemplate> getWorkOrderTemplatesFromDB() {
        WOController woController = new WOController(this);
        return woController.getTemplatesForMaintenance();
    }


    /**
     * Lets fragments hide the add button, but showing it also requires shouldAddButtonBeShown.
     */
    public void updateWorkOrderAddition(boolean shouldAdd)
    {
        // Both must be true; for example a fragment passing true for a user without the submit
        // right still leaves the button hidden.
        if(shouldAdd && shouldAddButtonBeShown)
        {
            fab.show();
        }
        else
        {
            fab.hide();
        }
    }

    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so its messages are handled there; the page index travels as msg.what.
     */
    Handler navigateHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            int page = msg.what;
            // With no registered listener the selection is dropped silently.
            if(navigationClickListener != null)
            {
                navigationClickListener.onNavigationClick(page);
            }

        }
    };

    /**
     * Sends the page index from a background thread to navigateHandler, so the listener always
     * runs later on the handler's thread rather than inside the caller.
     */
    class NavTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... page) {

            // Only the first argument is used; selectMenuItem passes exactly one.
            navigateHandler.sendEmptyMessage(page[0]);
            return null;
        }
    }

    /**
     * Takes a string resource id; when no toolbar exists the call does nothing.
     */
    public void setActionBarTitle(int id)
    {
        if(toolbar != null)
        {
            toolbar.setTitle(id);
        }

    }

}

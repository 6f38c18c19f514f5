/*
 * Runs one download chain, picked by the loading type in the intent extra. Each Retrofit callback
 * starts the next request, and the chain ends by closing the activity with a result code. Each
 * step replaces the locally stored copy of one data set through its controller and may clear the
 * IS_FIRST_TIME and APP_UPDATED preferences. Type 1001 fetches the profile, 1003 starts at
 * templates and 1004 at departments. Types 1005 and 1006 start at zones, then sites, then branch
 * into the work order or inspection chain. Completed chains finish with the loading type, many
 * failures finish with 0, and a 401 with an expired token shows a re-login dialog instead; fetched
 * sites can also become geofences when location permission is granted.
 */
package net.brilazo.yottaservices.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.controller.CategoryController;
import net.brilazo.yottaservices.controller.DepartmentsController;
import net.brilazo.yottaservices.controller.GeoFenceController;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.controller.ItemsController;
import net.brilazo.yottaservices.controller.ProfileController;
import net.brilazo.yottaservices.controller.SiteController;
import net.brilazo.yottaservices.controller.ZoneController;
import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.inspection.model.InspectionModel;
import net.brilazo.yottaservices.model.ApplicationEssentials;
import net.brilazo.yottaservices.model.GeoLocation;
import net.brilazo.yottaservices.model.ItemCategory;
import net.brilazo.yottaservices.model.Site;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.model.Zone;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.model.MeasurementTypes;
import net.brilazo.yottaservices.templatewo.model.WorkOrderTemplate;
import net.brilazo.yottaservices.utils.NetworkConnection;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.workers.EssentialsSyncWorker;
import net.brilazo.yottaservices.templatewo.model.WorkOrderCategories;
import net.brilazo.yottaservices.workorder.model.WorkOrderDepartments;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The caller reads the result code set by finishLoading: the loading type when a chain completes,
 * and 0 (Activity.RESULT_CANCELED) for many failures.
 */
public class LoadingActivity extends BaseActivity {

    /**
     * This parameter is used to set the type of Loading page that should be handled.
     */
    public static final String API_LOAD_TYPE = "loading_type";
    /**
     * Persists each site's GeoLocation just before its Geofence is built in createNewGeoFences.
     */
    private GeoFenceController fenceController;
    /**
     * Read once in onCreate. It selects the first request in loadData, picks the branch in
     * getSites and getInspectionModels, and is the result code on success.
     */
    int loadingType;
    private CollapsingToolbarLayout toolBarLayout;
    /**
     * Rebuilt as a new list on every createNewGeoFences call, so it holds only the sites from the
     * latest fetch that had both coordinates.
     */
    protected ArrayList<Geofence> mGeofenceList;
    /**
     * Taken from the application at creation. Only getZones reads it, for the 1006 title;
     * getUserProfile stores a fresh profile without updating this field.
     */
    private UserProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);

        // Must be set before loadData, because getZones reads profile.literals when the type is
        // 1006.
        profile = getApp().getProfile();

        // A missing extra gives 0, which matches no case in loadData, so no download starts.
        loadingType = getIntent().getIntExtra(API_LOAD_TYPE, 0);

        toolBarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        toolBarLayout.setTitle(getTitle());

        fenceController = new GeoFenceController(this);

        /*
            We are connecting here to Google API for Geofence Service. */

        buildGoogleApiClient();

        loadData();
    }

    /**
     * INITIATE DATA DOWNLOAD CALL
     */
    private void loadData() {

        // Only the first request starts here, and each callback starts the next. For example, 1004
        // runs departments, categories, templates, items and measurements, then finishes with
        // 1004. Values outside these cases start nothing.
        switch (loadingType) {
            case 1001: {
                getUserProfile();
            } break;

            case 1003: {
                //Steps:
                // 1. Download Active Templates
                // 2. Download Active Items List
                // 3. Download Measurements

                getWorkOrderTemplates();
            } break;

            case 1004: {
                getWODepartments();
            } break;

            // 1005 and 1006 share the zones and sites steps; getSites then goes to departments for
            // 1005 or inspection models for 1006.
            case 1005:
            case 1006: {
                getZones();
            } break;

        }
    }

    /** Inspections Functions Begins*/
    /**
     * Get list of active Inspection Models
     */
    private void getInspectionModels() {

        // The service index is shifted down by one, so getServiceInUse's 1 is sent as 0, 2 as 1,
        // and an unknown 0 as -1.
        APIUtils.getAPIService().getAllActiveInspectionModels(Utils.getTokenString(this),(getServiceInUse()-1))
                .enqueue(new Callback<List<InspectionModel>>() {
                    @Override
                    public void onResponse(Call<List<InspectionModel>> call, Response<List<InspectionModel>> response) {

                        if (response.isSuccessful()) {
                            InspectionController controller = new InspectionController(LoadingActivity.this);
                            // Clearing runs before the body is checked, so a successful but empty
                            // or null list leaves no inspection models stored.
                            controller.deleteAllModels();

                            // The application's current inspection and cached models are reset
                            // only when fresh models arrive.
                            if (response.body() != null && response.body().size()>0) {
                                ((YottaApplication) getApplication()).setCurrentInspection(null);
                                ((YottaApplication) getApplication()).setModels(null);

                               controller.saveInspectionModels(response.body());
                               PrefManager.saveBool(LoadingActivity.this,"IS_FIRST_TIME",false);
                           }

                            // Type 107 ends here, with essentials requested but not awaited. Any
                            // other type, including 1006 coming from getSites, goes on to items
                            // and measurements.
                            if(loadingType==107) {
                                getApplicationEssentials();
                                finishLoading(loadingType);
                            }
                            else
                               getListItems();
                        }
                        else {
                            //Handle errors here
                            if(response.errorBody() != null) {
                                // Any error body ends the activity with 0. When the error body is
                                // absent only a 401 finishes, and other codes leave the activity
                                // open.
                                finishLoading(0);
                            }
                            else {
                                if(response.code() == 401)
                                    finishLoading(0);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<InspectionModel>> call, Throwable t) {
                        finishLoading(0);
                    }
                });
    }

    /**
     * Inspections Functions Ends*/

    /** Work Order Functions Begins*/
    /**
     * WORK ORDER - Fetch Templates List
     */
    private void getWorkOrderTemplates() {
        // The toolbar title shows which step is running, since the screen has no other progress
        // text here.
        toolBarLayout.setTitle(getString(R.string.install_templates));

        // The same shifted service index as getInspectionModels selects which templates the server
        // returns.
        APIUtils.getAPIService().getAllActiveTemplates(Utils.getTokenString(this),(getServiceInUse()-1))
                .enqueue(new Callback<List<WorkOrderTemplate>>() {
                    @Override
                    public void onResponse(Call<List<WorkOrderTemplate>> call, Response<List<WorkOrderTemplate>> response) {

                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                WOController controller = new WOController(LoadingActivity.this);

                                /* Check which Service is being used and follow-up
                                 *  import templates from there.
                                 * */
                                int serviceInUse = PrefManager.getInt(LoadingActivity.this, "SERVICE_IN_USE",YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex());

                                // Only the template set of the active service is deleted; for
                                // other services new templates are saved without a prior delete.
                                // An unset SERVICE_IN_USE counts as templated work order here, but
                                // getServiceInUse treats unset as 0.
                                if(serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
                                    controller.deleteTemplatesForMaintenance();
                                }
                                else if(serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
                                    controller.deleteTemplatesForProjects();
                                }

                                controller.saveWOTemplates(response.body());
                                PrefManager.saveBool(LoadingActivity.this,"IS_FIRST_TIME",false);
                            }
                            // Items are fetched even when the body was null. Essentials are
                            // fetched alongside and the chain does not wait for them, so the
                            // activity may finish before their callback runs.
                            getListItems();
                            getApplicationEssentials();
                        }
                        else {
                            //Handle errors here
                            if(response.errorBody() != null) {
                                // Same error rule as getInspectionModels: an error body finishes
                                // with 0; without one only a 401 finishes.
                                finishLoading(0);
                            }
                            else {
                                if(response.code() == 401)
                                    finishLoading(0);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<WorkOrderTemplate>> call, Throwable t) {
                        finishLoading(0);
                    }
                });
    }

    /**
     * WORK ORDER - Fetch Items List
     */
    private void getListItems() {
        // Unlike the template and inspection calls, no service index is sent, so the same item
        // list is fetched for every service.
        APIUtils.getAPIService().getAllListItems(Utils.getTokenString(this))
                .enqueue(new Callback<List<ItemCategory>>() {
                    @Override
                    public void onResponse(Call<List<ItemCategory>> call, Response<List<ItemCategory>> response) {

                        if (response.isSuccessful()) {

                            // Stored items are replaced only for a non-empty list; an empty list
                            // keeps the old items and still moves on to measurements.
                            if (response.body() != null && response.body().size() > 0) {

                                List<ItemCategory> _preferences = response.body();
                                ItemsController controller = new ItemsController(LoadingActivity.this);
                                controller.deleteAllItems();

                                controller.saveItems(_preferences);
                            }
                            getMeasurements();
                        }
                        else {
                            // A 401 with an expired token leaves the activity open for the re-login
                            // dialog. Otherwise the activity finishes.
                            if (response.code() == 401) {
                                verifyUserAuthorization();
                                if (!hasTokenExpired())
                                    finishLoading(loadingType);
                            } else {
                                // Non-401 failures finish with loadingType, the same code as
                                // success, so the caller cannot tell them apart by result.
                                finishLoading(loadingType);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<ItemCategory>> call, Throwable t) {
                        // A transport failure here also ends with loadingType rather than 0.
                        finishLoading(loadingType);
                    }
                });
    }

    /**
     * WORK ORDER - Fetch Measurements List
     */
    private void getMeasurements() {
        APIUtils.getAPIService().getAllMeasurements(Utils.getTokenString(this))
                .enqueue(new Callback<List<MeasurementTypes>>() {
                    @Override
                    public void onResponse(Call<List<MeasurementTypes>> call, Response<List<MeasurementTypes>> response) {

                        if (response.isSuccessful()) {

                            // Measurements follow the same rule as items: they are replaced only
                            // when the list is non-empty.
                            if (response.body() != null && response.body().size() > 0) {
                                List<MeasurementTypes> _measurements = response.body();

                                ItemsController controller = new ItemsController(LoadingActivity.this);
                                controller.deleteAllMeasurements();
                                controller.saveMeasurementTypes(_measurements);
                                PrefManager.saveBool(LoadingActivity.this,"IS_FIRST_TIME",false);
                            }

                            // Final step of the work order chain for 1003, 1004, 1005 and 1006;
                            // none of these wait for the essentials call.
                            finishLoading(loadingType);
                        }
                        else {
                            if (response.code() == 401) {
                                verifyUserAuthorization();
                                if (!hasTokenExpired())
                                    finishLoading(loadingType);
                            }
                            else {
                                finishLoading(loadingType);
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<List<MeasurementTypes>> call, Throwable t) {
                        finishLoading(loadingType);
                    }
                });
    }

    /**
     * WORK ORDER - Fetch Work Orders categories list from Server
     */
    private void getWOCategories() {

        APIUtils.getAPIService().getCategories(Utils.getTokenString(this))
                .enqueue(new Callback<List<WorkOrderCategories>>() {
                    @Override
                    public void onResponse(Call<List<WorkOrderCategories>> call, Response<List<WorkOrderCategories>> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            CategoryController controller = new CategoryController(LoadingActivity.this);
                            // The delete runs for any non-null body, so an empty list clears all
                            // stored categories.
                            controller.deleteAllCategories();

                            controller.saveCategories(response.body());
                            // APP_UPDATED is written only when currently set, which leaves it
                            // false either way.
                            if (PrefManager.getBool(LoadingActivity.this,"APP_UPDATED",false)) {
                                PrefManager.saveBool(LoadingActivity.this, "APP_UPDATED", false);
                            }
                            // Categories lead into the template step, so 1004 and 1005 also
                            // download templates, items and measurements.
                            getWorkOrderTemplates();
                        }
                        else {
                            // Any unsuccessful response or null body shows a parsing error and
                            // ends with 0; there is no 401 re-login handling here.
                            longToast(R.string.error_data_parsing);
                            finishLoading(0);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<WorkOrderCategories>> call, Throwable t) {
                        longToast(R.string.error_connecting_server);
                        finishLoading(0);
                    }
                });
    }

    /**
     * WORK ORDER - Fetch Departments List from Server
     */
    private void getWODepartments() {

        // This title stays in place until getWorkOrderTemplates sets its own.
        toolBarLayout.setTitle(getString(R.string.downloading_categories));
        APIUtils.getAPIService().getDepartments(Utils.getTokenString(this))
                .enqueue(new Callback<List<WorkOrderDepartments>>() {
                    @Override
                    public void onResponse(Call<List<WorkOrderDepartments>> call, Response<List<WorkOrderDepartments>> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            DepartmentsController controller = new DepartmentsController(LoadingActivity.this);
                            // As with categories, an empty but non-null list clears all stored
                            // departments.
                            controller.deleteAllDepartments();

                            controller.saveDepartments(response.body());
                            // Categories are fetched only after departments are saved, keeping the
                            // order departments, categories, templates.
                            getWOCategories();
                        }
                        else {
                            longToast(R.string.error_data_parsing);
                            finishLoading(0);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<WorkOrderDepartments>> call, Throwable t) {
                        longToast(R.string.error_connecting_server);
                        finishLoading(0);
                    }
                });
    }
    /** Work Order Functions Ends*/


    /** Common Functions Begins*/
    /**
     * We are making a call to Sites Service to return all active sites from the server
     */
    private void getSites(){

        APIUtils.getAPIService().getActiveSites(Utils.getTokenString(this))
                .enqueue(new Callback<List<Site>>() {
                    @Override
                    public void onResponse(Call<List<Site>> call, Response<List<Site>> response) {
                        // The only difference between this and a 401 with an expired token is that
                        // other failures finish with 0.
                        if(response.isSuccessful() && response.body()!=null) {
                            List<Site> responseList = response.body();
                            // An empty list keeps the stored sites and geofences unchanged but
                            // still continues the chain.
                            if(responseList.size()>0) {
                                SiteController controller = new SiteController(LoadingActivity.this);
                                controller.deleteAllSites();
                                controller.saveSites(responseList);

                                // Geofences are refreshed only with fine or coarse location
                                // permission; without it sites are still saved.
                                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    updateExistingGeoFences(responseList);
                                }
                            }

                            // Any other loading type starts no next step here.
                            if(loadingType==1005)
                                getWODepartments();
                            else
                            if(loadingType==1006)
                                getInspectionModels();
                        }
                        else {
                            //Handle errors here
                            if(response.code() == 401 && hasTokenExpired())
                                verifyUserAuthorization();
                            else
                                finishLoading(0);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Site>> call, Throwable t) {
                        finishLoading(0);
                    }
                });
    }

    /**
     * We are making a call to Zones Service to return all active zones from the server
     */
    public void getZones(){


        if(loadingType==1006) {

            // The inspection title comes from the profile's server-supplied literals, while the
            // work order title is a string resource.
            toolBarLayout.setTitle(profile.literals.lbl_yotta_inspection_setup);
        }
        else if(loadingType==1005) {

            toolBarLayout.setTitle(getString(R.string.yotta_workorder_setup));
        }

        APIUtils.getAPIService().getActiveZones(Utils.getTokenString(this))
                .enqueue(new Callback<List<Zone>>() {
                    @Override
                    public void onResponse(Call<List<Zone>> call, Response<List<Zone>> response) {
                        if(response.isSuccessful() && response.body()!=null) {

                            List<Zone> responseList = response.body();
                            if(responseList.size()>0) {
                                    ZoneController controller = new ZoneController(LoadingActivity.this);
                                    // Zones are replaced only when the list is non-empty.
                                    controller.deleteAllZones();
                                    controller.saveZones(responseList);
                            }

                            // Sites follow even when no zones came back.
                            getSites();
                        }
                        else {
                            //Handle errors here
                            if(response.code() == 401 && hasTokenExpired())
                                verifyUserAuthorization();
                            else
                                finishLoading(0);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Zone>> call, Throwable t) {
                        finishLoading(0);
                    }
                });
    }

    /** Common Functions Ends*/



    /** TO PARSE RESULTS FROM THE USER PROFILE SERVICE */
    private void getUserProfile() {

        toolBarLayout.setTitle(getString(R.string.downloading_profile));
        // Builds the bearer header directly from the stored TOKEN preference instead of
        // Utils.getTokenString.
        APIUtils.getAPIService().getUserProfile(String.format("bearer %s",PrefManager.getString(this,"TOKEN","")))
                .enqueue(new Callback<UserProfile>() {
                    @Override
                    public void onResponse(Call<UserProfile> call, Response<UserProfile> response) {
                        if(response.isSuccessful() && response.body() != null) {
                            // The fresh profile goes into the application and into local storage,
                            // replacing any earlier stored profile.
                            UserProfile profile = response.body();
                            ((YottaApplication) getApplication()).setProfile(profile);

                            ProfileController controller = new ProfileController(LoadingActivity.this);
                            controller.deleteAllProfiles();
                            controller.saveProfile(profile);
                            if (PrefManager.getBool(LoadingActivity.this,"APP_UPDATED",false)) {
                                PrefManager.saveBool(LoadingActivity.this, "APP_UPDATED", false);
                            }
                            // Locale.ENGLISH keeps ASCII digits whatever the device locale. For
                            // example, accountId 4521 is stored as "4521".
                            PrefManager.saveString(getApplicationContext(),"ACCOUNT_KEY",
                                    String.format(Locale.ENGLISH,"%d",profile.accountId));

                            // Profile loading is a single step and finishes with 1001 on success.
                            finishLoading(loadingType);
                        }
                        else {
                            // Any unsuccessful response, including a 401, shows a connection error
                            // and ends with 0; no re-login dialog is offered.
                            longToast(R.string.error_connecting_server);
                            finishLoading(0);
                        }
                    }

                    @Override
                    public void onFailure(Call<UserProfile> call, Throwable t) {
                        longToast(R.string.error_connecting_server);
                        finishLoading(0);
                    }
                });
    }

    /**
     * setResult must come before finish() so the caller receives the code.
     */
    private void finishLoading(int loading_result) {
        setResult(loading_result);
        finish();
    }

    /**
     * Does nothing while the token is still valid, so callers that want to close the activity in
     * that case call finishLoading themselves.
     */
    private void verifyUserAuthorization() {
        if(hasTokenExpired()) {
            showReLoginDialog(getString(R.string.authorization_expired));
        }
    }

    private void getApplicationEssentials(){

        // When online, essentials are fetched directly and a failure is silently dropped. When
        // offline, a background job is queued instead. APP_UPDATED is cleared once they arrive.
        if(NetworkConnection.isConnectedToNetwork(LoadingActivity.this)) {

            // Uses the same bearer header construction as getUserProfile, not
            // Utils.getTokenString.
            APIUtils.getAPIService().getApplicationEssentials(String.format("bearer %s", PrefManager.getString(LoadingActivity.this, "TOKEN", "")))
                    .enqueue(new Callback<ApplicationEssentials>() {
                        @Override
                        public void onResponse(Call<ApplicationEssentials> call, Response<ApplicationEssentials> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                ApplicationEssentials essentials = response.body();

                                ProfileController controller = new ProfileController(LoadingActivity.this);
                                // Old essentials are deleted only after a valid body has arrived,
                                // so a bad response keeps the previous ones.
                                controller.deleteEssentials();
                                controller.saveEssentials(essentials);

                                YLog.d("Essentials profile updated", essentials.applicationName + " " + essentials.bucketName);
                                if (PrefManager.getBool(LoadingActivity.this, "APP_UPDATED", false)) {
                                    PrefManager.saveBool(LoadingActivity.this, "APP_UPDATED", false);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ApplicationEssentials> call, Throwable t) {

                        }
                    });
        }
        else {
            // When offline, the sync is handed to WorkManager instead of being retried here.
            createJob();
        }
    }

    /**
     * The back key is ignored while downloads run; the screen closes through finishLoading.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_loading;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    private void createJob() {
        // The job waits until a network connection of any kind is available.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(EssentialsSyncWorker.class)
                .setConstraints(constraints)
                .build();

        // With KEEP, a pending or running "Sync Essentials" job is left as is and this request is
        // dropped, so repeated offline loads queue at most one sync.
        WorkManager.getInstance(this)
                .enqueueUniqueWork("Sync Essentials", ExistingWorkPolicy.KEEP, request);
    }

    /**
     * Let's update the Geofences by deleting earlier entries and reseting with the latest fetch
     * from server's database.
     */
    private void updateExistingGeoFences(List<Site> sites){

        // Without a connected client the old fences are left untouched and nothing is saved.
        if (!mGoogleApiClient.isConnected()) {
            Toast.makeText(this, "Google API Client not connected!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Existing fences are cleared before the profile check, so a profile with needGeofence
        // false ends up with no fences registered.
        clearExistingGeoFence();

        // Reads the profile from local storage rather than the field set in onCreate.
        UserProfile profile = new ProfileController(this).getProfile();

        if(profile.needGeofence)
            createNewGeoFences(sites);
        else
            YLog.d("Creating New Geo Fences Not possible",profile.firstName);
    }

    /**
     * Let's Create the Geofence now for every site.
     */
    private void createNewGeoFences(List<Site> sites){

        mGeofenceList = new ArrayList<>();
        GeoLocation geo;

        for(Site site : sites){

            // Sites missing either coordinate get no fence. Coordinates are strings that
            // Double.parseDouble must accept, for example "51.5".
            if(site.latitude!=null && site.longitude!=null){

                geo = new GeoLocation(site.siteId,
                        site.addressLine1,
                        Double.parseDouble(site.latitude),
                        Double.parseDouble(site.longitude),
                        site.radius,0);

                // The stored GeoLocation and the Geofence share the site id, which becomes the
                // fence request id.
                fenceController.saveGeoFence(geo);
                // Each fence reports both entering and leaving its circle.
                mGeofenceList.add(new Geofence.Builder()
                        .setRequestId(geo.siteId)
                        .setCircularRegion(geo.latitude,geo.longitude,geo.geoRadius)
                        .setExpirationDuration(geo.expires)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build());
                }
        }
        // The permission checked before this call can change in the meantime. A SecurityException
        // drops the whole registration and is logged; the result of addGeofences is not observed.
        try {
            // Nothing is registered for an empty list, but the service alarm below is still set.
            if(mGeofenceList.size()>0) {
                    LocationServices.getGeofencingClient(this)
                            .addGeofences(getGeofencingRequest(mGeofenceList), getGeofencePendingIntent());
            }
        } catch (SecurityException e) {
            YLog.d("Recreating GeoFence", "Could not register geofences: " + e.getMessage());
        }
        // Runs whether or not any fence was added, and also after a caught SecurityException.
        setServiceAlarm();
    }

    /*
     * Track which Service is being Used or installed for this Installation. */
    public int getServiceInUse() {
        // Defaults to 0 when the preference is unset.
        int serviceInUse = PrefManager.getInt(this, "SERVICE_IN_USE", 0);

        // Used For Templated Work Order.
        if(serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
            // Callers subtract one before sending, so templated work order 1 becomes 0 and
            // projects 2 becomes 1.
            return 1;
        }

        // Used for Project Work Order.
        else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
            return 2;
        }

        // Used for Project Inspections Work Order.
        else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
            // Project inspections share the value 2 with projects, so both request the same
            // server-side set.
            return 2;
        }

        // Used for Inspections Service
        else if(serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex()) {
            // Inspections share the value 1 with templated work order.
            return 1;
        }
        // An unknown or unset service yields 0, which callers send as -1.
        return 0;
    }
}

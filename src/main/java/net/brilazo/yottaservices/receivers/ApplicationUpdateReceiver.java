/*
 * Runs upgrade steps when this app's own package is replaced, and registers geofences again.
 * onReceive reads the installed versionCode to set an update flag or clear a signing flag on
 * stored inspections. For a logged-in user whose profile needs geofencing, it builds fences from
 * stored locations and then connects a GoogleApiClient. The list and context are kept in fields
 * because registration happens later, in onConnected, which then disconnects the client.
 */
package net.brilazo.yottaservices.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.controller.GeoFenceController;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.controller.ProfileController;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.model.ApplicationEssentials;
import net.brilazo.yottaservices.model.GeoLocation;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.services.GeofenceTransitionsIntentService;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.YLog;

public class ApplicationUpdateReceiver extends BroadcastReceiver implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Filled before the client connects and read in onConnected; stays null when no geofencing is
     * needed.
     */
    private ArrayList<Geofence> mGeofenceList;
    private Context mContext;
    private GoogleApiClient mCli;

    @Override
    public void onReceive(Context context, Intent intent) {
        String mAction = intent.getAction();

        if (mAction != null && mAction.equals("android.intent.action.PACKAGE_REPLACED")) {
            Uri mD = intent.getData();

            final PackageInfo[] info = {null};
            // Stored here because checkForGeoFenceSetUp and the PendingIntent helpers read the
            // field.
            mContext = context;

            // If the lookup fails, info[0] stays null and both version steps below are skipped.
            try {
                info[0] = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // PACKAGE_REPLACED arrives for any replaced package, so only data equal to "package:"
            // plus this app's name goes on.
            if (mD != null && mD.toString().equals("package:" + context.getPackageName())) {
              // Each step matches one exact versionCode, so updating straight to version 7 does
              // not run the version 6 step.
              if (info[0] !=null && info[0].versionCode == 6) {
                  PrefManager.saveBool(context, "APP_UPDATED", true);
              }

              if (info[0] !=null && info[0].versionCode == 30) {
                  updateDraftsForSubmission(context);
              }

                UserProfile mP = new ProfileController(context).getProfile();

                ApplicationEssentials oE =  new ProfileController(context).getEssentials();

                // The login preference defaults to false, so without a saved login no geofence
                // work is done.
                if (PrefManager.getBool(context, "IS_LOGGED_IN", false) && mP != null && mP.needGeofence) {
                    // Must run before connect so the list is ready when onConnected fires.
                    checkForGeoFenceSetUp();

                    mCli = new GoogleApiClient.Builder(context)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(LocationServices.API)
                            .build();

                    mCli.connect();
                }

                // With no stored essentials the update flag is set whatever the versionCode.
                if (oE == null) {
                    PrefManager.saveBool(context, "APP_UPDATED", true);
                    YLog.d("Essentials", "app updated for essentials");
                }
            }
        }
    }

    /**
     * Copies the list, then saves each inspection back one at a time; an empty store saves
     * nothing.
     */
    private void updateDraftsForSubmission(Context context) {
        InspectionController oController = new InspectionController(context);

        List<Inspection> items = new ArrayList<>(oController.getAllInspections());

        for (Inspection oI : items) {
            oI.keepSignAfterModification = false;
            oController.saveInspection(oI);
        }
    }

    /**
     * Replaces the list with one fence per stored location, keyed by siteId, which
     * GeofenceTransitionsReceiver copies into each time slot.
     */
    private void checkForGeoFenceSetUp() {
        mGeofenceList = new ArrayList<>();
        GeoFenceController oGfController = new GeoFenceController(mContext);

        List<GeoLocation> items = oGfController.getAllGeoLocations();

        for (GeoLocation ml : items) {
            // Each fence fires on entry and exit; the Geofence API takes expires in milliseconds
            // and geoRadius in meters.
            mGeofenceList.add(new Geofence.Builder()
                    .setRequestId(ml.siteId)
                    .setCircularRegion(
                            ml.latitude,
                            ml.longitude,
                            ml.geoRadius
                    )
                    .setExpirationDuration(ml.expires)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                            Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
        }
    }

    protected GeofencingRequest getGeofencingRequest(ArrayList<Geofence> gFence) {
        GeofencingRequest.Builder mBld = new GeofencingRequest.Builder();

        // A fence added while the device is already inside it fires an entry at once.
        mBld.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        mBld.addGeofences(gFence);

        return mBld.build();
    }

    /**
     * From Android O transitions go as a broadcast to GeofenceTransitionsReceiver; older versions
     * start GeofenceTransitionsIntentService.
     */
    protected PendingIntent getGeofencePendingIntent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent mIn = new Intent(mContext, GeofenceTransitionsReceiver.class);
            // From Android S a mutability flag is required, and FLAG_MUTABLE lets Location
            // Services add the event data; request code 0 with FLAG_UPDATE_CURRENT reuses one
            // PendingIntent.
            return PendingIntent.getBroadcast(mContext, 0, mIn, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent mIn = new Intent(mContext, GeofenceTransitionsIntentService.class);
            return PendingIntent.getService(mContext, 0, mIn, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // A SecurityException, such as from missing location permission, is logged and the
        // geofences stay unregistered.
        try {
            // Re-register the geofences collected from the stored locations
            if (mGeofenceList != null && mGeofenceList.size() > 0) {
                YLog.d("Recreating GeoFence", " Size" + mGeofenceList.size());
                GeofencingClient mS = LocationServices.getGeofencingClient(mContext);
                mS.addGeofences(getGeofencingRequest(mGeofenceList), getGeofencePendingIntent());
            }
        } catch (SecurityException sce) {
            YLog.d("Recreating GeoFence", "Could not register geofences: " + sce.getMessage());
        }
        // Disconnects after the single registration attempt, whether or not it succeeded.
        if (mCli != null) {
            mCli.disconnect();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * A failed connection is ignored, so the geofences stay unregistered.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}

package net.brilazo.yottaservices.activities;

import android.content.Intent;
import android.os.Bundle;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.asynctasks.SetupAsyncTask;
import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaservices.projectInspections.activities.ProjectInspectionHomeActivity;
import net.brilazo.yottaservices.pwo.activities.PWOHomeActivity;
import net.brilazo.yottaservices.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaservices.utils.PrefManager;

/**
 * Launcher. SetupAsyncTask runs first and then calls goToNextScreen, which opens the home screen
 * of the service in use when a user is logged in, and the login screen otherwise.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_splash;
    }

    @Override
    protected int getToolbarResource() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new SetupAsyncTask(this).execute();
    }

    public void goToNextScreen() {
        Class<?> nextScreen = LoginActivity.class;
        if (PrefManager.getBool(this, "IS_LOGGED_IN", false)) {
            // The stored SERVICE_IN_USE is the one LoginActivity or the service switch chose. An
            // unknown value goes back to login, which chooses again from the rights.
            int serviceInUse = PrefManager.getInt(this, "SERVICE_IN_USE", 0);
            if (serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex()) {
                nextScreen = InspectionHomeActivity.class;
            } else if (serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
                nextScreen = WoHomeActivity.class;
            } else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
                nextScreen = PWOHomeActivity.class;
            } else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
                nextScreen = ProjectInspectionHomeActivity.class;
            }
        }
        startActivity(new Intent(this, nextScreen));
        finish();
    }
}

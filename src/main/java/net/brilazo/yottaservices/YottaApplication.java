package net.brilazo.yottaservices;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import java.util.List;

import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.inspection.model.InspectionModel;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.projectInspections.model.ProjectInspection;
import net.brilazo.yottaservices.pwo.model.Project;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.utils.YottaConstants;

/**
 * Holds what the screens share while the app runs: the signed-in user's profile and token, and the
 * inspection, work order or project being worked on. Nothing here is stored; a fresh process starts
 * with every field empty.
 */
public class YottaApplication extends Application implements Configuration.Provider {

    private UserProfile profile;
    private Inspection currentInspection;
    private WorkOrder currentWO;
    private ProjectInspection projectInspection;
    private Project projectWo;
    private boolean inspectionForProject;
    private List<InspectionModel> models;
    private String userName;
    private String accessToken;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannels();
    }

    /**
     * The services post to these channels. From Android O a notification, and startForeground,
     * on a channel that was never created fails.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager == null)
                return;
            manager.createNotificationChannel(new NotificationChannel(YottaConstants.INSPECTION_SUBMISSION_CHANNEL,
                    getString(R.string.channel_submit_inspection), NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(YottaConstants.WORKORDER_SUBMISSION_CHANNEL,
                    getString(R.string.channel_submit_workorder), NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(YottaConstants.PUSHMESSAGE_CHANNEL,
                    getString(R.string.channel_messages), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Lets WorkManager start on first use (the sync workers): the build merges no library manifest,
     * so work-runtime's own initializer is not there to do it.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public UserProfile getProfile() {
        return profile;
    }

    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }

    public Inspection getCurrentInspection() {
        return currentInspection;
    }

    public void setCurrentInspection(Inspection currentInspection) {
        this.currentInspection = currentInspection;
    }

    public WorkOrder getCurrentWO() {
        return currentWO;
    }

    public void setCurrentWO(WorkOrder currentWO) {
        this.currentWO = currentWO;
    }

    /**
     * A new, empty work order. It becomes the current one only through setCurrentWO.
     */
    public WorkOrder createWO() {
        return new WorkOrder();
    }

    public ProjectInspection getProjectInspection() {
        return projectInspection;
    }

    public void setProjectInspection(ProjectInspection projectInspection) {
        this.projectInspection = projectInspection;
    }

    public Project getProjectWo() {
        return projectWo;
    }

    public void setProjectWo(Project projectWo) {
        this.projectWo = projectWo;
    }

    public boolean isInspectionForProject() {
        return inspectionForProject;
    }

    public void setInspectionForProject(boolean inspectionForProject) {
        this.inspectionForProject = inspectionForProject;
    }

    public void setModels(List<InspectionModel> models) {
        this.models = models;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}

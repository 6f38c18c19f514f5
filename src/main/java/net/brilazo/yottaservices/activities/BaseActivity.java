package net.brilazo.yottaservices.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.picasso.Picasso;

import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.aws.YottaStorageService;
import net.brilazo.yottaservices.controller.GeoFenceController;
import net.brilazo.yottaservices.controller.LoginController;
import net.brilazo.yottaservices.fragments.ServicesChangeFragment;
import net.brilazo.yottaservices.model.DeviceTokenModel;
import net.brilazo.yottaservices.model.Error;
import net.brilazo.yottaservices.receivers.GeofenceTransitionsReceiver;
import net.brilazo.yottaservices.services.GeofenceTransitionsIntentService;
import net.brilazo.yottaservices.services.UserDataSyncService;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.utils.YottaConstants;
import net.brilazo.yottaservices.workers.DataSyncWorker;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of every screen. It sets the layout from getLayoutResource() and, when
 * getToolbarResource() is not 0, finds that Toolbar and makes it the action bar. It also holds the
 * helpers the screens share: toasts, alerts, the re-login dialog, permissions and geofencing.
 */
public abstract class BaseActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * The home screens start ProfileActivity with this request code; it returns
     * UPDATE_PROFILE_RESULT_CODE when the profile was changed.
     */
    public static final int UPDATE_PROFILE_REQUEST_CODE = 1101;
    public static final int UPDATE_PROFILE_RESULT_CODE = 1102;

    protected Toolbar toolbar;
    protected Context context;
    protected GoogleApiClient mGoogleApiClient;

    protected abstract int getLayoutResource();

    protected abstract int getToolbarResource();

    /**
     * The home lists' "service_selection" menu item opens the service picker.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.service_selection) {
            ServicesChangeFragment.newInstance().show(getSupportFragmentManager(), "services");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(getLayoutResource());
        // A screen without a toolbar (id 0) keeps toolbar null.
        if (getToolbarResource() != 0) {
            toolbar = (Toolbar) findViewById(getToolbarResource());
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
    }

    @Override
    protected void onDestroy() {
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    public YottaApplication getApp() {
        return (YottaApplication) getApplication();
    }

    protected void shortToast(int resId) {
        Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show();
    }

    protected void shortToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void longToast(int resId) {
        Toast.makeText(this, getString(resId), Toast.LENGTH_LONG).show();
    }

    protected void longToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The Up arrow on the action bar that onCreate set; the screen handles android.R.id.home.
     */
    protected void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    protected void setTitles(String title, String subtitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setSubtitle(subtitle);
        }
    }

    /**
     * A font from the app's assets folder, e.g. "Roboto-Regular.ttf".
     */
    protected Typeface getTypeFace(String assetName) {
        return Typeface.createFromAsset(getAssets(), assetName);
    }

    protected void showCommonAlert(int messageId, Object target, Method onYes, Method onNo) {
        showCommonAlert(getString(messageId), target, onYes, onNo);
    }

    /**
     * A Yes/No alert. Yes calls onYes on target, No calls onNo when given; both close the alert.
     * The methods are public, take no arguments, and are looked up by the caller with getMethod.
     */
    protected void showCommonAlert(String message, final Object target, final Method onYes, final Method onNo) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        invokeAlertAction(target, onYes);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        invokeAlertAction(target, onNo);
                    }
                })
                .show();
    }

    private void invokeAlertAction(Object target, Method action) {
        if (action == null)
            return;
        try {
            action.invoke(target);
        } catch (IllegalAccessException e) {
            YLog.e(TAG, e);
        } catch (InvocationTargetException e) {
            // The action itself failed; let it fail as if it had been called directly.
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * Shows the message of an error reply (model.Error JSON), or the generic server error when the
     * reply has none.
     */
    protected void showErrorMessage(Reader errorBody) {
        Error error = null;
        try {
            error = new Gson().fromJson(errorBody, Error.class);
        } catch (JsonParseException e) {
            YLog.e(TAG, "showErrorMessage() " + e.getMessage());
        }
        if (error != null && !TextUtils.isEmpty(error.message))
            longToast(error.message);
        else
            longToast(R.string.error_connecting_server);
    }

    /**
     * Registers this device's push token (pref gcm_token) for the signed-in user. On success the
     * token counts as sent (sentTokenToServer, in the default preferences, where a new token
     * clears it).
     */
    protected void postGCMTokenToServer() {
        String token = PrefManager.getString(this, YottaConstants.GCM_TOKEN, "");
        if (TextUtils.isEmpty(token))
            return;

        DeviceTokenModel deviceToken = new DeviceTokenModel();
        deviceToken.deviceToken = token;
        deviceToken.platformId = YottaConstants.GCM_PLATFORM_TYPE;

        final Context appContext = getApplicationContext();
        APIUtils.getAPIService().insertUserDevice(Utils.getTokenString(this), "application/json", deviceToken)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                                .putBoolean(YottaConstants.SENT_TOKEN_TO_SERVER, response.isSuccessful()).apply();
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        YLog.e(TAG, "postGCMTokenToServer() " + t.getMessage());
                    }
                });
    }

    /**
     * True when the stored login's token has expired, or there is no stored login.
     */
    public boolean hasTokenExpired() {
        return Utils.hasUserTokenExpired(new LoginController(this).getLoginResult());
    }

    /**
     * Tells the user the session is over and sends them to the login screen, closing every open
     * screen of the app.
     */
    public void showReLoginDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_re_login)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.action_re_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PrefManager.saveBool(BaseActivity.this, YottaConstants.IS_LOGGED_IN, false);
                        Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                })
                .show();
    }

    /**
     * Shows fragment in the container. args, when given, become the fragment's arguments; with
     * addToBackStack, Back returns to the previous fragment.
     */
    protected void navigateFragment(int containerId, Fragment fragment, String tag, Bundle args, boolean addToBackStack) {
        if (args != null)
            fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, tag);
        if (addToBackStack)
            transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * Loads a picture kept in S3 (its stored URL) through a pre-signed URL.
     */
    protected void loadPictureIntoImageView(Context context, ImageView imageView, String url) {
        YottaStorageService storageService = new YottaStorageService(context);
        String preSignedUrl = storageService.getPreSignedUrl(url).toString();
        Picasso.get().load(preSignedUrl).fit().placeholder(R.drawable.ic_loading).centerInside().into(imageView);
    }

    protected int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * The media permissions asked for from Android 13 (API 33).
     */
    protected String[] permissions() {
        return new String[]{android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO,
                android.Manifest.permission.READ_MEDIA_AUDIO};
    }

    protected void requestPermissionsAccess(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    protected void requestPermissionAccess(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    /**
     * True when some app can handle the intent, e.g. an e-mail or file viewer.
     */
    protected boolean checkIfIntentExists(Intent intent) {
        return intent.resolveActivity(getPackageManager()) != null;
    }

    /**
     * Connects mGoogleApiClient to the location services; the geofence helpers need it connected.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * Removes the fences registered through getGeofencePendingIntent() and the stored ones.
     */
    protected void clearExistingGeoFence() {
        LocationServices.getGeofencingClient(this).removeGeofences(getGeofencePendingIntent());
        new GeoFenceController(this).deleteAllGeoLocations();
    }

    /**
     * A fence the device is already inside fires an enter event at once.
     */
    protected GeofencingRequest getGeofencingRequest(List<Geofence> geofences) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }

    /**
     * The same PendingIntent as ApplicationUpdateReceiver's: from Android O the broadcast
     * receiver gets the transitions, earlier versions the intent service.
     */
    protected PendingIntent getGeofencePendingIntent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(this, GeofenceTransitionsReceiver.class);
            return PendingIntent.getBroadcast(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
            return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Sends the recorded site visits (time slots) to the server every hour: from Android O through
     * DataSyncWorker when a network is there, earlier through an alarm that starts
     * UserDataSyncService.
     */
    protected void setServiceAlarm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(DataSyncWorker.class, 1, TimeUnit.HOURS)
                    .setConstraints(constraints)
                    .build();
            WorkManager.getInstance(this)
                    .enqueueUniquePeriodicWork("Periodic User Entries Sync", ExistingPeriodicWorkPolicy.KEEP, request);
        } else {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                    new Intent(this, UserDataSyncService.class), PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, pendingIntent);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        YLog.d(TAG, "Google API client connected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        YLog.d(TAG, "Google API client connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        YLog.w(TAG, "Google API client connection failed: " + connectionResult.getErrorCode());
    }
}

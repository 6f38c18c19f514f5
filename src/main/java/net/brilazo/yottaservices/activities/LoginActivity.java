/*
 * Signs a user in: it checks the email and password, requests an access token, and asks before
 * wiping cached data when a different user than the stored one signs in. The steps run as a chain
 * of callbacks: token request, optional cleanup, session save, profile request, then navigation.
 * Each step starts only from the previous one's callback. The profile's first enabled right picks
 * the home screen. Every failure re-enables the inputs and shows a toast so the user can retry.
 */
package net.brilazo.yottaservices.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.api.result.LoginResult;
import net.brilazo.yottaservices.controller.CategoryController;
import net.brilazo.yottaservices.controller.DepartmentsController;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.controller.ItemsController;
import net.brilazo.yottaservices.controller.LoginController;
import net.brilazo.yottaservices.controller.ProfileController;
import net.brilazo.yottaservices.controller.SiteController;
import net.brilazo.yottaservices.controller.ZoneController;
import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaservices.model.Error;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.projectInspections.activities.ProjectInspectionHomeActivity;
import net.brilazo.yottaservices.pwo.activities.PWOHomeActivity;
import net.brilazo.yottaservices.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity implements
        View.OnClickListener {



    private Button login;
    private EditText email;
    private EditText password;
    /**
     * Shared progress dialog, reassigned by each step that shows one; closeProgress, the No button
     * and CleanupTask cancel whichever instance is current.
     */
    private ProgressDialog pd;
    /**
     * Set only when the profile request succeeds; navigateToMainScreen reads it, so it must run
     * after that request.
     */
    private UserProfile profile;
    /**
     * Login stored by an earlier session, read once in onCreate; when null, a successful login
     * skips the different-user prompt.
     */
    private LoginResult oldUserDetails;
    /**
     * Token response from the latest successful login, kept in a field so the dialog and
     * CleanupTask can resume proceedForLoginSuccess later.
     */
    private LoginResult currentLoggedInDetails;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_login_layout;
    }

    @Override
    protected int getToolbarResource() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUi();
        LoginController controller = new LoginController(this);
        // Read before any login attempt so the new response can be compared with the user who
        // signed in last.
        oldUserDetails = controller.getLoginResult();
    }

    private void initUi() {
        login = (Button) findViewById(R.id.login_layout_login_btn);
        login.setOnClickListener(this);
        email = (EditText) findViewById(R.id.login_layout_login_txt);
        password = (EditText) findViewById(R.id.login_layout_password_txt);
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles either a hardware Enter key event or the soft keyboard's Done action;
                // for IME actions the event can be null, hence the null check.
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    login();
                }
                // Returning false leaves the action unconsumed, so the framework's default
                // handling still runs.
                return false;
            }
        });
        Typeface typeFace = getTypeFace("Roboto-Regular.ttf");
        login.setTypeface(typeFace);
        TextView forgotPasswordTxt = (TextView) findViewById(R.id.login_layout_forgot_password);
        forgotPasswordTxt.setOnClickListener(this);
    }

    /**
     * Runs the checks in order and stops at the first failure with a toast; an empty email and a
     * malformed one get the same message, and only input passing all three checks reaches doLogin.
     */
    private void login() {
        // check for email id
        if (email.getText().toString().trim().length() == 0) {
            shortToast(R.string.enter_valid_email);
        } else if (!isValidEmail(email.getText())) {
            shortToast(R.string.enter_valid_email);
        } else if (password.getText().toString().trim().length() == 0) {
            shortToast(R.string.enter_valid_password);
        } else {
            doLogin();
        }
    }

    private boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Inputs are disabled and a progress dialog is shown before the request, so no second login
     * can start while one is pending.
     */
    private void doLogin() {
        hideKeyboard();
        manageControls(false);
        pd = ProgressDialog.show(this, "", getString(R.string.loading));
        // Sends the credentials with the grant type "password" plus the content type and charset
        // strings that the API method takes.
        APIUtils.getAPIService().generateToken(email.getText().toString(),
                password.getText().toString(), "password",
                "application/x-www-form-urlencoded", "utf-8").enqueue(new Callback<LoginResult>() {
            @Override
            public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                closeProgress();
                if (response.isSuccessful() && response.body() != null) {
                    currentLoggedInDetails = response.body();
                    if (oldUserDetails != null) {
                        // Case-insensitive: "Alice" and "alice" count as the same user, so no
                        // cleanup prompt appears.
                        if (currentLoggedInDetails.userName.compareToIgnoreCase(oldUserDetails.userName) == 0) {
                            proceedForLoginSuccess();
                        } else {
                            showReLoginDifferenceDailog();
                        }
                    } else {
                        proceedForLoginSuccess();
                    }
                } else if (response.errorBody() != null) {
                    // The error body is read as JSON into Error and its error_description is
                    // shown. If parsing fails or yields null, a generic server error is shown instead.
                    Gson gson = new Gson();
                    Error error = null;
                    try {
                        error = gson.fromJson(response.errorBody().charStream(), Error.class);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                    if(error != null) {
                        errorLogin(error.error_description);
                    } else {
                        errorLogin(getString(R.string.error_connecting_server));
                    }
                } else {
                    // Unsuccessful response with no error body to read.
                    errorLogin(getString(R.string.error_login));
                }
            }

            @Override
            public void onFailure(Call<LoginResult> call, Throwable t) {
                closeProgress();
                // Transport-level failure such as no network; the same generic message as an
                // unreadable response.
                errorLogin(getString(R.string.error_login));
            }
        });
    }

    /**
     * The null check covers a call made before any dialog has been shown.
     */
    private void closeProgress() {
        if (pd != null) {
            pd.cancel();
        }
    }

    /**
     * Rights are checked in a fixed priority, and the first enabled one wins. For example, a user
     * with both template work order and project rights goes to WoHomeActivity. The chosen
     * service's index is stored under SERVICE_IN_USE.
     */
    private void navigateToMainScreen() {
        if (Utils.inspectionsEnabled(profile.inspectionRights)) {
            PrefManager.saveInt(this, "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_INSPECTION.getIndex());
            startActivity(new Intent(getApplicationContext(), InspectionHomeActivity.class));
        } else if (Utils.templateWORightsEnabled(profile.templateWORights)) {
            PrefManager.saveInt(this, "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex());
            startActivity(new Intent(getApplicationContext(), WoHomeActivity.class));
        } else if (Utils.projectWORightsEnabled(profile.pwoRights)) {
            PrefManager.saveInt(this, "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_PROJECTS.getIndex());
            startActivity(new Intent(getApplicationContext(), PWOHomeActivity.class));
        } else if(Utils.projectInspectionsEnabled(profile.pInsRights)) {
            PrefManager.saveInt(this, "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex());
            startActivity(new Intent(getApplicationContext(), ProjectInspectionHomeActivity.class));
        } else {
            // Tokens were already saved, but with no usable service the session is marked as not
            // logged in.
            PrefManager.saveBool(this, "IS_LOGGED_IN", false);
            // Yes closes this screen; No leaves it open for another login.
            manageControls(true);
            showNoServicesAlert();
            return;
        }
        // Reached only after a home screen has been started.
        closeLogin();
    }

    /**
     * getMethod finds only public methods, so closeLogin must stay public, with no arguments and
     * the same name. Otherwise NoSuchMethodException is caught here and no alert appears.
     */
    public void showNoServicesAlert() {
        try {
            showCommonAlert(R.string.no_services_available, this, LoginActivity.class.getMethod("closeLogin"), null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public void closeLogin() {
        finish();
    }

    @Override
    public void onClick(View v) {
        // The login button and the forgot-password text register this listener in initUi.
        if (v.getId() == R.id.login_layout_login_btn) {
            login();
        } else if (v.getId() == R.id.login_layout_forgot_password) {
            forgotPassword();
        } else if (v.getId() == R.id.login_layout_new_to_yotta) {
            startIntroductionActivity();
        }
    }

    private void startIntroductionActivity() {
        Intent introductionActivity = new Intent(this, IntroductionActivity.class);
        startActivity(introductionActivity);
    }

    private void forgotPassword() {
        Intent forgotPasswordActivity = new Intent(this,
                ForgotPasswordActivity.class);
        startActivity(forgotPasswordActivity);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view's token in this window works; the password field is used because it has focus
        // when Done is pressed.
        imm.hideSoftInputFromWindow(password.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Must run before getUserProfile, which builds its bearer header from the TOKEN saved here.
     */
    private void saveCurrentSessionInfo(LoginResult loginResult) {
        PrefManager.saveBool(this, "IS_LOGGED_IN", true);
        PrefManager.saveString(this, "USER_NAME", loginResult.userName);
        PrefManager.saveString(this, "TOKEN", loginResult.access_token);
        LoginController controller = new LoginController(this.context);
        controller.saveLogin(loginResult);
    }

    /**
     * Common exit for every failure path, and the only place that re-enables the inputs after an
     * error.
     */
    private void errorLogin(String message) {
        longToast(message);
        manageControls(true);
    }

    private void manageControls(boolean flag) {
        login.setEnabled(flag);
        email.setEnabled(flag);
        password.setEnabled(flag);
    }

    private void getUserProfile() {
        pd = ProgressDialog.show(this, "", getString(R.string.loading));
        // A stored token abc becomes the header value "bearer abc".
        String token = String.format("bearer %s", PrefManager.getString(this, "TOKEN", ""));
        APIUtils.getAPIService()
                .getUserProfile(token)
                .enqueue(new Callback<UserProfile>() {
                    @Override
                    public void onResponse(Call<UserProfile> call, Response<UserProfile> response) {
                        LoginActivity.this.closeProgress();
                        // On an unsuccessful response the logged-in flag is cleared and the inputs are re-enabled.
                        if (response.isSuccessful() && response.body() != null) {
                            profile = response.body();
                            YottaApplication application = (YottaApplication) getApplication();
                            application.setProfile(profile);
                            ProfileController profileController = new ProfileController(LoginActivity.this);
                            profileController.deleteAllProfiles();
                            profileController.saveProfile(profile);
                            // Locale.ENGLISH keeps ASCII digits whatever the device locale, so
                            // account 42 is stored as "42".
                            PrefManager.saveString(getApplicationContext(), "ACCOUNT_KEY", String.format(Locale.ENGLISH, "%d", profile.accountId));
                            navigateToMainScreen();
                        } else {
                            PrefManager.saveBool(LoginActivity.this, "IS_LOGGED_IN", false);
                            errorLogin(getString(R.string.error_login));
                        }
                    }

                    @Override
                    public void onFailure(Call<UserProfile> call, Throwable t) {
                        LoginActivity.this.closeProgress();
                        // Same handling as an unsuccessful response: the session is not kept, and
                        // the user can retry.
                        PrefManager.saveBool(LoginActivity.this, "IS_LOGGED_IN", false);
                        errorLogin(getString(R.string.error_login));
                    }
                });
    }

    /**
     * Not cancelable, so the user must choose. Yes runs CleanupTask, which resumes at
     * proceedForLoginSuccess. No aborts before any session data for the new user is saved.
     */
    private void showReLoginDifferenceDailog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sign_diff_user);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new CleanupTask().execute();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog was already cancelled in onResponse; cancelling again here has no
                // further visible effect.
                LoginActivity.this.pd.cancel();
                errorLogin(getString(R.string.login_halted));
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Reached directly after a same-user or first login, or from CleanupTask after a user switch.
     * The order matters: the session is saved before getUserProfile reads the token from
     * preferences.
     */
    private void proceedForLoginSuccess() {
        YottaApplication application = (YottaApplication) getApplication();
        application.setUserName(currentLoggedInDetails.userName);
        application.setAccessToken(currentLoggedInDetails.access_token);
        saveCurrentSessionInfo(currentLoggedInDetails);
        postGCMTokenToServer();
        getUserProfile();
    }

    // Clears the previous user's local data before continuing the login as a different user
    private class CleanupTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the main thread before doInBackground, so the dialog is visible for the whole
         * cleanup.
         */
        @Override
        protected void onPreExecute() {
            LoginActivity.this.pd = ProgressDialog.show(LoginActivity.this, "", getString(R.string.loading));
            LoginActivity.this.pd.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread, so the database deletions do not block the UI.
            ZoneController zoneController = new ZoneController(LoginActivity.this);
            zoneController.deleteAllZones();
            SiteController siteController = new SiteController(LoginActivity.this);
            siteController.deleteAllSites();
            InspectionController inspectionController = new InspectionController(LoginActivity.this);
            inspectionController.deleteAllModels();
            inspectionController.deleteAllInspections();
            WOController workOrderController = new WOController(LoginActivity.this);
            workOrderController.deleteAllWorkOrders();
            WOController woController = new WOController(LoginActivity.this);
            woController.deleteAllWOTemplates();
            woController.deleteAllWorkOrders();
            DepartmentsController departmentsController = new DepartmentsController(LoginActivity.this);
            departmentsController.deleteAllDepartments();
            CategoryController categoryController = new CategoryController(LoginActivity.this);
            categoryController.deleteAllCategories();
            ItemsController itemsController = new ItemsController(LoginActivity.this);
            itemsController.deleteAllItems();
            // Removes any notifications still showing for the previous user.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after the deletions finish, then continues the login that
            // was paused for the prompt.
            LoginActivity.this.pd.cancel();
            proceedForLoginSuccess();
            super.onPostExecute(aVoid);
        }
    }
}

/*
 * Lets a signed-in user change their password: three fields are checked on the device, then sent
 * with the stored token to the change-password API. onClick sends the update button to
 * changePassword, which checks for blanks, then a matching confirmation, then a 6 to 100 character
 * new password, in that order, and shows a toast for the first check that fails. A passing form
 * shows a progress dialog held in pd, and both Retrofit callbacks cancel it before acting. Success
 * returns RESULT_OK to the caller and closes the screen; a failed reply or a network error is
 * reported as a long toast.
 */
package net.brilazo.yottaservices.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.model.ChangePasswordModel;
import net.brilazo.yottaservices.model.Error;
import net.brilazo.yottaservices.utils.PrefManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Input fields looked up in onCreate; they hold the current password, the new one and its
     * repeat.
     */
    private EditText currentPassword, newPassword, confirmNewPassword;

    /**
     * Dialog created by showProgress and cancelled by hideProgress; it is null until the first
     * request is sent.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle(R.string.change_password);
        currentPassword = (EditText) findViewById(R.id.current_password);
        newPassword = (EditText) findViewById(R.id.new_password);
        confirmNewPassword = (EditText) findViewById(R.id.confirm_new_password);
        // Only the update button is wired here, and onClick acts on no other view.
        findViewById(R.id.update_password).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.update_password) {
            changePassword();
        }
    }

    private void changePassword() {
        String currentPwd = currentPassword.getText().toString();
        String newPwd = newPassword.getText().toString();
        String confirmNewPwd = confirmNewPassword.getText().toString();
        if (!TextUtils.isEmpty(currentPwd)
                && !TextUtils.isEmpty(newPwd)
                && !TextUtils.isEmpty(confirmNewPwd)) {
            if (newPwd.equals(confirmNewPwd)) {
                if (checkLengthofNewPass(newPwd)) {
                    // The saved token is later formatted as "bearer <token>" for the first
                    // argument of changePassword.
                    String token = PrefManager.getString(this, "TOKEN", "");
                    ChangePasswordModel changePasswordModel = new ChangePasswordModel();
                    changePasswordModel.currentPassword = currentPwd;
                    changePasswordModel.newPassword = newPwd;
                    // The confirmation is sent as well, so the server receives all three values
                    // even though they were compared here.
                    changePasswordModel.confirmNewPassword = confirmNewPwd;
                    // The dialog is shown before enqueue so that whichever callback runs has a
                    // dialog to cancel.
                    showProgress();
                    APIUtils.getAPIService().changePassword(String.format("bearer %s", token),
                            "application/json", changePasswordModel).enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            hideProgress();
                            if (response.isSuccessful()) {
                                // RESULT_OK tells the starting screen the change went through
                                // before this one closes.
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // An error reply without a body only closes the dialog and shows
                                // no message.
                                if (response.errorBody() != null) {
                                    // A non-2xx reply body is read as Error JSON and its message
                                    // shown. If parsing fails or yields null, the generic server
                                    // error is shown instead.
                                    Error error;
                                    try {
                                        error = new Gson().fromJson(response.errorBody().charStream(), Error.class);
                                    } catch (JsonParseException e) {
                                        error = null;
                                    }
                                    if (error != null) {
                                        longToast(error.message);
                                    } else {
                                        longToast(R.string.error_connecting_server);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            // error connecting to server
                            hideProgress();
                            longToast(R.string.error_connecting_server);
                        }
                    });
                } else {
                    // Locale.ENGLISH keeps the bounds printed as 6 and 100 whatever the device
                    // locale; these numbers match checkLengthofNewPass.
                    shortToast(String.format(Locale.ENGLISH, "%s %d %s %d %s",
                            "New Password should be between", 6, "and", 100, "characters"));
                }
            } else {
                shortToast(getString(R.string.new_confirm_nomatch));
            }
        } else {
            shortToast(getString(R.string.password_blank_error));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow closes the screen without setting a result, and super is still called
            // afterwards.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean checkLengthofNewPass(String newPassword) {
        // Both bounds are inclusive: 5 characters fails, 6 and 100 pass, 101 fails.
        return newPassword.length() >= 6 && newPassword.length() <= 100;
    }

    private void showProgress() {
        pd = ProgressDialog.show(this, "", getString(R.string.loading));
    }

    private void hideProgress() {
        // Needs showProgress to have run first, since pd is null until then.
        pd.cancel();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_change_password;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }
}

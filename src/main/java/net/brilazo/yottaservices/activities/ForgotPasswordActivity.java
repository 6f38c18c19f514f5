/*
 * Lets a user request a password reset by e-mail: the entered address is checked on the device
 * and, if it passes, posted to the forgot-password API. onClick sends the send button to
 * forgotPassword, which shows a progress dialog held in pd before enqueueing the Retrofit call.
 * Both callbacks cancel that dialog first. Success shows a confirmation toast and closes the
 * screen, while an error reply or a network failure shows a long toast and leaves the form open.
 */
package net.brilazo.yottaservices.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.model.Error;
import net.brilazo.yottaservices.model.ForgotPasswordModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText emailId;

    /**
     * Set by showProgress before each request and cancelled by hideProgress in either callback.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        emailId = (EditText) findViewById(R.id.forgot_password_login_txt);
        findViewById(R.id.forgot_password_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.forgot_password_send) {
            forgotPassword();
        }
    }

    /**
     * Sends the entered e-mail address to the forgot-password web API.
     */
    private void forgotPassword() {
        String mail = emailId.getText().toString();
        // isEmpty rejects a blank field before the pattern is tried; an address such as "user@"
        // fails the EMAIL_ADDRESS match, so only a short toast appears and no request is sent.
        if (!TextUtils.isEmpty(mail)
                && Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            showProgress();
            ForgotPasswordModel forgotPasswordModel = new ForgotPasswordModel();
            forgotPasswordModel.email = mail;
            // Unlike the password change, no token is sent, only the content type and the model
            // carrying the address.
            APIUtils.getAPIService().forgotPassword("application/json",
                    forgotPasswordModel).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    hideProgress();
                    if (response.isSuccessful()) {
                        longToast(R.string.successful_changed_pasword);
                        // The screen closes without calling setResult, so the caller gets no
                        // RESULT_OK from here.
                        finish();
                    } else {
                        // An error reply without a body only closes the dialog and shows nothing.
                        if (response.errorBody() != null) {
                            // The error body is parsed as Error JSON. A null or unparsable result
                            // falls back to the generic server message.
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
                    hideProgress();
                    longToast(R.string.error_connecting_server);
                }
            });
        } else {
            shortToast(R.string.enter_valid_email);
        }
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
        return R.layout.activity_forgot_password;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }
}

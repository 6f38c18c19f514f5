package net.brilazo.yottaservices.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.api.result.UpdateProfileResult;
import net.brilazo.yottaservices.aws.YottaStorageService;
import net.brilazo.yottaservices.controller.ProfileController;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.utils.MediaUtils;
import net.brilazo.yottaservices.utils.NetworkConnection;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.utils.YottaConstants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The signed-in user's profile, opened from the header of each home screen. Shows the name, phone,
 * e-mail, picture and signature; a new picture or signature is uploaded to S3 before the profile
 * is sent to the server. A saved profile replaces the app's and the stored one and returns
 * UPDATE_PROFILE_RESULT_CODE, so the home screen refreshes its header. Also opens the change of
 * password.
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ProfileActivity.class.getSimpleName();
    private static final int PICK_PICTURE_REQUEST_CODE = 12010;

    private UserProfile profile;
    private EditText firstName, middleName, lastName, phoneNumber;
    private ImageView picture, signature;
    private ProgressDialog pd;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_profile;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle(R.string.title_activity_profile);

        // Edited on a copy, so a save that fails leaves the app's profile as it was.
        UserProfile current = getApp().getProfile();
        if (current == null) {
            current = new ProfileController(this).getProfile();
        }
        profile = (UserProfile) Utils.deepCopy(current, UserProfile.class);

        firstName = (EditText) findViewById(R.id.profile_first_name);
        middleName = (EditText) findViewById(R.id.profile_middle_name);
        lastName = (EditText) findViewById(R.id.profile_last_name);
        phoneNumber = (EditText) findViewById(R.id.profile_phone);
        picture = (ImageView) findViewById(R.id.profile_picture);
        signature = (ImageView) findViewById(R.id.profile_signature);
        picture.setOnClickListener(this);
        signature.setOnClickListener(this);
        findViewById(R.id.profile_change_password).setOnClickListener(this);
        findViewById(R.id.profile_save).setOnClickListener(this);

        firstName.setText(profile.firstName);
        middleName.setText(profile.middleName);
        lastName.setText(profile.lastName);
        phoneNumber.setText(profile.phoneNumber);
        ((TextView) findViewById(R.id.profile_email)).setText(profile.email);
        showImage(picture, profile.localProfilePic, profile.profilePicture);
        showImage(signature, profile.localSignature, profile.profileSignature);
    }

    /**
     * A file on the device wins over the uploaded copy.
     */
    private void showImage(ImageView view, String localPath, String remotePath) {
        if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
            Picasso.get().load(new File(localPath)).fit().memoryPolicy(MemoryPolicy.NO_CACHE).centerInside().into(view);
        } else if (!TextUtils.isEmpty(remotePath)) {
            loadPictureIntoImageView(this, view, remotePath);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.profile_picture) {
            Intent pickImage = new Intent(Intent.ACTION_PICK);
            pickImage.setType("image/*");
            startActivityForResult(Intent.createChooser(pickImage, getString(R.string.select_picture)), PICK_PICTURE_REQUEST_CODE);
        } else if (view.getId() == R.id.profile_signature) {
            Intent signIntent = new Intent(this, SignatureActivity.class);
            signIntent.putExtra("signature_type", YottaConstants.PROFILE_SIGNATURE);
            startActivityForResult(signIntent, YottaConstants.PROFILE_SIGNATURE);
        } else if (view.getId() == R.id.profile_change_password) {
            startActivityForResult(new Intent(this, ChangePasswordActivity.class), YottaConstants.CHANGE_REQUESTCODE);
        } else if (view.getId() == R.id.profile_save) {
            saveProfile();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == YottaConstants.PROFILE_SIGNATURE && resultCode == SignatureActivity.SIGNATURE_RESULT_CODE
                && data != null && data.getStringExtra("sign_path") != null) {
            profile.localSignature = data.getStringExtra("sign_path");
            showImage(signature, profile.localSignature, null);
        } else if (requestCode == PICK_PICTURE_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String path = copyPickedPicture(data.getData());
            if (path != null) {
                profile.localProfilePic = path;
                showImage(picture, profile.localProfilePic, null);
            }
        } else if (requestCode == YottaConstants.CHANGE_REQUESTCODE && resultCode == RESULT_OK) {
            shortToast(R.string.password_changed);
        }
    }

    private String copyPickedPicture(Uri uri) {
        File target = MediaUtils.createFile(this, 1);
        if (target == null) {
            return null;
        }
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            YLog.e(TAG, "copyPickedPicture() " + e.getMessage());
            Utils.deleteFile(target.getAbsolutePath());
            return null;
        }
        return target.getAbsolutePath();
    }

    private void saveProfile() {
        String first = firstName.getText().toString().trim();
        if (TextUtils.isEmpty(first) || first.length() > YottaConstants.PROFILE_NAME_MAX
                || middleName.getText().toString().trim().length() > YottaConstants.PROFILE_NAME_MAX
                || lastName.getText().toString().trim().length() > YottaConstants.PROFILE_NAME_MAX) {
            shortToast(R.string.profile_name_error);
            return;
        }
        if (!NetworkConnection.isConnectedToNetwork(this)) {
            shortToast(R.string.no_connection);
            return;
        }
        profile.firstName = first;
        profile.middleName = middleName.getText().toString().trim();
        profile.lastName = lastName.getText().toString().trim();
        profile.phoneNumber = phoneNumber.getText().toString().trim();
        new UploadImagesTask().execute();
    }

    /**
     * Uploads a new picture and signature, then sends the profile. A failed upload stops the save.
     */
    private class UploadImagesTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(ProfileActivity.this, "", getString(R.string.loading), true, false);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                YottaStorageService storageService = new YottaStorageService(ProfileActivity.this);
                if (!TextUtils.isEmpty(profile.localProfilePic)) {
                    Bitmap bitmap = Utils.decodeScaledDownBitmap(profile.localProfilePic, 800, 800);
                    if (bitmap != null) {
                        profile.profilePicture = storageService.uploadProfileFile(bitmap, imageName(profile.localProfilePic));
                        profile.localProfilePic = null;
                    }
                }
                if (!TextUtils.isEmpty(profile.localSignature)) {
                    Bitmap bitmap = Utils.decodeScaledDownBitmap(profile.localSignature, 800, 800);
                    if (bitmap != null) {
                        profile.profileSignature = storageService.uploadProfileSign(bitmap, imageName(profile.localSignature));
                        profile.localSignature = null;
                    }
                }
                return true;
            } catch (RuntimeException e) {
                YLog.e(TAG, "UploadImagesTask " + e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean uploaded) {
            if (uploaded) {
                updateProfile();
            } else {
                closeProgress();
                longToast(R.string.profile_upload_failed);
            }
        }
    }

    /**
     * The file name without its extension, e.g. "IMG_20200101_101010_123".
     */
    private String imageName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private void updateProfile() {
        APIUtils.getAPIService().updateProfile(Utils.getTokenString(this), "application/json", profile)
                .enqueue(new Callback<UpdateProfileResult>() {
                    @Override
                    public void onResponse(Call<UpdateProfileResult> call, Response<UpdateProfileResult> response) {
                        closeProgress();
                        if (response.isSuccessful()) {
                            getApp().setProfile(profile);
                            ProfileController profileController = new ProfileController(ProfileActivity.this);
                            profileController.deleteAllProfiles();
                            profileController.saveProfile(profile);
                            shortToast(R.string.profile_updated);
                            setResult(UPDATE_PROFILE_RESULT_CODE);
                            finish();
                        } else if (response.code() == 401 && hasTokenExpired()) {
                            showReLoginDialog(getString(R.string.authorization_expired));
                        } else if (response.errorBody() != null) {
                            showErrorMessage(response.errorBody().charStream());
                        } else {
                            longToast(R.string.error_connecting_server);
                        }
                    }

                    @Override
                    public void onFailure(Call<UpdateProfileResult> call, Throwable t) {
                        closeProgress();
                        longToast(R.string.error_connecting_server);
                    }
                });
    }

    private void closeProgress() {
        if (pd != null) {
            pd.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

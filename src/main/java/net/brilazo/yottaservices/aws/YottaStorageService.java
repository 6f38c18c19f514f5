/*
 * Uploads photos, signatures, profile images, audio, video and other files to an S3 bucket and
 * returns URLs for them. It can also read objects back or issue short-lived presigned links.
 * Object keys are built from the stored account key, a service folder chosen in the constructor
 * from preferences, and the caller's name, using the formats in YottaStorageConstants. Returned
 * URLs reuse the same pieces behind BASE_URL and the bucket. Every upload or read reaches
 * initializeS3 first, which creates the shared static client on first use.
 */
package net.brilazo.yottaservices.aws;

import android.content.Context;
import android.graphics.Bitmap;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Date;

import net.brilazo.yottaservices.controller.ProfileController;
import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.model.ApplicationEssentials;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.utils.PrefManager;

import static net.brilazo.yottaservices.aws.YottaStorageConstants.*;

public class YottaStorageService {
    /**
     * Shared by all instances and built only once per process. The credentials in effect at the
     * first initializeS3 call therefore stay in use for later instances.
     */
    private static AmazonS3Client s3Client;

    // The system property yotta.s3.endpoint points S3 at another server (path-style access).
    private static final String S3_ENDPOINT = System.getProperty("yotta.s3.endpoint", "").replaceAll("/+$", "");
    /**
     * Prefix of every returned URL. The endpoint, already stripped of trailing slashes, gets
     * exactly one slash added, so the bucket name follows directly, matching the path-style layout
     * set in initializeS3.
     */
    private static final String BASE_URL = S3_ENDPOINT.isEmpty() ? "https://s3.amazonaws.com/" : S3_ENDPOINT + "/";
    protected File tempFile;
    private Context mContext;
    private ApplicationEssentials essentials;
    private String serviceType;
    private UserProfile profile;

    /**
     * Loads essentials once and picks the service folder. The stored SERVICE_IN_USE index defaults
     * to the inspection index. It maps to SERVICE_INSPECTION when it equals that index and to
     * SERVICE_WORK_ORDER for any other value.
     */
    public YottaStorageService(Context context) {
        this.mContext = context;
        essentials = new ProfileController(mContext).getEssentials();
        int i = PrefManager.getInt(context, "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_INSPECTION.getIndex());
        if (i == YottaServicesAvailable.YOTTA_INSPECTION.getIndex()) {
            serviceType = SERVICE_INSPECTION;
        } else {
            serviceType = SERVICE_WORK_ORDER;
        }
    }

    /**
     * Credentials stay null when no essentials were loaded. The client is created only while the
     * static field is null. With a custom endpoint it switches to path-style access, which matches
     * the endpoint/bucket/key form of the URLs this class returns.
     */
    private void initializeS3() {
        BasicAWSCredentials credentials = null;
        if (essentials != null) {
            credentials = new BasicAWSCredentials(essentials.awsAccessKey, essentials.awsSecretKey);
        }
        if (s3Client == null) {
            s3Client = new AmazonS3Client(credentials, Region.getRegion(Regions.US_EAST_1));
            if (!S3_ENDPOINT.isEmpty()) {
                s3Client.setEndpoint(S3_ENDPOINT);
                s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            }
        }
    }

    /**
     * First segment of every object key. Falls back to TEST_ACCOUNT when the preference is unset.
     */
    private String getAccountKey() {
        return PrefManager.getString(mContext, "ACCOUNT_KEY", "TEST_ACCOUNT");
    }

    /**
     * Stores the bitmap under <account>/<service>/photos/<imageName>.png and returns the matching
     * photos URL. Any exception is printed and gives a null return. Example: account A, service
     * Inspection and name p1 give the key A/Inspection/photos/p1.png.
     */
    public String uploadImageFile(Bitmap bitmap, String imageName) {
        String fileName = getAccountKey() + "/" + serviceType + "/photos/" + imageName;
        String fileNameWithExtension = String.format("%s.png", fileName);
        try {
            uploadFile(bitmap, fileNameWithExtension, "image/jpeg", true);
            return getPhotosUrl(imageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String uploadAudioFile(String audioFilePath, String fileName) {
        return uploadAudioVideo(audioFilePath, fileName, MediaType.VOICE);
    }

    public String uploadVideoFile(String videoFile, String fileName) {
        return uploadAudioVideo(videoFile, fileName, MediaType.VIDEO);
    }

    /**
     * Shared by the audio and video uploads: the media type picks the MIME string and the key
     * format. The whole file is read into memory first, so a file beyond the int range fails in
     * readFile. Returns the audio or video URL on success, or null after any exception.
     */
    private String uploadAudioVideo(String videoFile, String fileName, MediaType mediaType) {
        String fileNameFormat = "";
        String mimeType = "";
        if (mediaType == MediaType.VIDEO) {
            mimeType = "video/mp4";
            fileNameFormat = USER_VIDEO_NAME;
        } else if (mediaType == MediaType.VOICE) {
            mimeType = "audio/mp4";
            fileNameFormat = USER_AUDIO_NAME;
        }
        initializeS3();
        // Example: account A, service workorders and file v1 with the video format give
        // A/workorders/video/v1.mp4.
        String objectKey = String.format(fileNameFormat, getAccountKey(), serviceType, fileName);
        File file = new File(videoFile);

        try {
            byte[] bytes = readFile(file);
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(bytes.length);
            metadata.setContentType(mimeType);
            PutObjectRequest request = new PutObjectRequest(getAWSBucket(), objectKey, file);
            s3Client.putObject(request);
            if (mediaType == MediaType.VOICE) {
                return getAudioUrl(fileName);
            } else if (mediaType == MediaType.VIDEO) {
                return getVideoUrl(fileName);
            }
            return "";
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Falls back to a fixed bucket name when no essentials were loaded.
     */
    private String getAWSBucket() {
        return essentials != null ? essentials.bucketName : "yottaservices";
    }

    /**
     * Builds the public photo URL from BASE_URL, the bucket, then
     * account/service/photos/<name>.png. This is the same key uploadImageFile wrote, and the
     * audio, video, signature and file getters below follow the same pattern.
     */
    private String getPhotosUrl(String fileName) {
        String signUrl = String.format(USER_PHOTOS_END_URL, BASE_URL, getAWSBucket(), getAccountKey(), serviceType, fileName);
        return signUrl;
    }

    private String getAudioUrl(String audioUrlKey) {
        String audioUrl = String.format(USER_AUDIO_END_URL, BASE_URL, getAWSBucket(), getAccountKey(), serviceType, audioUrlKey);
        return audioUrl;
    }

    private String getVideoUrl(String videoUrlKey) {
        String videoUrl = String.format(USER_VIDEO_END_URL, BASE_URL, getAWSBucket(), getAccountKey(), serviceType, videoUrlKey);
        return videoUrl;
    }

    /**
     * Unlike the other URL getters, this takes a complete object key and appends it after the
     * bucket.
     */
    private String getProfileUrl(String profileUrlKey) {
        String profileUrl = String.format(USER_PROFILE_END_URL, BASE_URL, getAWSBucket(), profileUrlKey);
        return profileUrl;
    }

    private String getSignatureUrl(String signatureKey) {
        String signUrl = String.format(INSPECTION_SIGNATURE_END_URL, BASE_URL, getAWSBucket(), getAccountKey(), serviceType, signatureKey);
        return signUrl;
    }

    private String getFileUrl(String fileNameKey, String extension) {
        return String.format(USER_FILE_END_URL, BASE_URL, getAWSBucket(), getAccountKey(), serviceType, fileNameKey, extension);
    }

    /**
     * Reads the whole file into one array. The long length is cast to int and compared back, so a
     * 3 GB file, whose length wraps to a negative int, raises an IOException instead of allocating
     * a wrong-sized buffer. The file is closed in finally even when reading fails.
     */
    public static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }

    /**
     * Uploads a file from disk under <account>/<service>/files/<fileNameKey>.<extension> and
     * returns the matching file URL, or null after any exception. Pass the extension without a
     * dot, since the format adds one.
     */
    public String uploadFile(String filePath, String fileNameKey, String extension) {
        initializeS3();
        String fileName = String.format(USER_FILE_NAME, getAccountKey(), serviceType, fileNameKey, extension);
        File file = new File(filePath);
        try {
            byte[] bytes = readFile(file);
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(bytes.length);
            metadata.setContentType("text/plain");
            PutObjectRequest request = new PutObjectRequest(getAWSBucket(), fileName, file);
            s3Client.putObject(request);
            return getFileUrl(fileNameKey, extension);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private enum MediaType {
        IMAGE, VIDEO, VOICE
    }

    /**
     * Compresses the bitmap to JPEG in memory, then uploads the bytes as a stream with an explicit
     * content length and type. isOriginalSize true uses quality 50 and false uses 100. Nothing
     * here catches exceptions from the client.
     */
    private void uploadFile(Bitmap bitmap, String fileName, String mimeType, boolean isOriginalSize) {
        initializeS3();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (isOriginalSize) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        }

        byte[] imageByteArray = stream.toByteArray();
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(imageByteArray.length);
        metadata.setContentType(mimeType);

        ByteArrayInputStream inputStream = new ByteArrayInputStream(imageByteArray);
        PutObjectRequest request = new PutObjectRequest(getAWSBucket(), fileName, inputStream, metadata);
        s3Client.putObject(request);
    }

    /**
     * Writes to <account>/profile/<imageName>.png and passes that whole key to getProfileUrl.
     * Exceptions are not caught, so upload errors reach the caller.
     */
    public String uploadProfileFile(Bitmap bitmap, String imageName) {
        String signatureName = String.format(USER_SIGNATURE_PHOTO_NAME, getAccountKey(), imageName);
        uploadFile(bitmap, signatureName, "image/jpeg", false);
        return getProfileUrl(signatureName);
    }

    /**
     * Writes to the key <account>/<service>/signature/<imageName>.png. The URL getter takes only
     * the image name and rebuilds the same path.
     */
    public String uploadSignature(Bitmap bitmap, String imageName) {
        String signatureName = String.format(INSPECTION_SIGNATURE_NAME, getAccountKey(), serviceType, imageName);
        uploadFile(bitmap, signatureName, "image/jpeg", false);
        return getSignatureUrl(imageName);
    }

    /**
     * Uses the same key format as uploadProfileFile, so both methods write the same object for the
     * same name.
     */
    public String uploadProfileSign(Bitmap bitmap, String imageName) {
        String signProfileName = String.format(USER_PROFILE_PHOTO_NAME, getAccountKey(), imageName);
        uploadFile(bitmap, signProfileName, "image/jpeg", false);
        return getProfileUrl(signProfileName);
    }

    /**
     * Recovers the object key from a URL built by this class and returns that object's content
     * stream, which the caller is left to close.
     */
    public InputStream getFileObject(String urlString) {
        InputStream profileStream = null;
        initializeS3();
        String substring = getUrlTrail(urlString, getAWSBucket());
        S3Object object = s3Client.getObject(getAWSBucket(), substring);
        profileStream = object.getObjectContent();
        return profileStream;
    }

    /**
     * Returns everything after the first occurrence of the bucket name and the slash after it.
     * Example: BASE_URL + mybucket/A/Inspection/photos/p1.png with bucket mybucket yields
     * A/Inspection/photos/p1.png.
     */
    private String getUrlTrail(String urlString, String bucketName) {
        int indexOfBucket = urlString.indexOf(bucketName);
        return urlString.substring(indexOfBucket + bucketName.length() + 1);
    }

    private String getUrlExtension(String urlString) {
        return urlString.substring(urlString.lastIndexOf("."));
    }

    /**
     * Signs a GET for the key taken from the given URL. The link expires 1000*60*3 = 180000 ms,
     * three minutes, after the call.
     */
    public URL getPreSignedUrl(String path) {
        initializeS3();
        String substring = getUrlTrail(path, getAWSBucket());
        GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(getAWSBucket(), substring);
        generatePresignedUrlRequest.setExpiration(new Date(System.currentTimeMillis() + 1000 * 60 * 3));
        URL fileUrl = s3Client.generatePresignedUrl(generatePresignedUrlRequest);
        return fileUrl;
    }
}

/*
 * Format strings for storage object keys and their public URLs. The key formats take account key,
 * service folder and file name. Each matching END_URL format puts BASE_URL and the bucket in front
 * of the same key. For example, USER_PHOTOS_END_URL gives base + bucket + "/" + the
 * USER_PHOTOS_NAME key. The two SERVICE_ values name the service folder.
 */
package net.brilazo.yottaservices.aws;

public class YottaStorageConstants {

    public static final String INSPECTION_SIGNATURE_NAME = "%s/%s/signature/%s.png";
    public static final String INSPECTION_SIGNATURE_END_URL = "%s%s/%s/%s/signature/%s.png";
    public static final String USER_FILE_NAME = "%s/%s/files/%s.%s";
    public static final String USER_FILE_END_URL = "%s%s/%s/%s/files/%s.%s";
    /**
     * Takes a complete object key after the bucket, because profile and signature-photo keys have
     * no service folder.
     */
    public static final String USER_PROFILE_END_URL = "%s%s/%s";
    public static final String USER_PHOTOS_NAME = "%s/%s/photos/%s.png";
    public static final String USER_SIGNATURE_PHOTO_NAME = "%s/profile/%s.png";
    public static final String USER_PROFILE_PHOTO_NAME = "%s/profile/%s.png";
    public static final String USER_VIDEO_NAME = "%s/%s/video/%s.mp4";
    public static final String USER_AUDIO_NAME = "%s/%s/audio/%s.m4a";
    public static final String USER_PHOTOS_END_URL = "%s%s/%s/%s/photos/%s.png";
    public static final String USER_VIDEO_END_URL = "%s%s/%s/%s/video/%s.mp4";
    public static final String USER_AUDIO_END_URL = "%s%s/%s/%s/audio/%s.m4a";
    public static final String SERVICE_WORK_ORDER = "workorders";
    public static final String SERVICE_INSPECTION = "Inspection";
}

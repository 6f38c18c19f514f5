/*
 * Creates empty, uniquely named files in the app's external files directories for photos,
 * signatures, voice, video and documents, and maps a content Uri to a file path. createFile maps
 * an integer type code to one private creator. Each creator joins a kind tag and a timestamp into
 * a prefix, then lets File.createTempFile add random digits and the suffix. Each creator logs any
 * IOException and returns null, so callers must check for null.
 */
package net.brilazo.yottaservices.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaUtils {
  private static final String TAG = MediaUtils.class.getSimpleName();
  private static final String FILE_NAME_FORMAT_DATE_PREFIX = "yyyyMMdd_HHmmss";

  public static final String PUBLIC_DIR = "YottaServices";
  public static final String IMAGE_DIR = "Images";
  public static final String FILES_DIR = "File";
  public static final String SIGN_DIR = "Signature";
  public static final String VOICE_DIR = "Voice";
  public static final String VIDEO_DIR = "Video";

  // Type 1: image, 2: voice, 3: video, 4: signature; anything else creates an image file.
  public static File createFile(Context context, int type) {
    // Case 1 shares the default branch, so unknown codes such as 0 or 5 still yield an image file.
    switch (type) {
      case 2:
        return createVoiceFile(context, ".m4a");
      case 4:
        return createSignFile(context);
      case 3:
        return createVideoFile(context);
      case 1:
      default:
        return createImageFile(context);
    }
  }

  /**
   * The extension is appended as given, so it needs its leading dot: passing pdf instead of .pdf
   * yields a name ending in the random digits followed directly by pdf.
   */
  public static File createDocument(Context context, String extension) {
    return createDocumentFile(context, extension);
  }

  private static File createImageFile(Context context) {
    // Create an image file name
    String timeStamp = new SimpleDateFormat(MediaUtils.FILE_NAME_FORMAT_DATE_PREFIX,
        Locale.getDefault()).format(new Date());
    String imageFileName = "IMG_" + timeStamp + "_";

    // Use the Context getExternalFilesDir() method
    File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

    File image = null;
    try {
      // createTempFile creates the file on disk and inserts random digits before .jpg, so two
      // calls in the same second still get distinct names.
      image = File.createTempFile(
          imageFileName,
          ".jpg",
          storageDir
      );
    } catch (IOException ioException) {
      // The failure is only logged; image stays null, and that is what the caller receives.
      YLog.e(TAG, "createImageFile() " + ioException.getMessage());
    }

    return image;
  }

  /**
   * Uses the same IMG_ prefix, .jpg suffix and Pictures directory as createImageFile, so a
   * signature file cannot be told apart from a photo by its name.
   */
  private static File createSignFile(Context context) {
    // Create an image file name
    String timeStamp = new SimpleDateFormat(MediaUtils.FILE_NAME_FORMAT_DATE_PREFIX,
        Locale.getDefault()).format(new Date());
    String imageFileName = "IMG_" + timeStamp + "_";

    // Use the Context getExternalFilesDir() method
    File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

    File image = null;
    try {
      image = File.createTempFile(
          imageFileName,
          ".jpg",
          storageDir
      );
    } catch (IOException ioException) {
      YLog.e(TAG, "createImageFile() " + ioException.getMessage());
    }

    return image;
  }

  private static String getHomeFolderPath(Context context) {
    YLog.e(TAG, "UPDATE TO PROPER PATH");
    return Environment.getExternalStorageDirectory().getAbsolutePath();
  }

  private static File createVideoFile(Context context) {
    // Create a video file name
    String timeStamp = new SimpleDateFormat(MediaUtils.FILE_NAME_FORMAT_DATE_PREFIX,
        Locale.getDefault()).format(new Date());
    String videoFileName = "VID_" + timeStamp + "_";

    // Use the Context getExternalFilesDir() method
    File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

    File video = null;
    try {
      video = File.createTempFile(
          videoFileName,
          ".mp4",
          storageDir
      );
    } catch (IOException ioException) {
      YLog.e(TAG, "createVideoFile() " + ioException.getMessage());
    }
    return video;
  }

  private static File createVoiceFile(Context context, String audioExtension) {
    // Create an audio file name
    String timeStamp = new SimpleDateFormat(MediaUtils.FILE_NAME_FORMAT_DATE_PREFIX,
        Locale.getDefault()).format(new Date());
    String recordedFileName = "AUD_" + timeStamp + "_";

    // Use the Context getExternalFilesDir() method
    File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

    File audioFile = null;
    try {
      audioFile = File.createTempFile(
          recordedFileName,
          audioExtension,
          storageDir
      );
    } catch (IOException ioException) {
      YLog.e(TAG, "createVoiceFile() " + ioException.getMessage());
    }
    return audioFile;
  }

  @SuppressWarnings("SameParameterValue")
  private static File getStorageDirForPath(Context context, String path) {
    String basePath = MediaUtils.getHomeFolderPath(context);
    // The result is the external storage root, then the records folder, then PUBLIC_DIR, then the
    // given path; mkdirs also creates any missing parent folders.
    File storageDir = new File(basePath, String.format(
        "YottaInspectionRecords/%s/%s", MediaUtils.PUBLIC_DIR, path));
    if (!storageDir.exists()) {
      storageDir.mkdirs();
    }
    return storageDir;
  }

  /**
   * Looks up the MediaStore DATA column for the Uri and returns the first row's value, or null
   * when the query gives no cursor or no rows.
   */
  public static String getRealImagePathFromUri(ContentResolver contentResolver, Uri contentUri) {
    Cursor cursor = null;
    try {
      String[] proj = {MediaStore.Images.Media.DATA};
      cursor = contentResolver.query(contentUri, proj, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        int column_index = cursor.getColumnIndexOrThrow(proj[0]);
        return cursor.getString(column_index);
      }
    } catch (IllegalArgumentException e) {
      // An IllegalArgumentException, for example when the provider has no DATA column, is printed
      // and ends in null; other exceptions propagate to the caller.
      e.printStackTrace();
    } finally {
      // The cursor is closed on every path, including the early return from inside the try.
      if (cursor != null) {
        cursor.close();
      }
    }
    return null;
  }

  private static File createDocumentFile(Context context, String docsExtension) {
    // Create a document file name
    String timeStamp = new SimpleDateFormat(MediaUtils.FILE_NAME_FORMAT_DATE_PREFIX,
        Locale.getDefault()).format(new Date());
    String recordedFileName = "DOC_" + timeStamp + "_";

    // Use the Context getExternalFilesDir() method
    File storageDir = context.getExternalFilesDir("Files");

    File docsFile = null;
    try {
      docsFile = File.createTempFile(
          recordedFileName,
          docsExtension,
          storageDir
      );
    } catch (IOException ioException) {
      YLog.e(TAG, "createVoiceFile() " + ioException.getMessage());
    }
    return docsFile;

  }
}

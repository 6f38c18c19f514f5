package net.brilazo.yottaservices.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.brilazo.yottaservices.api.result.LoginResult;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.inspection.model.InspectionRights;
import net.brilazo.yottaservices.projectInspections.model.ProjectInspectionRights;
import net.brilazo.yottaservices.pwo.model.ProjectRights;
import net.brilazo.yottaservices.templatewo.model.TemplateWorkOrderRights;
import net.brilazo.yottaservices.templatewo.services.UpdateWorkOrderService;

/**
 * Static helpers shared by the screens and services: the token header, rights checks, dates, files
 * and images.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    private Utils() {}

    /**
     * The Authorization header value, "bearer <token>", with the token stored at login.
     */
    public static String getTokenString(Context context) {
        return String.format("bearer %s", PrefManager.getString(context, YottaConstants.TOKEN, ""));
    }

    /**
     * The stored YottaServicesAvailable index of the service in use, or 0 when none was chosen.
     */
    public static int getServiceInUse(Context context) {
        return PrefManager.getInt(context, YottaConstants.SERVICE_IN_USE, 0);
    }

    /**
     * A service is open to the user when any of its rights is granted (1). No rights object means
     * no rights.
     */
    public static boolean inspectionsEnabled(InspectionRights rights) {
        return rights != null && (rights.submit == 1 || rights.pending == 1 || rights.approved == 1
                || rights.updateSite == 1 || rights.reInspection == 1);
    }

    public static boolean templateWORightsEnabled(TemplateWorkOrderRights rights) {
        return rights != null && (rights.admin == 1 || rights.allSubmitted == 1 || rights.submit == 1
                || rights.approve == 1 || rights.assigned == 1 || rights.review == 1);
    }

    public static boolean projectWORightsEnabled(ProjectRights rights) {
        return rights != null && (rights.create == 1 || rights.submit == 1 || rights.review == 1
                || rights.approve == 1 || rights.view == 1 || rights.assigned == 1 || rights.admin == 1);
    }

    public static boolean projectInspectionsEnabled(ProjectInspectionRights rights) {
        return rights != null && (rights.view == 1 || rights.create == 1 || rights.submit == 1
                || rights.pending == 1 || rights.approved == 1 || rights.updateSite == 1
                || rights.reInspection == 1);
    }

    /**
     * True when there is no stored login, its expiry is missing or unreadable, or the expiry
     * (YottaConstants.LOGIN_DATEFORMAT, e.g. "Thu, 17 Dec 2026 19:08:08 +0000") has passed.
     */
    public static boolean hasUserTokenExpired(LoginResult loginResult) {
        if (loginResult == null || loginResult.tokenExpires == null)
            return true;
        try {
            Date expires = new SimpleDateFormat(YottaConstants.LOGIN_DATEFORMAT, Locale.ENGLISH)
                    .parse(loginResult.tokenExpires);
            return !new Date().before(expires);
        } catch (ParseException e) {
            YLog.e(TAG, "hasUserTokenExpired() " + e.getMessage());
            return true;
        }
    }

    /**
     * Now, as YottaConstants.ALL_DATEFORMAT ("yyyy-MM-dd'T'HH:mm:ss").
     */
    public static String getCurrentTime() {
        return getCurrentTime(YottaConstants.ALL_DATEFORMAT);
    }

    public static String getCurrentTime(String format) {
        return new SimpleDateFormat(format, Locale.ENGLISH).format(new Date());
    }

    /**
     * Reads a date written as YottaConstants.ALL_DATEFORMAT. Returns null when it can't be read.
     */
    public static Date getDateFromString(String date) {
        return getDateFromString(date, YottaConstants.ALL_DATEFORMAT);
    }

    public static Date getDateFromString(String date, String format) {
        try {
            return new SimpleDateFormat(format, Locale.ENGLISH).parse(date);
        } catch (ParseException e) {
            YLog.e(TAG, "getDateFromString() " + e.getMessage());
            return null;
        }
    }

    /**
     * Rewrites a date from inFormat to outFormat. A date that can't be read comes back unchanged.
     */
    public static String getFormatedDate(String date, String outFormat, String inFormat) {
        Date parsed = getDateFromString(date, inFormat);
        if (parsed == null)
            return date;
        return new SimpleDateFormat(outFormat, Locale.ENGLISH).format(parsed);
    }

    /**
     * Seconds as "HH:mm:ss", e.g. 5400 gives "01:30:00".
     */
    public static String getDurationString(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, secs);
    }

    /**
     * 7 gives "07", 12 gives "12".
     */
    public static String twoDigitString(int number) {
        return String.format(Locale.ENGLISH, "%02d", number);
    }

    public static void copyFile(File src, File dst) throws IOException {
        try (FileChannel in = new FileInputStream(src).getChannel();
             FileChannel out = new FileOutputStream(dst).getChannel()) {
            in.transferTo(0, in.size(), out);
        }
    }

    /**
     * Deletes the local file at path, if there is one.
     */
    public static void deleteFile(String path) {
        if (path == null)
            return;
        File file = new File(path);
        if (file.exists() && !file.delete())
            YLog.w(TAG, "deleteFile() could not delete " + path);
    }

    /**
     * A content:// URI for a file of the app, for camera intents (EXTRA_OUTPUT). Served by the
     * manifest's FileProvider with authority "<package>.fileprovider".
     */
    public static Uri getContentUriFromFilePath(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Decodes the image at path, sampled down by powers of two until it is no larger than
     * reqWidth x reqHeight. Null when the file can't be decoded.
     */
    public static Bitmap decodeScaledDownBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        while (options.outWidth / inSampleSize > reqWidth || options.outHeight / inSampleSize > reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes the bitmap to path as a JPEG (quality 90). Each non-empty watermark line is stamped
     * at the bottom left, in white on a dark shadow. With recycleBitmap the given bitmap is freed
     * afterwards; otherwise the caller keeps it.
     */
    public static void saveMarkedImage(String path, Bitmap bitmap, boolean recycleBitmap, String[] watermark) {
        Bitmap marked = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);

        if (watermark != null) {
            Canvas canvas = new Canvas(marked);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(YottaConstants.WATER_MARK_TEXT_SIZE);
            paint.setShadowLayer(3f, 2f, 2f, Color.BLACK);

            float lineHeight = YottaConstants.WATER_MARK_TEXT_SIZE * 1.2f;
            float y = marked.getHeight() - lineHeight / 2;
            for (int i = watermark.length - 1; i >= 0; i--) {
                if (watermark[i] == null || watermark[i].trim().length() == 0)
                    continue;
                canvas.drawText(watermark[i], lineHeight / 2, y, paint);
                y -= lineHeight;
            }
        }

        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(path))) {
            marked.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            YLog.e(TAG, "saveMarkedImage() " + e.getMessage());
        }

        if (marked != bitmap)
            marked.recycle();
        if (recycleBitmap)
            bitmap.recycle();
    }

    /**
     * Writes the inspection as JSON to fileName under the app's "Dumps" folder, for debugging a
     * submission. Only in YottaConstants.DEBUG_MODE.
     */
    public static void dumpInspection(Context context, Inspection inspection, String fileName) {
        if (!YottaConstants.DEBUG_MODE)
            return;
        File dir = context.getExternalFilesDir("Dumps");
        if (dir == null)
            return;
        try (FileWriter writer = new FileWriter(new File(dir, fileName))) {
            writer.write(new Gson().toJson(inspection));
        } catch (IOException e) {
            YLog.e(TAG, "dumpInspection() " + e.getMessage());
        }
    }

    /**
     * A copy of object made through JSON, so no part of it is shared with the original.
     */
    public static Object deepCopy(Object object, Class<?> type) {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(object), type);
    }

    /**
     * Schedules UpdateWorkOrderService for when a network is back, and marks it scheduled
     * (JOB_SCHEDULED) until the job runs. A job with the same tag is replaced.
     */
    public static void scheduleWOUpdateJob(Context context, String tag) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job job = dispatcher.newJobBuilder()
                .setService(UpdateWorkOrderService.class)
                .setTag(tag)
                .setRecurring(false)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.NOW)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build();
        dispatcher.mustSchedule(job);
        PrefManager.saveBool(context, YottaConstants.UPDATE_JOB_SCHEDULE, true);
        YLog.d(TAG, "Work order update job scheduled: " + tag);
    }
}

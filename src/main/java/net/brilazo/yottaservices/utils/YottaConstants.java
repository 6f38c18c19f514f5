/*
 * Holds the app's shared constants in one class: preference keys, keys for passing values between
 * screens, request and mode codes, notification IDs, channel names, length limits and date
 * patterns. Every member is static and, apart from PUSH_NOTIFICATION_ID, final with a constant
 * value, so the values are compile-time constants copied into the classes that use them; changing
 * one means recompiling those classes. The int codes sit in numeric ranges (101–107, 1001–1006,
 * 1801–1807, 1900–1902, 10001–10007, 11001–11003, 12005–12009). Most string keys equal their own
 * names, and a few entries share a value, as noted below.
 */
package net.brilazo.yottaservices.utils;

public class YottaConstants {

    //DEBUGGER FLAG
    public static final boolean DEBUG_MODE = false;

    //APPLICATION SETTINGS
    public static final String PREFS_FILE_NAME = "YOTTA_TENNENT_PREFERENCES";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String GCM_TOKEN = "gcm_token";
    /**
     * SimpleDateFormat pattern with a quoted literal T between date and time and no fraction or
     * zone field, so parsing reads the text in the formatter's own time zone.
     */
    public static final String ALL_DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * E and MMM are locale-dependent day and month abbreviations and Z is a numeric offset such as
     * +0530, so parsing needs a formatter whose locale matches the incoming text.
     */
    public static final String LOGIN_DATEFORMAT = "E, dd MMM yyyy HH:mm:ss Z";

    //DEVICE TYPES
    public static final int GCM_PLATFORM_TYPE = 1;
    public static final String DEVICE_TYPE = "ANDROID";


    //API SETTINGS
    public static final int AUTHORIZATION_FAILED_CODE = 401;

    /**
     * Preference key for the access token; both sync workers read it with an empty-string fallback
     * and send it as a bearer header.
     */
    public static final String TOKEN = "TOKEN";


    //PERMISSIONS CONSTANTS
    public static final int PERMISSION_READ_STORAGE=101;
    /**
     * Permission request codes run 101–106, one per permission; they reuse numbers also held by
     * the notification IDs, which is harmless only while each set is compared within its own
     * callback.
     */
    public static final int PERMISSION_WRITE_STORAGE=102;
    public static final int PERMISSION_RECORD_AUDIO=103;
    public static final int PERMISSION_READ_AUDIO=104;
    public static final int PERMISSION_READ_VIDEO=105;
    public static final int PERMISSION_READ_IMAGES=106;

    //User Profile Settings
    public static final String VERSION_CODE = "VERSION_CODE";
    public static final String SERVICE_MODE = "SERVICE_MODE";
    /**
     * Preference flag that EssentialsSyncWorker resets to false after it has saved freshly fetched
     * essentials.
     */
    public static final String APP_UPDATED = "APP_UPDATED";
    public static final String IMAGE_PATH = "IMAGE_PATH";


    public static final String USER_NAME = "USER_NAME";
    public static final String ACCOUNT_KEY = "ACCOUNT_KEY";
    public static final String IS_FIRST_TIME = "IS_FIRST_TIME";


    //Profile Name Length Settings
    public static final int PROFILE_NAME_MIN = 0;
    public static final int PROFILE_NAME_MAX = 50;

    public static final int USER_PASS_MIN = 6;
    public static final int USER_PASS_MAX = 100;

    /**
     * 1001 opens the 1001–1006 code range, together with WORK_ORDER_TEMPLATES,
     * WORK_ORDER_ESSENTIALS, WORK_ORDER_SITES and INSPECTION_ESSENTIALS; 1002 is not taken in this
     * class.
     */
    public static final int LOAD_PROFILE =1001;

    //IMAGE PREVIEWS
    public static final String IMAGE_PREVIEW_LIST = "IMAGE_PREVIEW_LIST";
    public static final String IMAGE_POSITION = "PREVIEW_PAGE";

    //VOICE RECORDING
    public static final String VOICE_OPERATION_MODE = "VOICE_OPERATION_MODE";
    public static final int RECORD_VOICE = 500;
    public static final int INSPECTION_ESSENTIALS = 1006;
    public static final int WORK_ORDER_ESSENTIALS = 1004;

    public static final String MEDIA_MODE = "MEDIA_MODE";
    public static final String MEDIA_NAME = "MEDIA_NAME";

    public static final int PLAY_VOICE =600;

    public static final String VOICE_PATH = "VOICE_PATH";

    public static final String IMAGE_WARTER_MARK_DETAILS = "IMAGE_WARTER_MARK_DETAILS";
    public static final String INSPECTION_RECEIVER = "SUBMIT_RECEIVER";

    public static final int WATER_MARK_TEXT_SIZE = 50;

    //Inspection Notifications
    public static final String INS_NOTIFICATIONID = "INSP_NOTIFICATION";
    public static final String DATA_SYNC_ID = "USER_DATA_SYNC";

    /**
     * Notification IDs 101–105 are spread across this class, here and in the work-order block and
     * PUSH_NOTIFICATION_ID; Android replaces a shown notification when another is posted with the
     * same ID, so each must stay distinct.
     */
    public static final int CLEANUP_NOTIFICATION_ID = 104;
    public static final String CLEANUP_TEXT = "net.brilazo.yottaservices.USER_LOGOUT";

    public static final String PUSHMESSAGE_CHANNEL = "message_inspection";

    public static final String INSPECTION_SUBMISSION_CHANNEL = "submit_inspection";
    public static final String WORKORDER_SUBMISSION_CHANNEL = "submit_workorder";

    public static final String IS_LOGGED_IN="IS_LOGGED_IN";

    public static final String IS_EDIT_MODE = "IS_EDIT_MODE";

    public static final int CLEANUP_REQUESTCODE = 1901;
    /**
     * Not final, so unlike every other member it is a mutable static shared across the whole
     * process and is not inlined into callers; any code that changes it affects every later
     * reader.
     */
    public static int PUSH_NOTIFICATION_ID = 105;

    //INSPECTIONS MODES
    public static final String INSPECTION_MEDIA_MODE = "INSPECTION_MEDIA_MODE";
    public static final String INSPECTION_MEDIA_FLOW = "INSPECTION_MEDIA_FLOW";
    public static final int INSPECTION_MODE = 1801;
    public static final int WORKORDER_MODE = 1802;
    public static final String MAP_SELECTION_MODE = "MAP_SELECTION_MODE";
    public static final String MULTI_MAP_SELECTION = "MAP_MULTI_LOCATIONS";
    public static final String MEDIA_BEFORE = "MEDIA_BEFORE";
    public static final String MEDIA_AFTER = "MEDIA_AFTER";
    public static final int VOICE_BEFORE = 9;
    public static final int VOICE_AFTER = 10;

    public static final String INSPECTIONID = "INSPECTION_ID";

    /**
     * Picture, video and voice are 0, 1 and 2, the same numbers as the WORK_ORDER_MEDIA_MODE
     * values, so a mode value alone does not tell an inspection from a work order.
     */
    public static final int INSPECTION_MEDIA_MODE_PICTURE = 0;
    public static final int INSPECTION_MEDIA_MODE_VIDEO = 1;
    public static final int INSPECTION_MEDIA_MODE_VOICE = 2;

    public static final int SEND_EMAIL_TYPE = 1;
    public static final int SEND_FAILED_TYPE = 2;
    public static final String SEND_MAIL = "SEND_EMAIL";


    //WORK ORDER MEDIA MODE
    public static final String WORK_ORDER_MEDIA_MODE = "WORK_ORDER_MEDIA_MODE";
    /**
     * Holds the same string as INSPECTION_MEDIA_FLOW, so both constants address one entry: a value
     * put under either is read back under the other.
     */
    public static final String WORK_ORDER_MEDIA_FLOW = "INSPECTION_MEDIA_FLOW";
    public static final String WORK_ORDER_ID = "WORK_ORDER_ID";

    public static final int WORK_ORDER_MEDIA_MODE_PICTURE = 0;
    public static final int WORK_ORDER_MEDIA_MODE_VIDEO = 1;
    public static final int WORK_ORDER_MEDIA_MODE_VOICE = 2;
    public static final String WORK_ORDER_COMMENTS = "WORK_ORDER_COMMENTS";

    //WORK ORDER NOTIFICATION IDS
    public static final int WORK_ORDER_TIMER_NOTIFICATION_ID = 101;
    public static final int WORK_ORDER_SUBMIT_NOTIFICATION_ID = 102;
    public static final int INSPECTION_SUBMIT_NOTIFICATION_ID = 103;

    public static final int INSPECTION_MODELS = 107;

    //WORK ORDER STOPPEED
    public static final String WORK_ORDER_STOPPED = "WORK_ORDER_FORCE_STOPPED";

    //WORK ORDER STATUS
    public static final String INSPECTION_SUBMISSION_TYPE = "INSPECTION_SUBMISSION";
    public static final String WORK_ORDER_SUBMISSION_TYPE = "WORK_ORDER_SUBMISSION";
    public static final String STOP_TIMER = "STOP_TIMER";
    public static final String UPDATE_TIME_SLOTS = "UPDATE_TIME";

    //WORK ORDER SUBMISSION REQUEST CODE
    public static final int WORK_ORDER_NEW_SUBMIT = 10001;
    /**
     * Submission codes run consecutively from 10001 to 10007; a new code must take an unused
     * number to keep them distinct.
     */
    public static final int WORK_ORDER_INPROGRESS_SUBMIT = 10002;
    public static final int WORK_ORDER_RE_SUBMIT = 10003;
    public static final int WORK_ORDER_APPROVAL_SUBMIT = 10004;
    public static final int WORK_ORDER_REASSIGNED_SUBMIT = 10005;
    public static final int WORK_ORDER_REVIEWER_SUBMIT = 10006;
    public static final int WORK_ORDER_UPDATE_IN_PROGRESS = 10007;

    public static final String WORKORDER_SYNC_ID = "WO_SYNC";

    //WORK ORDER MODE SECTIONS
    public static final int INSPECTION_MAP_VIEW_MODE = 1900;
    public static final int WORKORDER_VIEW_MODE = 1901;
    public static final int CHANGE_REQUESTCODE = 1902;

    //WORKORDER MODE SECTIONS
    public static final int WORK_ORDER_TEMPLATES = 1003;
    public static final int WORK_ORDER_SITES = 1005;


    public static final String UPDATE_WORKORDER_STATUS = "UPDATE_STATUS";
    public static final String REFRESH_UI_ACTION = "Refresh";

    //NEW INSPECTION SUBMISSION MODES
    public static final int INSPECTION_SUBMIT = 11001;
    /**
     * Inspection submission codes follow the same pattern as the work-order ones, counting up from
     * 11001.
     */
    public static final int INSPECTION_UPDATE = 11002;
    public static final int INSPECTION_APPROVE = 11003;

    //TABLE MODE FOR SLOTS
    public static final int INSPECTION_TABLE_MODE = 1804;
    /**
     * Table modes 1804–1807 continue the 1801/1802 mode numbers, with MEDIA_EDITMODE taking 1803
     * between them.
     */
    public static final int WORKORDER_TABLE_MODE = 1805;
    public static final int INSPECTION_TABLE_MAP = 1806;
    public static final int WORKORDER_TABLE_MAP = 1807;

    public static final int MEDIA_EDITMODE = 1803;

    //NOTIFICATION ID'S
    public static final int INSPECTION_TABLE_SIGNATURE = 12005;
    public static final int WORKORDER_TABLE_SIGNATURE = 12006;
    public static final int INSPECTION_TABLE_LOCATION = 12007;
    public static final int WORKORDER_TABLE_LOCATION = 12008;
    public static final int PROFILE_SIGNATURE = 12009;


    //LOCAL VOICE RECORDING RESULT DATA
    public static final int MEDIA_VOICE_RECORDING_INTERRUPTED = 2000;

    //LOCATION
    public static final String LOCATION_LATITUDE = "LOCATION_LATITUDE";
    public static final String LOCATION_LONGITUDE = "LOCATION_LONGITUDE";

    public static final String SERVICE_IN_USE ="SERVICE_IN_USE";
    public static final String INSPECTION_LOCAL_UPDATE = "UPDATE_LOCAL_DATA";
    public static final String WORKORDER_LOCAL_UPDATE = "UPDATE_WO_LOCAL_DATA";
    public static final String SIGN_PATH="sign_path";

    public static final String VIDEO_PATH="VIDEO_PATH";

    public static final int VIDEO_CAPTURE_DURATION_LIMIT = 120;
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes (50 MiB); the product stays well inside int range, so no
     * long arithmetic is needed.
     */
    public static final int VIDEO_CAPTURE_FILE_SIZE = 50 * 1024 * 1024;

    public static final int UPDATE_INSPECTION_DATA = 1991;

    public static final String ESSENTIALS_SYNC = "SYNC_ESSENTIALS";
    public static final String UPDATE_JOB_SCHEDULE = "JOB_SCHEDULED";
}

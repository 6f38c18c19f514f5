/*
 * Shows one inspection question as a row and handles its attachment, comment, fail, code-review,
 * file-upload and help actions. Subclasses set `question` and bind the button fields, then call
 * `refreshMediaActions`. Each user edit follows the same path. The change is written into the
 * shared `Question` model, or into the table row held in `Session`. Then the signature is cleared,
 * the inspection is saved through `InspectionUpdateListener`, and the button icons are redrawn.
 * The media and file-upload screens are started only after this view is stored with
 * `Session.setCurrentQuestion`, and `editCapturedMedia` later reads the question back from there.
 */
package net.brilazo.yottaservices.inspection.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.Session;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.activities.FileAttachmentsActivity;
import net.brilazo.yottaservices.activities.ImageEditActivity;
import net.brilazo.yottaservices.enums.QuestionTypes;
import net.brilazo.yottaservices.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaservices.inspection.adapters.QuestionCodesAdapter;
import net.brilazo.yottaservices.inspection.listeners.InspectionUpdateListener;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.inspection.model.InspectionCodes;
import net.brilazo.yottaservices.inspection.model.PossibleAnswer;
import net.brilazo.yottaservices.inspection.model.TableViewRows;
import net.brilazo.yottaservices.model.Audio;
import net.brilazo.yottaservices.model.Document;
import net.brilazo.yottaservices.model.Image;
import net.brilazo.yottaservices.model.Question;
import net.brilazo.yottaservices.model.Video;
import net.brilazo.yottaservices.utils.Utils;

/**
 * Base of every question row; subclasses supply the layout and the visual failed/normal states.
 */
public abstract class BaseQuestionView extends LinearLayout implements View.OnClickListener {

    /**
     * Model shown by this row; every dialog and callback changes it in place rather than copying
     * it.
     */
    protected Question question;
    protected Context mContext;
    /**
     * Null until a subclass binds them; `refreshMediaActions` null-checks only `image`, so `voice`
     * and `video` must be bound together with it.
     */
    protected ImageButton image, comments, video, voice;
    protected ImageButton addContent;
    protected TextView questionTxt;
    /**
     * Defaults to true; when false the comment dialog is read-only, the fail item stays hidden and
     * dialog OK buttons change nothing.
     */
    protected boolean isEditable = true;

    /**
     * Must be set before any save, clear or follow-up call, because those delegate to it directly.
     */
    private InspectionUpdateListener inspectionUpdateListener;
    /**
     * Kept as a field so the code dialog's buttons can read the selected count after the user
     * changes it.
     */
    private QuestionCodesAdapter codesAdapter;

    public BaseQuestionView(Context context) {
        super(context);
        init(context);
    }

    public BaseQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public BaseQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Question getQuestion() {
        return question;
    }

    /**
     * Stores the context only; subclasses add an overload that also inflates their layout.
     */
    public void init(Context context) {
        this.mContext = context;
    }

    public void setInspectionUpdateListener(InspectionUpdateListener updateListener) {
        this.inspectionUpdateListener = updateListener;
    }

    public void saveInspection() {
        inspectionUpdateListener.saveInspection();
    }

    public void clearSign() {
        inspectionUpdateListener.clearSignature();
    }

    /**
     * Passes on the listener's boolean result unchanged; the clear variant below does the same.
     */
    public boolean updateInspectionFollowUps(PossibleAnswer possibleAnswer) {
        return inspectionUpdateListener.updateFollowupQuestions(possibleAnswer);
    }

    public boolean clearInspectionFollowUps(PossibleAnswer possibleAnswer) {
        return inspectionUpdateListener.clearFollowupQuestions(possibleAnswer);
    }

    public void refreshInspectionUI() {
        inspectionUpdateListener.refreshInspectionUI();
    }

    protected void viewQuestionVideos(View view) {
        browseVideo();
    }

    protected void viewQuestionAudios(View view) {
        playVoice();
    }

    protected void viewQuestionPicture(View view) {
        browseImage();
    }

    /**
     * Shows the notes dialog. When editable, OK stores the text and triggers the usual clear, save
     * and refresh. When read-only, the field is disabled and there are no buttons, so only tapping
     * outside or going back closes it.
     */
    protected void addComments(View view) {

        boolean showDialog = true;
        // Read-only with empty or null notes shows nothing; read-only with notes such as "Leak"
        // shows them disabled.
        if (!isEditable && (question.notes == null || question.notes.length() <= 0)) {
            showDialog = false;
        }
        if (showDialog) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
            View view1 = inflate(mContext, R.layout.question_comment_view, null);
            final EditText comment = (EditText) view1.findViewById(R.id.question_comment_content);

            comment.setText(question.notes);
            alertDialog.setView(view1);

            if (isEditable) {
                if (!TextUtils.isEmpty(question.notes)) {
                    // Places the cursor after the existing text so typing appends to it.
                    comment.setSelection(question.notes.length());
                }

                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Notes are written before saving so the saved inspection contains them;
                        // `refreshMediaActions` then switches the comment icon to its added state.
                        question.notes = comment.getText().toString();
                        clearSign();
                        saveInspection();
                        refreshMediaActions();
                    }
                });

                alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            } else {
                comment.setEnabled(isEditable);
                // Keeps the keyboard closed for the disabled, read-only field.
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(comment.getWindowToken(), 0);
            }

            AlertDialog dialog = alertDialog.create();
            // Lets a tap outside close the dialog, which is the only way out in read-only mode.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }

    }

    public void refresh() {
        refreshMediaActions();
    }

    /**
     * Each icon switches to its "added" drawable when its list is non-empty. For example, 2 images
     * gives `pictures_added_drawable` and 0 gives `pictures_drawable`.
     */
    protected void refreshMediaActions() {
        if (image != null) {

            int count = question.attachments.images.size();
            image.setImageResource((count > 0) ? R.drawable.pictures_added_drawable : R.drawable.pictures_drawable);

            count = question.attachments.audios.size();
            voice.setImageResource((count > 0) ? R.drawable.audio_added_drawable : R.drawable.audio_drawable);

            count = question.attachments.videos.size();
            video.setImageResource((count > 0) ? R.drawable.video_added_drawable : R.drawable.video_drawable);
        }

        // Attachment-type questions leave the add-content and comment buttons untouched; every
        // other type needs both bound.
        if (question.questionTypeId != QuestionTypes.ATTACHMENTS.getQuestionTypeId()) {
            addContent.setVisibility(VISIBLE);
            comments.setImageResource(!TextUtils.isEmpty(question.notes) ? R.drawable.comments_added_drawable :
                    R.drawable.comments_drawable);
        }

    }

    /**
     * Location is optional; without it the image keeps no coordinates. `editCapturedMedia` does
     * the saving and refreshing.
     */
    public void onPictureAttached(String path, Location location, String attachmentName, boolean freeDraw) {
        Image image = new Image();
        image.localPath = path;
        image.attachmentName = attachmentName;
        if (location != null) {
            image.latitude = location.getLatitude();
            image.longitude = location.getLongitude();
        }
        question.attachments.images.add(image);
        clearSign();

        editCapturedMedia(path, freeDraw);

    }

    /**
     * Same as `onPictureAttached`, but the image goes into the table row held in `Session` instead
     * of this question.
     */
    public void onPictureAttachedToTable(String path, Location location, String attachmentName, boolean freeDraw) {
        Image image = new Image();
        image.localPath = path;
        image.attachmentName = attachmentName;
        if (location != null) {
            image.latitude = location.getLatitude();
            image.longitude = location.getLongitude();
        }
        TableViewRows viewRow = Session.getInspectionTableRow();

        // The row id is stored as a decimal string only when positive. For example, id 42 gives
        // "42", while 0 leaves the field unset.
        if (viewRow.inspectionTableViewRowId > 0) {
            image.inspectionTableViewRowId = String.format(Locale.ENGLISH, "%d", viewRow.inspectionTableViewRowId);
        }

        viewRow.attachments.images.add(image);
        clearSign();

        editCapturedMedia(path, freeDraw);


    }

    /**
     * Both branches end by saving and refreshing. Because `startActivity` returns at once, the
     * free-draw branch saves before editing happens.
     */
    private void editCapturedMedia(String path, boolean freeDraw) {

        // This local reads the question stored in `Session`, not this view's field.
        Question question = Session.getCurrentQuestion().getQuestion();

        Inspection inspection = ((YottaApplication) mContext.getApplicationContext()).getCurrentInspection();

        // Either open the image editor or stamp the watermark straight onto the captured file
        if (freeDraw) {
            String watermarkDetail[] = null;

            // Attachment-type questions get null watermark details; other types get inspection
            // name, site and category.
            if (question.questionTypeId != QuestionTypes.ATTACHMENTS.getQuestionTypeId()) {
                watermarkDetail = new String[]{inspection.inspectionName, inspection.site, question.categoryName};
            }
            Intent imageEditIntent = new Intent(mContext, ImageEditActivity.class);
            imageEditIntent.putExtra("IMAGE_PATH", path);
            imageEditIntent.putExtra("IMAGE_WARTER_MARK_DETAILS", watermarkDetail);
            mContext.startActivity(imageEditIntent);
        } else {
            File imageFile = new File(path);
            if (imageFile.exists()) {

                // Uses the screen's pixel size (for example 1080×1920) as the target bounds for
                // the decoded bitmap.
                DisplayMetrics display = getResources().getDisplayMetrics();
                int reqWidth = display.widthPixels;
                int reqHeight = display.heightPixels;

                Bitmap thumbnail = Utils.decodeScaledDownBitmap(imageFile.getAbsolutePath(), reqWidth, reqHeight);

                if (thumbnail != null) {
                    String watermarkDetail[] = null;
                    if (question.questionTypeId != QuestionTypes.ATTACHMENTS.getQuestionTypeId()) {
                        watermarkDetail = new String[]{inspection.inspectionName, inspection.site, question.categoryName};
                    }

                    //Draw the watermark on the image
                    Utils.saveMarkedImage(path, thumbnail, false, watermarkDetail);

                    // Frees the bitmap's pixel memory once the marked copy has been written.
                    thumbnail.recycle();
                }
            }
        }

        saveInspection();

        refreshMediaActions();

    }

    private void saveFreeMarkedImage(String mediaPath) {
    }

    /**
     * Audio has no location data; it is appended to this question, then cleared, saved and
     * refreshed like pictures.
     */
    public void onVoiceAttached(String path, String attachmentName) {
        Audio audio = new Audio();
        audio.localPath = path;
        audio.attachmentName = attachmentName;
        question.attachments.audios.add(audio);
        clearSign();
        saveInspection();
        refreshMediaActions();

    }

    public void onVideoAttached(String path, String attachmentName) {
        Video video = new Video();
        video.localPath = path;
        video.attachmentName = attachmentName;
        question.attachments.videos.add(video);
        clearSign();
        saveInspection();
        refreshMediaActions();
    }

    /**
     * Table-row version of `onVoiceAttached`, using the same positive-id rule as
     * `onPictureAttachedToTable`.
     */
    public void onVoiceAttachedToTable(String path, String attachmentName) {

        Audio audio = new Audio();
        audio.localPath = path;
        audio.attachmentName = attachmentName;

        TableViewRows viewRow = Session.getInspectionTableRow();
        if (viewRow.inspectionTableViewRowId > 0) {
            audio.inspectionTableViewRowId = String.format(Locale.ENGLISH, "%d", viewRow.inspectionTableViewRowId);
        }
        viewRow.attachments.audios.add(audio);

        clearSign();
        saveInspection();

        refreshMediaActions();

    }

    /**
     * The name is the text after the last '/'. "/sdcard/docs/report.pdf" gives "report.pdf"; a
     * path with no slash gives lastIndexOf -1 + 1 = 0, so the whole path.
     */
    public void onFileAdded(String path) {
        Document file = new Document();
        file.localPath = path;
        file.attachmentName = path.substring(path.lastIndexOf("/") + 1);
        getQuestion().attachments.documents.add(file);
        saveInspection();
    }

    /**
     * Table-row version of `onVideoAttached`, using the same positive-id rule.
     */
    public void onVideoAttachedToTable(String path, String attachmentName) {
        Video video = new Video();
        video.localPath = path;
        video.attachmentName = attachmentName;

        TableViewRows viewRow = Session.getInspectionTableRow();

        if (viewRow.inspectionTableViewRowId > 0) {
            video.inspectionTableViewRowId = String.format(Locale.ENGLISH, "%d", viewRow.inspectionTableViewRowId);
        }

        viewRow.attachments.videos.add(video);
        clearSign();
        saveInspection();
        refreshMediaActions();
    }

    /**
     * Passes the mode, the flow and the current editable flag to the media screen.
     */
    protected void startMediaActivity(int mode, int flow) {
        Intent mediaIntent = new Intent(mContext, InspectionMediaActivity.class);
        mediaIntent.putExtra("INSPECTION_MEDIA_MODE", mode);
        mediaIntent.putExtra("INSPECTION_MEDIA_FLOW", flow);
        mediaIntent.putExtra("IS_EDIT_MODE", isEditable);
        mContext.startActivity(mediaIntent);
    }

    /**
     * Mode 2 is used for audio, 1 for video and 0 for images, all with flow 1001. Each first
     * stores this view in `Session`.
     */
    private void playVoice() {
        Session.setCurrentQuestion(this);
        startMediaActivity(2, 1001);
    }

    private void browseVideo() {
        Session.setCurrentQuestion(this);
        startMediaActivity(1, 1001);
    }

    private void browseImage() {
        Session.setCurrentQuestion(this);
        startMediaActivity(0, 1001);
    }

    /**
     * Called when the question is marked failed, either from the fail dialog or by subclasses on
     * setup.
     */
    protected abstract void setFailedBg();

    /**
     * Called when the fail dialog's Reset clears the failed state.
     */
    protected abstract void resetQuestionBg();

    protected void shortToast(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing when the layout lacks `inspection_question`; the required icon is only ever
     * shown, never hidden here.
     */
    protected void setQuestionString(LinearLayout view) {

        questionTxt = (TextView) view.findViewById(R.id.inspection_question);
        if (questionTxt != null) {
            questionTxt.setText(question.description);
            questionTxt.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            if (question.isRequired) {
                ImageView isRequired = (ImageView) view.findViewById(R.id.question_isrequired_icon);
                isRequired.setVisibility(VISIBLE);
            }

            setQuestionHelpText(questionTxt);
        }
    }

    @Override
    public void onClick(View v) {

        // Routes clicks from the bound action buttons; any other id is ignored.
        switch (v.getId()) {
            case R.id.inspection_picture_action:
                viewQuestionPicture(null);
                break;
            case R.id.inspection_voice_action:
                viewQuestionAudios(null);
                break;
            case R.id.inspection_video_action:
                viewQuestionVideos(null);
                break;
            case R.id.inspection_comments_action:
                addComments(v);
                break;
            case R.id.inspection_add_content:
                showActionPopup(v);
                break;
            default:
                break;
        }

    }

    /**
     * Always returns false after dispatching; unknown item ids do nothing.
     */
    private IconizedMenu.OnMenuItemClickListener inspectionActionListener = new IconizedMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {

                case R.id.fail_question:
                    failQuestion();
                    break;

                case R.id.show_question_quotes:
                    showQuotes();
                    break;
                case R.id.upload_question_files:
                    uploadQuestionFiles();
                    break;
            }
            return false;
        }
    };

    /**
     * Items not set visible here keep the visibility from the menu resource. Quotes appear only
     * when review codes exist, upload follows `uploadFile` both ways, and fail appears only when
     * editable.
     */
    private void showActionPopup(View view) {

        // Anchored to `addContent`, whatever view was clicked.
        IconizedMenu popupMenu = new IconizedMenu(mContext, addContent);
        popupMenu.setOnMenuItemClickListener(inspectionActionListener);
        popupMenu.getMenuInflater().inflate(R.menu.inspection_question_actions_menu, popupMenu.getMenu());

        if (question.accountQuestionCodeReviews != null && question.accountQuestionCodeReviews.size() > 0) {
            popupMenu.getMenu().findItem(R.id.show_question_quotes).setVisible(true);
        }

        if (question.uploadFile) {
            popupMenu.getMenu().findItem(R.id.upload_question_files).setVisible(true);
        } else {
            popupMenu.getMenu().findItem(R.id.upload_question_files).setVisible(false);
        }

        if (isEditable) {
            popupMenu.getMenu().findItem(R.id.fail_question).setVisible(true);
        }

        popupMenu.show();

    }

    private void uploadQuestionFiles() {

        // The view is stored first so `onFileAdded` can be called on the current question.
        Session.setCurrentQuestion(this);
        Intent fileAttachmentIntent = new Intent(mContext, FileAttachmentsActivity.class);
        mContext.startActivity(fileAttachmentIntent);
    }

    /**
     * Adds a help icon and tap handler only when help text is non-empty.
     */
    protected void setQuestionHelpText(final TextView questionTextView) {
        if (!TextUtils.isEmpty(question.helpText)) {
            questionTextView.setOnClickListener(questionHelpClickListener);
            questionTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icn_question_help, 0, 0, 0);
        }
    }

    private View.OnClickListener questionHelpClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            showQuestionHelpText(question.helpText);
        }
    };

    private void showQuestionHelpText(String helpText) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        View view = inflate(mContext, R.layout.question_help_view, null);
        TextView textView = (TextView) view.findViewById(R.id.question_help_content);
        textView.setText(helpText);
        alertDialog.setView(view);
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * OK marks the question failed only when editable. Reset is offered only when editable and
     * unmarks it. Both paths update the background, clear the signature and save.
     */
    private void failQuestion() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isEditable) {
                    question.isFailedQuestion = true;
                    setFailedBg();
                    clearSign();
                    saveInspection();
                }
                dialog.cancel();
            }
        });

        if (isEditable) {
            alertDialog.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    question.isFailedQuestion = false;
                    resetQuestionBg();

                    clearSign();
                    saveInspection();
                }
            });
        }

        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = alertDialog.create();
        dialog.setTitle(R.string.fail_question_alert);
        dialog.show();
    }

    /**
     * Takes a count of selected codes when the dialog opens. OK and Reset clear the signature only
     * if the count has changed. For example, going from 2 to 3 clears it, but ticking one code and
     * unticking another keeps the count at 2 and keeps the signature.
     */
    private void showQuotes() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        View view = inflate(mContext, R.layout.inspection_question_codes, null);
        ListView codesList = (ListView) view.findViewById(R.id.codes_listView);
        int initialCount = 0;
        if (question.accountQuestionCodeReviews != null && question.accountQuestionCodeReviews.size() > 0) {
            codesAdapter = new QuestionCodesAdapter(mContext, question.accountQuestionCodeReviews, isEditable);
            initialCount = codesAdapter.getSelectedCodesCount();
            codesList.setAdapter(codesAdapter);
            // Keep the list scrollable inside the dialog
            codesList.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Stops the dialog's parent from taking the scroll gesture; returning false
                    // lets the list handle the touch normally.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }

        alertDialog.setView(view);
        // Not cancelable, so the dialog closes only through a button.
        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.codes_list_title);
        // Final copy so the anonymous button handlers can read it.
        final int finalInitialCount = initialCount;
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (isEditable) {
                    if (finalInitialCount != codesAdapter.getSelectedCodesCount()) {
                        clearSign();
                    }
                    saveInspection();
                }

                dialog.cancel();
            }
        });

        if (isEditable) {
            alertDialog.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Sets every code in the model to unselected before comparing counts.
                    for (InspectionCodes code : question.accountQuestionCodeReviews) {
                        code.value = false;
                    }
                    if (finalInitialCount != codesAdapter.getSelectedCodesCount()) {
                        clearSign();
                    }
                    saveInspection();
                }
            });
        }

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    public boolean isEditable() {
        return isEditable;
    }

}

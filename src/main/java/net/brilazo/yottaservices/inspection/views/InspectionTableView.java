/*
 * Keeps question.tableViewRows and tableViewColumns as the model and rebuilds the whole row list
 * from them in refreshTableView whenever a row is added or deleted or a signature changes. Cell
 * answers are found or created per row and column, so a row missing an answer gains one the first
 * time it is drawn. Text edits are written into the answer objects on focus loss, followed by
 * clearSign and saveInspection. Row media and signatures go through other activities: this view
 * and the row are placed in Session first, and refreshTableView and updateSignature are the public
 * entry points for their results.
 */
package net.brilazo.yottaservices.inspection.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.utils.YottaConstants;
import net.brilazo.yottaservices.Session;
import net.brilazo.yottaservices.activities.SignatureActivity;
import net.brilazo.yottaservices.aws.YottaStorageService;
import net.brilazo.yottaservices.enums.QuestionTypes;
import net.brilazo.yottaservices.inspection.InspectionUtils;
import net.brilazo.yottaservices.inspection.model.TableViewAnswers;
import net.brilazo.yottaservices.inspection.model.TableViewColoumns;
import net.brilazo.yottaservices.inspection.model.TableViewRows;
import net.brilazo.yottaservices.model.Attachments;
import net.brilazo.yottaservices.model.Media;
import net.brilazo.yottaservices.model.Question;

/**
 * Table question (TABLE_VIEW, and STATIC whose rows are fixed). Each row shows one cell per
 * column: a text entry, or for a signature column the signature image. Every row has its own
 * media (media screen in table flow) and, in a TABLE_VIEW, can be deleted; new rows are added
 * with the add button.
 */
public class InspectionTableView extends BaseQuestionView {

    /**
     * Passed as the mode to startMediaActivity when a row's media button is pressed, right after
     * that row is put in Session.
     */
    private static final int INSPECTION_MEDIA_MODE_TABLE = 1002;

    private LinearLayout tableQuestionView;
    private LinearLayout rowsContainer;
    private LayoutInflater inflater;
    private InspectionUtils inspectionUtils = new InspectionUtils();
    /**
     * Set once in init; together with isEditable it decides whether the add and delete buttons are
     * offered.
     */
    private boolean isStatic;

    public InspectionTableView(Context context) {
        super(context);
    }

    public InspectionTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InspectionTableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InspectionTableView(Context context, Question question, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    public void init(Context context, Question question) {
        this.question = question;
        this.mContext = context;
        inflater = LayoutInflater.from(mContext);
        isStatic = question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId();
        // Null lists are replaced with empty ones on the question itself, so later code can
        // iterate and add without null checks.
        if (question.tableViewRows == null) {
            question.tableViewRows = new ArrayList<>();
        }
        if (question.tableViewColumns == null) {
            question.tableViewColumns = new ArrayList<>();
        }
        tableQuestionView = (LinearLayout) inflate(mContext, R.layout.question_table, this);
        rowsContainer = (LinearLayout) tableQuestionView.findViewById(R.id.table_rows_container);
        View addRow = tableQuestionView.findViewById(R.id.add_table_row);
        // Adding works only on editable, non-static tables; otherwise the button is set to GONE,
        // so onClick never sees add_table_row.
        if (isEditable && !isStatic) {
            addRow.setOnClickListener(this);
        } else {
            addRow.setVisibility(GONE);
        }
        setQuestionString(tableQuestionView);
        refreshTableView();
        setupMediaActions();
    }

    private void setupMediaActions() {
        image = (ImageButton) tableQuestionView.findViewById(R.id.inspection_picture_action);
        voice = (ImageButton) tableQuestionView.findViewById(R.id.inspection_voice_action);
        video = (ImageButton) tableQuestionView.findViewById(R.id.inspection_video_action);
        comments = (ImageButton) tableQuestionView.findViewById(R.id.inspection_comments_action);
        addContent = (ImageButton) tableQuestionView.findViewById(R.id.inspection_add_content);

        image.setOnClickListener(this);
        voice.setOnClickListener(this);
        video.setOnClickListener(this);
        comments.setOnClickListener(this);
        addContent.setOnClickListener(this);

        if (question.isFailedQuestion) {
            setFailedBg();
        }
        refreshMediaActions();
    }

    /**
     * Redraws every row from the question, e.g. after the row media screen closes.
     */
    public void refreshTableView() {
        // Every row view is discarded and rebuilt, so row numbers stay consecutive. For example,
        // after deleting row 2 of 3, the old row 3 is labelled row 2.
        rowsContainer.removeAllViews();
        for (int i = 0; i < question.tableViewRows.size(); i++) {
            rowsContainer.addView(getRowView(question.tableViewRows.get(i), i));
        }
        // A table counts as answered as soon as it has one row, whatever its cells contain.
        question.isAnswered = question.tableViewRows.size() > 0;
    }

    private View getRowView(final TableViewRows row, int index) {
        // Missing attachments and answer lists are created on the row model itself, so the media
        // count and getAnswer below never see null.
        if (row.attachments == null) {
            row.attachments = new Attachments();
        }
        if (row.tableViewAnswers == null) {
            row.tableViewAnswers = new ArrayList<>();
        }
        LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.table_row_item, rowsContainer, false);
        TextView rowTitle = (TextView) rowView.findViewById(R.id.table_row_title);
        // The number is 1-based and formatted with a fixed English locale; index 0 shows the
        // table_row string followed by 1.
        rowTitle.setText(String.format(Locale.ENGLISH, "%s %d", mContext.getString(R.string.table_row), index + 1));

        ImageButton rowMedia = (ImageButton) rowView.findViewById(R.id.table_row_media);
        // The icon switches to the added variant when the row has at least one image, video or
        // audio.
        int count = row.attachments.images.size() + row.attachments.videos.size() + row.attachments.audios.size();
        rowMedia.setImageResource(count > 0 ? R.drawable.pictures_added_drawable : R.drawable.pictures_drawable);
        rowMedia.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The media button works in read-only mode too. Session is filled before
                // startMediaActivity is called with page 0 and the table mode.
                Session.setCurrentQuestion(InspectionTableView.this);
                Session.setInspectionTableRow(row);
                startMediaActivity(0, INSPECTION_MEDIA_MODE_TABLE);
            }
        });

        ImageButton deleteRow = (ImageButton) rowView.findViewById(R.id.table_row_delete);
        if (isEditable && !isStatic) {
            deleteRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteRow(row);
                }
            });
        } else {
            deleteRow.setVisibility(GONE);
        }

        LinearLayout cells = (LinearLayout) rowView.findViewById(R.id.table_row_cells);
        // One cell per column, in column order, so every row has as many cells as the question has
        // columns.
        for (TableViewColoumns column : question.tableViewColumns) {
            cells.addView(getCellView(row, column, cells));
        }
        return rowView;
    }

    private View getCellView(final TableViewRows row, TableViewColoumns column, LinearLayout cells) {
        LinearLayout cellView = (LinearLayout) inflater.inflate(R.layout.table_cell_item, cells, false);
        TextView label = (TextView) cellView.findViewById(R.id.table_cell_label);
        EditText entry = (EditText) cellView.findViewById(R.id.table_cell_entry);
        ImageView signature = (ImageView) cellView.findViewById(R.id.table_cell_signature);
        label.setText(column.columnName);

        // Fetching the answer also creates it if the row lacks one for this column, so drawing a
        // row can add to the model.
        final TableViewAnswers answer = getAnswer(row, column);
        // Signature columns hide the text entry and show an image instead; when editable, tapping
        // it opens SignatureActivity for this row.
        if (column.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
            entry.setVisibility(GONE);
            signature.setVisibility(VISIBLE);
            loadSignature(signature, answer.signatureLocalUrl, answer.answer);
            if (isEditable) {
                signature.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addSignature(row);
                    }
                });
            }
        } else {
            // Text and multi-line text columns get plain text input; other column types keep the
            // input type from the layout.
            if (column.questionTypeId == QuestionTypes.TEXT.getQuestionTypeId()
                    || column.questionTypeId == QuestionTypes.MULTI_LINE_TEXT.getQuestionTypeId()) {
                entry.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            entry.setText(answer.answer);
            if (isEditable) {
                entry.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            String value = ((EditText) v).getText().toString();
                            // answer is the object kept in the row, so writing to it updates the
                            // question directly. A null answer compares as empty, so leaving an
                            // untouched empty cell saves nothing. Any change is stored without
                            // validation, then clearSign runs before saveInspection.
                            if (!value.equals(answer.answer == null ? "" : answer.answer)) {
                                answer.answer = value;
                                clearSign();
                                saveInspection();
                            }
                        }
                    }
                });
            } else {
                entry.setEnabled(false);
            }
        }
        return cellView;
    }

    /**
     * The row's answer for the column, created (and kept in the row) when the row has none yet.
     */
    private TableViewAnswers getAnswer(TableViewRows row, TableViewColoumns column) {
        // Matching is by the column's accountInspectionModelTableViewColumnId; a new answer
        // carries only that id until a value is written.
        TableViewAnswers answer = inspectionUtils.getAnswerForColumnInRow(row.tableViewAnswers, column.accountInspectionModelTableViewColumnId);
        if (answer == null) {
            answer = new TableViewAnswers();
            answer.accountInspectionModelTableViewColumnId = column.accountInspectionModelTableViewColumnId;
            row.tableViewAnswers.add(answer);
        }
        return answer;
    }

    private void loadSignature(ImageView imageView, String localUrl, String remote) {
        // A local path takes priority over the remote key. If the local path is set but the file
        // is gone, nothing is loaded, even when a remote key exists.
        if (!TextUtils.isEmpty(localUrl)) {
            File imagePath = new File(localUrl);
            if (imagePath.exists()) {
                // NO_CACHE skips Picasso's memory cache, so a signature file rewritten at the same
                // path is shown fresh instead of from memory.
                Picasso.get()
                        .load(imagePath)
                        .fit().centerInside().memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(imageView);
            }
        } else if (!TextUtils.isEmpty(remote)) {
            // The remote value is a storage key. It is fetched through a pre-signed URL, with the
            // loading placeholder shown until the download ends.
            Uri imageFileUri = Uri.parse(new YottaStorageService(mContext).getPreSignedUrl(remote).toString());
            Picasso.get()
                    .load(imageFileUri.toString())
                    .fit()
                    .placeholder(R.drawable.ic_loading)
                    .centerInside()
                    .into(imageView);
        }
    }

    /**
     * Registers this view and the row in Session before opening SignatureActivity;
     * updateSignature receives the resulting path.
     */
    private void addSignature(TableViewRows row) {
        Session.setCurrentQuestion(this);
        Session.setInspectionTableRow(row);
        Intent signIntent = new Intent(mContext, SignatureActivity.class);
        // The signature_type extra marks this as a table signature; updateSignature then relies on
        // the row left in Session.
        signIntent.putExtra("signature_type", YottaConstants.INSPECTION_TABLE_SIGNATURE);
        mContext.startActivity(signIntent);
    }

    /**
     * Stores a new signature file in the signature cell of the row held in Session.
     */
    public void updateSignature(String path) {
        // The column is found by the SIGNATURE question type. With no such column, or no row in
        // Session, the call does nothing.
        TableViewColoumns column = inspectionUtils.getColumnForQuestiontype(question.tableViewColumns, QuestionTypes.SIGNATURE.getQuestionTypeId());
        TableViewRows row = Session.getInspectionTableRow();
        if (column != null && row != null) {
            TableViewAnswers answer = getAnswer(row, column);
            // The previous local file is deleted only when the new path differs, so a signature
            // rewritten at the same path keeps its file.
            if (!TextUtils.isEmpty(answer.signatureLocalUrl) && !answer.signatureLocalUrl.equals(path)) {
                new File(answer.signatureLocalUrl).delete();
            }
            answer.signatureLocalUrl = path;
            // The remote key is cleared so the cell refers only to the new local file.
            answer.answer = null;
            clearSign();
            saveInspection();
            // The rebuild reloads the signature image from the new path.
            refreshTableView();
        }
    }

    private void addRow() {
        // A new row starts with empty attachments and answers; its cell answers appear when
        // refreshTableView draws it.
        TableViewRows row = new TableViewRows();
        row.attachments = new Attachments();
        row.tableViewAnswers = new ArrayList<>();
        question.tableViewRows.add(row);
        refreshTableView();
        clearSign();
        saveInspection();
    }

    /**
     * Removes the row with its local media and signature files.
     */
    private void deleteRow(TableViewRows row) {
        // Images, videos and audios are pooled so one loop deletes every local media file of the
        // row; items without a local path are left alone.
        List<Media> media = new ArrayList<>();
        media.addAll(row.attachments.images);
        media.addAll(row.attachments.videos);
        media.addAll(row.attachments.audios);
        for (Media item : media) {
            if (!TextUtils.isEmpty(item.localPath)) {
                new File(item.localPath).delete();
            }
        }
        for (TableViewAnswers answer : row.tableViewAnswers) {
            if (!TextUtils.isEmpty(answer.signatureLocalUrl)) {
                new File(answer.signatureLocalUrl).delete();
            }
        }
        // The row is removed from the model as an object, then the rebuild renumbers the rows that
        // remain.
        question.tableViewRows.remove(row);
        refreshTableView();
        clearSign();
        saveInspection();
    }

    @Override
    public void onClick(View v) {
        // Only the add button is handled here; every click still goes on to super.onClick, since
        // this view is also the listener of the media buttons.
        if (v.getId() == R.id.add_table_row) {
            addRow();
        }
        super.onClick(v);
    }

    @Override
    protected void setFailedBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // getDrawable on Context needs API 21; older releases use setBackgroundResource with
            // the same drawable.
            rowsContainer.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            rowsContainer.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        // Id 0 clears the failed background.
        rowsContainer.setBackgroundResource(0);
    }
}

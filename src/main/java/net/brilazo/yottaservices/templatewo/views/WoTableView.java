/*
 * Shows a table question as a vertical list of row views, built from the question's tableViewRows
 * and tableViewColumns with one cell per column in each row. Every edit goes into the question's
 * own row and answer objects and is followed by saveWorkOrder. Adding or deleting a row rebuilds
 * the list through refreshTableView before saving, so the isAnswered flag it sets is current when
 * the order is saved. Media and signatures are handled in other activities: this view and the row
 * are put in Session first. A signature comes back through updateSignature, which relies on the
 * row still held in Session and on signatureColumn.
 */
package net.brilazo.yottaservices.templatewo.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import net.brilazo.yottaservices.Session;
import net.brilazo.yottaservices.activities.SignatureActivity;
import net.brilazo.yottaservices.aws.YottaStorageService;
import net.brilazo.yottaservices.enums.QuestionTypes;
import net.brilazo.yottaservices.templatewo.WorkorderUtils;
import net.brilazo.yottaservices.templatewo.activities.WoMediaActivity;
import net.brilazo.yottaservices.templatewo.model.Media;
import net.brilazo.yottaservices.templatewo.model.TableViewAnswers;
import net.brilazo.yottaservices.templatewo.model.TableViewColoumns;
import net.brilazo.yottaservices.templatewo.model.TableViewRows;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestion;
import net.brilazo.yottaservices.utils.YottaConstants;

/**
 * Table question (TABLE_VIEW). Each row shows one cell per column: a label for a LABEL column,
 * the signature image for a SIGNATURE column, otherwise a text entry. Every row has its own media
 * (media screen in table flow); rows can be added and deleted while the question is editable.
 */
public class WoTableView extends WoBaseQuestionView {

    protected LinearLayout tableQuestionView;
    /**
     * Holds only row views; refreshTableView empties and refills it on every change.
     */
    protected LinearLayout rowsContainer;
    protected LayoutInflater inflater;
    /**
     * Finds an answer by column id and a column by question type.
     */
    protected WorkorderUtils workorderUtils = new WorkorderUtils();
    /**
     * Fixed rows: no rows are added or deleted.
     */
    protected boolean isFixedRows;
    /**
     * Signature column of the cell last tapped for signing.
     */
    private TableViewColoumns signatureColumn;

    /**
     * Context-only and XML constructors do not run init, so no table is built on such an instance.
     */
    public WoTableView(Context context) {
        super(context);
    }

    public WoTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Free-form table: isFixedRows keeps its default false, so rows can be added and deleted while
     * the question is editable.
     */
    public WoTableView(Context context, TemplateQuestion question) {
        super(context, question);
        init();
    }

    protected WoTableView(Context context, TemplateQuestion question, boolean isFixedRows) {
        super(context, question);
        // Set before init, which reads it to hide the add button and, through the row views, the
        // delete buttons.
        this.isFixedRows = isFixedRows;
        init();
    }

    protected void init() {
        inflater = LayoutInflater.from(mContext);
        // Null lists are replaced with empty ones in the question itself, so later loops and adds
        // work on lists that are saved with the order.
        if (question.tableViewRows == null) {
            question.tableViewRows = new ArrayList<>();
        }
        if (question.tableViewColumns == null) {
            question.tableViewColumns = new ArrayList<>();
        }
        tableQuestionView = (LinearLayout) inflate(mContext, R.layout.wo_question_table, this);
        rowsContainer = tableQuestionView.findViewById(R.id.wo_table_rows_container);
        View addRow = tableQuestionView.findViewById(R.id.wo_add_table_row);
        // The add button works only for an editable, free-form table; otherwise it is removed from
        // the layout, not just disabled.
        if (question.isEditable && !isFixedRows) {
            addRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addRow();
                }
            });
        } else {
            addRow.setVisibility(GONE);
        }
        setQuestionString(tableQuestionView);
        refreshTableView();
    }

    /**
     * Redraws every row from the question, e.g. after the row media screen closes.
     */
    public void refreshTableView() {
        // Rebuilding every row also renumbers the titles: after row 2 of 3 is deleted, the former
        // row 3 shows as 2.
        rowsContainer.removeAllViews();
        for (int i = 0; i < question.tableViewRows.size(); i++) {
            rowsContainer.addView(getRowView(question.tableViewRows.get(i), i));
        }
        // Answered means at least one row exists, whatever the cells hold: zero rows gives false,
        // and one empty row gives true.
        question.isAnswered = question.tableViewRows.size() > 0;
    }

    private View getRowView(final TableViewRows row, int index) {
        LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.wo_table_row_item, rowsContainer, false);
        TextView rowTitle = rowView.findViewById(R.id.wo_table_row_title);
        // Titles count from 1, so index 2 shows the table_row string followed by 3. Locale.ENGLISH
        // keeps the digits ASCII whatever the device locale is.
        rowTitle.setText(String.format(Locale.ENGLISH, "%s %d", mContext.getString(R.string.table_row), index + 1));

        ImageButton rowMedia = rowView.findViewById(R.id.wo_table_row_media);
        // The camera icon switches to its enabled image once the row holds any media of any kind,
        // before or after.
        rowMedia.setImageResource(getMediaCount(row) > 0 ? R.drawable.ic_fab_camera_enabled : R.drawable.ic_fab_camera_disabled);
        rowMedia.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This view and the row are handed over through Session, so the media screen works
                // on the same row object this view draws.
                Session.setCurrentTemplateQuestion(WoTableView.this);
                Session.setWoTableRow(row);
                Intent intent = new Intent(mContext, WoMediaActivity.class);
                intent.putExtra("INSPECTION_MEDIA_FLOW", WoMediaActivity.MEDIA_MODE_TABLE);
                intent.putExtra("IS_EDIT_MODE", question.isEditable);
                intent.putExtra("WORK_ORDER_MEDIA_MODE", 0);
                mContext.startActivity(intent);
            }
        });

        ImageButton deleteRow = rowView.findViewById(R.id.wo_table_row_delete);
        // Same rule as the add button: the delete button appears only for an editable table with
        // free rows.
        if (question.isEditable && !isFixedRows) {
            deleteRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteRow(row);
                }
            });
        } else {
            deleteRow.setVisibility(GONE);
        }

        LinearLayout cells = rowView.findViewById(R.id.wo_table_row_cells);
        // Cells follow the question's column order, so every row lists its cells in the same
        // order.
        for (TableViewColoumns column : question.tableViewColumns) {
            cells.addView(getCellView(row, column, cells));
        }
        return rowView;
    }

    /**
     * Sums the before and after lists of images, videos and audios; the attachments object and
     * each of those six lists must be non-null.
     */
    private int getMediaCount(TableViewRows row) {
        return row.attachments.images.before.size() + row.attachments.images.after.size()
                + row.attachments.videos.before.size() + row.attachments.videos.after.size()
                + row.attachments.audios.before.size() + row.attachments.audios.after.size();
    }

    private View getCellView(final TableViewRows row, TableViewColoumns column, LinearLayout cells) {
        LinearLayout cellView = (LinearLayout) inflater.inflate(R.layout.wo_table_cell_item, cells, false);
        TextView label = cellView.findViewById(R.id.wo_table_cell_label);
        EditText entry = cellView.findViewById(R.id.wo_table_cell_entry);
        ImageView signature = cellView.findViewById(R.id.wo_table_cell_signature);
        label.setText(column.columnName);

        // Fetched or created before the branch, so both signature and text cells write into an
        // answer that is already part of the row.
        final TableViewAnswers answer = getAnswer(row, column);
        if (column.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
            entry.setVisibility(GONE);
            signature.setVisibility(VISIBLE);
            // Signature cells show only the image; tapping it starts signing only when the
            // question is editable.
            loadSignature(signature, answer.signatureLocalUrl, answer.answer);
            if (question.isEditable) {
                signature.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Remembered because the signed file arrives later through
                        // updateSignature, which must know which signature column was tapped.
                        signatureColumn = column;
                        addSignature(row);
                    }
                });
            }
        } else {
            entry.setText(answer.answer);
            // LABEL cells hold the fixed row names.
            if (question.isEditable && column.questionTypeId != QuestionTypes.LABEL.getQuestionTypeId()) {
                if (column.questionTypeId != QuestionTypes.TEXT.getQuestionTypeId()
                        && column.questionTypeId != QuestionTypes.MULTI_LINE_TEXT.getQuestionTypeId()) {
                    // Any column type other than TEXT and MULTI_LINE_TEXT gets a decimal number
                    // keypad, so a measurement cell accepts 12.5 but no letters.
                    entry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                entry.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // The answer is written when the field loses focus, not on each keystroke,
                        // so one save covers a whole edit.
                        if (!hasFocus) {
                            String value = ((EditText) v).getText().toString();
                            // A null answer counts as empty: leaving an untouched blank cell saves
                            // nothing, while typing 7 into it stores "7" and saves once.
                            if (!value.equals(answer.answer == null ? "" : answer.answer)) {
                                answer.answer = value;
                                saveWorkOrder();
                            }
                        }
                    }
                });
            } else {
                // This is either a read-only question or a LABEL cell, so the text is shown but
                // cannot be edited.
                entry.setEnabled(false);
            }
        }
        return cellView;
    }

    /**
     * The row's answer for the column, created (and kept in the row) when the row has none yet.
     */
    private TableViewAnswers getAnswer(TableViewRows row, TableViewColoumns column) {
        TableViewAnswers answer = workorderUtils.getAnswerForColumnInRow(row.tableViewAnswers, column.accountTemplateTableViewColumnId);
        // A row that lacks an answer for this column gets one now, added to the row so later edits
        // are kept with the order.
        if (answer == null) {
            answer = new TableViewAnswers(column);
            row.tableViewAnswers.add(answer);
        }
        return answer;
    }

    private void loadSignature(ImageView imageView, String localUrl, String remote) {
        // A non-empty local path takes precedence over the remote key; in that case no remote
        // image is requested, even when the local file is absent.
        if (!TextUtils.isEmpty(localUrl)) {
            File imagePath = new File(localUrl);
            if (imagePath.exists()) {
                // NO_CACHE bypasses Picasso's memory cache, so a file rewritten at the same path
                // shows its new content.
                Picasso.get().load(imagePath).fit().centerInside().memoryPolicy(MemoryPolicy.NO_CACHE).into(imageView);
            }
        } else if (!TextUtils.isEmpty(remote)) {
            // The stored answer is a storage key; YottaStorageService turns it into a pre-signed
            // URL, and a loading placeholder shows until the download completes.
            Uri imageFileUri = Uri.parse(new YottaStorageService(mContext).getPreSignedUrl(remote).toString());
            Picasso.get().load(imageFileUri.toString()).fit().placeholder(R.drawable.ic_loading)
                    .centerInside().into(imageView);
        }
    }

    /**
     * Registers this view and the row in Session before opening SignatureActivity;
     * updateSignature receives the resulting path.
     */
    private void addSignature(TableViewRows row) {
        Session.setCurrentTemplateQuestion(this);
        Session.setWoTableRow(row);
        Intent signIntent = new Intent(mContext, SignatureActivity.class);
        signIntent.putExtra("signature_type", YottaConstants.WORKORDER_TABLE_SIGNATURE);
        mContext.startActivity(signIntent);
    }

    /**
     * Stores a new signature file in the signature cell of the row held in Session.
     */
    public void updateSignature(String path) {
        // When no column was tapped, for example because this view was rebuilt during signing, a
        // SIGNATURE-type column is looked up among the question's columns.
        TableViewColoumns column = signatureColumn != null ? signatureColumn
                : workorderUtils.getColumnForQuestiontype(question.tableViewColumns, QuestionTypes.SIGNATURE.getQuestionTypeId());
        // The row comes from Session, set by addSignature; if either lookup yields null, the path
        // is ignored.
        TableViewRows row = Session.getWoTableRow();
        if (column != null && row != null) {
            TableViewAnswers answer = getAnswer(row, column);
            // The previous local file is deleted unless the new path names the same file, so
            // re-signing leaves one file per cell.
            if (!TextUtils.isEmpty(answer.signatureLocalUrl) && !answer.signatureLocalUrl.equals(path)) {
                new File(answer.signatureLocalUrl).delete();
            }
            answer.signatureLocalUrl = path;
            // Clearing answer drops the earlier remote key, so the new local file alone describes
            // the cell.
            answer.answer = null;
            saveWorkOrder();
            refreshTableView();
        }
    }

    private void addRow() {
        TableViewRows row = new TableViewRows();
        // Each new row gets one empty answer per current column, so every cell has an answer to
        // write into.
        for (TableViewColoumns column : question.tableViewColumns) {
            row.tableViewAnswers.add(new TableViewAnswers(column));
        }
        question.tableViewRows.add(row);
        // The refresh runs before saving because it updates isAnswered, which is then stored with
        // the order.
        refreshTableView();
        saveWorkOrder();
    }

    /**
     * Removes the row with its local media and signature files.
     */
    private void deleteRow(TableViewRows row) {
        // All six media lists are gathered so that the row's local files are removed from the
        // device before the row itself is removed.
        List<Media> media = new ArrayList<>();
        media.addAll(row.attachments.images.before);
        media.addAll(row.attachments.images.after);
        media.addAll(row.attachments.videos.before);
        media.addAll(row.attachments.videos.after);
        media.addAll(row.attachments.audios.before);
        media.addAll(row.attachments.audios.after);
        for (Media item : media) {
            // Media items without a local path have no file on the device and are skipped.
            if (!TextUtils.isEmpty(item.localPath)) {
                new File(item.localPath).delete();
            }
        }
        for (TableViewAnswers answer : row.tableViewAnswers) {
            if (!TextUtils.isEmpty(answer.signatureLocalUrl)) {
                new File(answer.signatureLocalUrl).delete();
            }
        }
        // List.remove(Object) matches by equals and removes the first row equal to the tapped one.
        question.tableViewRows.remove(row);
        // As in addRow, the refresh comes before the save; removing the last row therefore stores
        // the question as unanswered.
        refreshTableView();
        saveWorkOrder();
    }
}

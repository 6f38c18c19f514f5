/*
 * Shows the attachments of the project inspection currently held in app state as a grid, and opens
 * one when it is tapped. The project is read from getApp().getProjectInspection(), which
 * ProjectInspectionDetailsActivity stores before it offers the attachments button. A tap turns the
 * attachment's uploadedAttachment key into a pre-signed URL through YottaStorageService and fires
 * an ACTION_VIEW intent. If no app can handle that intent, an indefinite snackbar offers to fetch
 * the file with the system DownloadManager instead.
 */
package net.brilazo.yottaservices.projectInspections.activities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.activities.BaseActivity;
import net.brilazo.yottaservices.aws.YottaStorageService;
import net.brilazo.yottaservices.projectInspections.adapters.ProjectInspectionFilesAdapter;
import net.brilazo.yottaservices.projectInspections.model.Attachment;
import net.brilazo.yottaservices.projectInspections.model.ProjectInspection;
import net.brilazo.yottaservices.utils.YLog;

public class ProjectInspectionAttachmentsActivity extends BaseActivity {

    private List<Attachment> attachments;
    private GridView attachmentsGrid;
    private ProjectInspection currentProject;

    /**
     * The grid position indexes straight into attachments, which matches because the adapter was
     * built from this same list in onCreate.
     */
    private AdapterView.OnItemClickListener attachmentsClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Attachment item = attachments.get(position);
            YLog.d("Selected Url", item.uploadedAttachment);
            YLog.d("Selected Name", item.attachmentName);

            openAttachment(item.uploadedAttachment);
        }
    };

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_project_attachments;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The project must already be in app state; a null here makes the attachments read below
        // throw.
        currentProject = getApp().getProjectInspection();

        attachmentsGrid = findViewById(R.id.pwo_attachments_grid);

        attachments = currentProject.attachments;

        ProjectInspectionFilesAdapter adapter = new ProjectInspectionFilesAdapter(this, attachments);
        attachmentsGrid.setAdapter(adapter);
        attachmentsGrid.setOnItemClickListener(attachmentsClickListener);
    }

    /**
     * The key is an attachment's uploadedAttachment value, and the storage service exchanges it
     * for a pre-signed URL that the viewer or downloader can fetch directly.
     */
    private void openAttachment(String key) {
        YottaStorageService storageService = new YottaStorageService(this);

        // The returned URL object is converted through its string form because Intent and
        // DownloadManager.Request both take a Uri.
        Uri uri = Uri.parse(storageService.getPreSignedUrl(key).toString());

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (checkIfIntentExists(intent)) {
            startActivity(intent);
        }
        else {
            // No app can open the file, offer to download it instead
            showSnackForDownload(uri);
        }
    }

    private void showSnackForDownload(final Uri uri) {
        // LENGTH_INDEFINITE keeps the offer on screen until the user acts on it or it is replaced,
        // anchored to the grid view.
        final Snackbar snackbar = Snackbar.make(attachmentsGrid, R.string.attachment_no_action, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.attachment_download, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();

                // The download uses the same pre-signed Uri with default request settings, so the
                // system chooses where the file goes.
                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                downloadManager.enqueue(request);
            }
        });

        snackbar.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply closes this screen and returns to the project details.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

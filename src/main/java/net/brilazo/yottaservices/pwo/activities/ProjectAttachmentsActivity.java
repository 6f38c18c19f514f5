/*
 * Shows the current project's attachments in a grid and opens the tapped one with an app that can
 * view its URL. If no such app is found, a snackbar offers to queue the URL with the system
 * DownloadManager instead. The project is read from the application object, where
 * ProjectDetailsActivity.updateUI stores it before this screen can be opened. The attachments
 * field is the same list the adapter renders, so a grid position indexes straight into it.
 */
package net.brilazo.yottaservices.pwo.activities;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.activities.BaseActivity;
import net.brilazo.yottaservices.pwo.adapters.PwoAttachmentsAdapter;
import net.brilazo.yottaservices.pwo.model.Attachment;
import net.brilazo.yottaservices.pwo.model.Project;
import net.brilazo.yottaservices.utils.YLog;

public class ProjectAttachmentsActivity extends BaseActivity {

    private GridView attachmentsGrid;

    private Project currentProject;

    private List<Attachment> attachments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The project is read without a null check, so this screen depends on updateUI having
        // stored it first.
        currentProject = getApp().getProjectWo();

        attachmentsGrid = (GridView) findViewById(R.id.pwo_attachments_grid);

        attachments = currentProject.attachments;

        // The adapter and the click listener share one list, which keeps positions aligned.
        attachmentsGrid.setAdapter(new PwoAttachmentsAdapter(this, attachments));
        attachmentsGrid.setOnItemClickListener(attachmentsClickListener);
    }

    private AdapterView.OnItemClickListener attachmentsClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Attachment selectedAttachment = attachments.get(position);
            YLog.d("Selected Url", selectedAttachment.uploadedAttachment);
            YLog.d("Selected Name", selectedAttachment.attachmentName);
            // Only the uploaded URL is used to open the attachment; the name is logged and nothing
            // more.
            openAttachment(selectedAttachment.uploadedAttachment);
        }
    };

    private void openAttachment(final String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // When checkIfIntentExists reports false, startActivity is not attempted and the download
        // offer is shown instead.
        if(checkIfIntentExists(intent)) {
            startActivity(intent);
        } else {
            showSnackForDownload(url);
        }
    }

    private void showSnackForDownload(final String attachmentPath) {
        // LENGTH_INDEFINITE keeps the offer on screen until the user acts on it or it is
        // dismissed.
        final Snackbar snackbar = Snackbar.make(attachmentsGrid, R.string.attachment_no_action, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.attachment_download, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                DownloadManager mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                Uri downloadUri = Uri.parse(attachmentPath);
                DownloadManager.Request request;
                // DownloadManager.Request throws IllegalArgumentException for URIs that are not
                // http or https, so such a path is logged and nothing is queued.
                try {
                    request = new DownloadManager.Request(downloadUri);
                } catch (IllegalArgumentException e) {
                    YLog.d("Download rejected", attachmentPath);
                    return;
                }
                mgr.enqueue(request);
            }
        });
        snackbar.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes this screen but still lets the base class see the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_project_attachments;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }
}

package net.brilazo.yottaservices.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.utils.Utils;

/**
 * Free drawing on a captured photo. Save writes the drawn picture back over IMAGE_PATH, stamped
 * with the IMAGE_WARTER_MARK_DETAILS lines when the caller sent them (null means no watermark).
 * Leaving without saving keeps the file as it was.
 */
public class ImageEditActivity extends BaseActivity implements View.OnClickListener {

    private String imagePath;
    private String[] watermarkDetails;
    private SignatureActivity.DrawingView drawingView;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_image_edit;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle(R.string.edit_image);

        imagePath = getIntent().getStringExtra("IMAGE_PATH");
        watermarkDetails = getIntent().getStringArrayExtra("IMAGE_WARTER_MARK_DETAILS");

        Bitmap picture = null;
        if (imagePath != null && new File(imagePath).exists()) {
            DisplayMetrics display = getResources().getDisplayMetrics();
            picture = Utils.decodeScaledDownBitmap(imagePath, display.widthPixels, display.heightPixels);
        }
        if (picture == null) {
            shortToast(R.string.image_not_available);
            finish();
            return;
        }
        drawingView = new SignatureActivity.DrawingView(this, picture);
        ((FrameLayout) findViewById(R.id.image_edit_container)).addView(drawingView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        findViewById(R.id.image_edit_clear).setOnClickListener(this);
        findViewById(R.id.image_edit_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.image_edit_clear) {
            drawingView.clear();
        } else if (view.getId() == R.id.image_edit_save) {
            Utils.saveMarkedImage(imagePath, drawingView.getBitmap(), false, watermarkDetails);
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

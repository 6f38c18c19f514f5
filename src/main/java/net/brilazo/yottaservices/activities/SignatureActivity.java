package net.brilazo.yottaservices.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.Session;
import net.brilazo.yottaservices.utils.YottaConstants;
import net.brilazo.yottaservices.templatewo.views.WoTableView;
import net.brilazo.yottaservices.inspection.views.InspectionTableView;
import net.brilazo.yottaservices.inspection.views.SignatureQuestionView;
import net.brilazo.yottaservices.templatewo.views.WoSignatureQuestionView;
import net.brilazo.yottaservices.utils.MediaUtils;
import net.brilazo.yottaservices.utils.YLog;

/**
 * Signature pad. Save writes the drawing as a PNG into a new signature file (MediaUtils type 4)
 * and hands the path back by "signature_type": 12004 to the inspection SignatureQuestionView kept
 * in Session, 12003 to the work order WoSignatureQuestionView kept in Session, 12005 and 12006 to
 * the inspection and work order table views kept in Session, and otherwise as the
 * result code 12002 with the path in "sign_path" (SendInspectionFragment, ProfileActivity).
 */
public class SignatureActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = SignatureActivity.class.getSimpleName();
    public static final int INSPECTION_SIGNATURE = 12004;
    public static final int WO_SIGNATURE = 12003;
    public static final int SIGNATURE_RESULT_CODE = 12002;

    private DrawingView signaturePad;
    private int signatureType;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_signature;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle(R.string.title_activity_signature);
        signatureType = getIntent().getIntExtra("signature_type", 0);

        signaturePad = new DrawingView(this, null);
        ((FrameLayout) findViewById(R.id.signature_pad_container)).addView(signaturePad,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        findViewById(R.id.signature_clear).setOnClickListener(this);
        findViewById(R.id.signature_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.signature_clear) {
            signaturePad.clear();
        } else if (view.getId() == R.id.signature_save) {
            saveSignature();
        }
    }

    private void saveSignature() {
        if (!signaturePad.hasDrawing()) {
            shortToast(R.string.signature_empty);
            return;
        }
        File signFile = MediaUtils.createFile(this, 4);
        if (signFile == null) {
            shortToast(R.string.signature_save_failed);
            return;
        }
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(signFile))) {
            signaturePad.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            YLog.e(TAG, "saveSignature() " + e.getMessage());
            shortToast(R.string.signature_save_failed);
            return;
        }
        String path = signFile.getAbsolutePath();
        if (signatureType == INSPECTION_SIGNATURE) {
            ((SignatureQuestionView) Session.getCurrentQuestion()).updateSignature(path);
        } else if (signatureType == WO_SIGNATURE) {
            ((WoSignatureQuestionView) Session.getCurrentWoQuestion()).updateSignature(path);
        } else if (signatureType == YottaConstants.INSPECTION_TABLE_SIGNATURE) {
            ((InspectionTableView) Session.getCurrentQuestion()).updateSignature(path);
        } else if (signatureType == YottaConstants.WORKORDER_TABLE_SIGNATURE) {
            ((WoTableView) Session.getCurrentWoQuestion()).updateSignature(path);
        } else {
            Intent result = new Intent();
            result.putExtra("sign_path", path);
            setResult(SIGNATURE_RESULT_CODE, result);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finger drawing straight into a bitmap. Without a picture the bitmap is a white page the size
     * of the view; with one, the strokes go into a copy of that picture, shown scaled to fit, so
     * getBitmap returns it at its own size.
     */
    public static class DrawingView extends View {

        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path stroke = new Path();
        private final Matrix toView = new Matrix();
        private final Matrix toBitmap = new Matrix();
        private final Bitmap picture;
        private Bitmap bitmap;
        private Canvas bitmapCanvas;
        private boolean drawn;

        public DrawingView(Context context, Bitmap picture) {
            super(context);
            this.picture = picture;
            strokePaint.setColor(picture == null ? Color.BLACK : Color.RED);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeWidth(picture == null ? 6f : 10f);
            if (picture != null) {
                setBitmap(picture.copy(Bitmap.Config.ARGB_8888, true));
            }
        }

        private void setBitmap(Bitmap newBitmap) {
            bitmap = newBitmap;
            bitmapCanvas = new Canvas(bitmap);
            updateMatrix();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // A blank page follows the view size until something is drawn on it.
            if (picture == null && !drawn && w > 0 && h > 0) {
                Bitmap page = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                page.eraseColor(Color.WHITE);
                setBitmap(page);
            }
            updateMatrix();
        }

        private void updateMatrix() {
            if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            toView.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            toView.invert(toBitmap);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, toView, null);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (bitmapCanvas == null) {
                return false;
            }
            float[] point = new float[]{event.getX(), event.getY()};
            toBitmap.mapPoints(point);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    stroke.reset();
                    stroke.moveTo(point[0], point[1]);
                    return true;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    stroke.lineTo(point[0], point[1]);
                    bitmapCanvas.drawPath(stroke, strokePaint);
                    drawn = true;
                    invalidate();
                    return true;
                default:
                    return false;
            }
        }

        public boolean hasDrawing() {
            return drawn && bitmap != null;
        }

        /**
         * Wipes the strokes: back to a white page, or back to the picture as it came.
         */
        public void clear() {
            if (bitmap == null) {
                return;
            }
            if (picture == null) {
                bitmap.eraseColor(Color.WHITE);
            } else {
                bitmapCanvas.drawBitmap(picture, 0, 0, null);
            }
            drawn = false;
            invalidate();
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}

/*
 * Renders an image question by loading the picture referenced by the first possible answer. The
 * answer's description is used as a storage key, turned into a pre-signed URL by
 * YottaStorageService, and handed to Picasso. Picasso shows a loading placeholder and then fits
 * the image centered inside the view.
 */
package net.brilazo.yottaservices.templatewo.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.aws.YottaStorageService;
import net.brilazo.yottaservices.templatewo.model.PossibleAnswer;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestion;

/**
 * Handles image question element/view
 */
public class WoImageQuestionView extends WoBaseQuestionView {
    public static final int WO_SIGNATURE_REQUEST_CODE = 12003;

    private ImageView image;
    private LinearLayout imageLayout;

    private ArrayList<PossibleAnswer> answers = new ArrayList<>();

    public WoImageQuestionView(Context context) {
        super(context);
        init();
    }

    public WoImageQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WoImageQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WoImageQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        this.init();
    }


    public void init(){
        imageLayout = (LinearLayout) inflate(mContext, R.layout.wo_question_image, this);
        image = imageLayout.findViewById(R.id.question_image);

        setQuestionString(imageLayout);
        setImageView();
    }

    /**
     * Only the first possible answer is read; a null or empty list leaves the image view as the
     * layout defines it.
     */
    private void setImageView() {
        if(this.question.possibleAnswers!=null && this.question.possibleAnswers.size()>0){
            PossibleAnswer possibleAnswer = this.question.possibleAnswers.get(0);

            this.loadImage(this.image,
                    possibleAnswer.description);
        }
    }

    private void loadImage(ImageView image, String media) {
        // A null or empty key skips loading entirely, so no placeholder is shown either.
        if(!TextUtils.isEmpty(media)) {

            YottaStorageService storageService = new YottaStorageService(this.mContext);
                Uri uri = Uri.parse(storageService.getPreSignedUrl(media).toString());

                // fit defers loading until the view has been measured and scales the image to the
                // view's size; centerInside keeps the whole image visible within those bounds.
                Picasso.get().load(uri.toString())
                        .fit()
                        .placeholder(R.drawable.ic_loading)
                        .centerInside()
                        .into(image);
        }
    }

    /**
     * Picasso transformation that crops a bitmap to its centered square. For a 400 by 300 source,
     * size is 300, x is 50 and y is 0, so 50 pixels are cut from each side.
     */
    public class CropSquareTransformation implements Transformation {
        @Override public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            Bitmap result = Bitmap.createBitmap(source, x, y, size, size);
            // createBitmap can return the source itself when no crop is needed, and Picasso
            // expects the input to be recycled only when a new bitmap is returned.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        /**
         * Key Picasso uses to tell this transformation apart when caching results.
         */
        @Override public String key() { return "square()"; }
    }
}

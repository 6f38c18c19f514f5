/*
 * Shows a remote image and takes no answer. init inflates the image layout, sets the question text
 * and loads the picture once. The storage key in the first possible answer becomes a pre-signed
 * URL through YottaStorageService, and Picasso fetches it into the ImageView. refresh and the
 * background hooks do nothing, so the image is loaded only in init.
 */
package net.brilazo.yottaservices.inspection.views;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.aws.YottaStorageService;
import net.brilazo.yottaservices.inspection.model.PossibleAnswer;
import net.brilazo.yottaservices.model.Question;

/**
 * Shows the image of an image question; nothing is answered. The first possible answer's
 * description holds the image's storage key, as in the work-order image question.
 */
public class ImageQuestionView extends BaseQuestionView {

    private LinearLayout imageLayout;
    private ImageView questionImage;

    public ImageQuestionView(Context context) {
        super(context);
    }

    public ImageQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    public void init(Context context, Question question) {
        this.question = question;
        this.mContext = context;
        // With this view as root, inflate attaches question_image to it and returns the root;
        // findViewById then searches the attached layout.
        imageLayout = (LinearLayout) inflate(mContext, R.layout.question_image, this);
        questionImage = (ImageView) imageLayout.findViewById(R.id.question_image);
        setQuestionString(imageLayout);
        setImageView();
    }

    private void setImageView() {
        // Nothing is loaded when there are no possible answers or the first one has an empty
        // description; the ImageView then keeps what the layout gives it.
        if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
            PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(0);
            if (!TextUtils.isEmpty(possibleAnswer.description)) {
                YottaStorageService storageService = new YottaStorageService(mContext);
                // The pre-signed URL is turned into a string for Picasso. The loading drawable
                // shows until the download ends, and fit with centerInside scales the image to the
                // ImageView's bounds without cropping.
                Uri uri = Uri.parse(storageService.getPreSignedUrl(possibleAnswer.description).toString());
                Picasso.get().load(uri.toString())
                        .fit()
                        .placeholder(R.drawable.ic_loading)
                        .centerInside()
                        .into(questionImage);
            }
        }
    }

    @Override
    public void refresh() {
    }

    @Override
    protected void setFailedBg() {
    }

    @Override
    protected void resetQuestionBg() {
    }
}

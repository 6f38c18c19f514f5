/*
 * Shows an attachments question whose only answer is the media attached to it. init wires the
 * picture, voice and video buttons to the inherited click handling, marks a failed question's
 * background, and then recomputes the answered state from the attachment lists; the background
 * overrides paint or clear the whole question view.
 */
package net.brilazo.yottaservices.inspection.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.model.Question;

/**
 * Attachments question: answered by attaching pictures, videos or audio (picked from the gallery
 * as well as captured). It has no comments or action menu.
 */
public class AttachementsQuestionView extends BaseQuestionView {

    private LinearLayout attachmentsView;

    public AttachementsQuestionView(Context context) {
        super(context);
    }

    public AttachementsQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachementsQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AttachementsQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    public void init(Context context, Question question) {
        this.question = question;
        this.mContext = context;
        // With this view as root, inflate attaches the layout and returns this view itself, so
        // attachmentsView is the question view and its background covers the whole question.
        attachmentsView = (LinearLayout) inflate(mContext, R.layout.question_attachments, this);
        setQuestionString(attachmentsView);

        image = (ImageButton) attachmentsView.findViewById(R.id.inspection_picture_action);
        voice = (ImageButton) attachmentsView.findViewById(R.id.inspection_voice_action);
        video = (ImageButton) attachmentsView.findViewById(R.id.inspection_video_action);
        image.setOnClickListener(this);
        voice.setOnClickListener(this);
        video.setOnClickListener(this);

        if (question.isFailedQuestion) {
            setFailedBg();
        }
        // Runs after the buttons are looked up and wired, so the answered flag is set from
        // attachments the question already holds when it is shown.
        refreshMediaActions();
    }

    /**
     * The question counts as answered while it holds at least one attachment.
     */
    @Override
    protected void refreshMediaActions() {
        super.refreshMediaActions();
        // Needs attachments and its images, videos and audios lists to be non-null; for example 0
        // images, 0 videos and 1 audio gives true, and once that audio is removed the next refresh
        // gives false.
        question.isAnswered = question.attachments.images.size() > 0
                || question.attachments.videos.size() > 0
                || question.attachments.audios.size() > 0;
    }

    @Override
    protected void setFailedBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            attachmentsView.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            attachmentsView.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        attachmentsView.setBackgroundResource(0);
    }
}

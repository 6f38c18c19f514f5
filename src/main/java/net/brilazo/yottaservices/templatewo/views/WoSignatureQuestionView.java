/*
 * Renders a signature question of a work-order template and keeps its answer in the question's
 * first possible answer. init inflates the layout, hides or disables the name field according to
 * the question flags, and wires listeners only when the question is editable. Tapping the image
 * stores this view in Session and opens SignatureActivity, and updateSignature then records a
 * local file path. The auto-sign link instead records the profile's remote signature key. Both
 * routes rebuild the answer through updateSignatureQuestion, redraw through setImageView and then
 * call saveWorkOrder.
 */
package net.brilazo.yottaservices.templatewo.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.Session;
import net.brilazo.yottaservices.activities.SignatureActivity;
import net.brilazo.yottaservices.aws.YottaStorageService;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.templatewo.model.PossibleAnswer;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestion;

/**
 * Signature question view
 */
public class WoSignatureQuestionView extends WoBaseQuestionView implements View.OnClickListener {

    /**
     * Sent as the signature_type extra when SignatureActivity is launched from addSignature.
     */
    public static final int WO_SIGNATURE_REQUEST_CODE = 12003;
    private LinearLayout signatureLayout;
    private ImageView signature;
    private ArrayList<PossibleAnswer> answers = new ArrayList<PossibleAnswer>();
    private EditText signatureName;
    private LinearLayout signatureNameLayout;
    private TextView autoSign;
    /**
     * Set only by the UserProfile constructor; while it stays null, the auto-sign link is hidden.
     */
    private String profileSignatureUrl;
    private String profileName;

    public WoSignatureQuestionView(Context context) {
        super(context);
        init();
    }

    public WoSignatureQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WoSignatureQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public WoSignatureQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        init();
    }

    public WoSignatureQuestionView(Context context, TemplateQuestion question, UserProfile userProfile) {
        super(context, question);
        if (userProfile != null) {
            this.profileSignatureUrl = userProfile.profileSignature;
            this.profileName = String.format("%s %s", userProfile.firstName, userProfile.lastName);
        }
        // init must run after the profile fields are set, since it reads profileSignatureUrl to
        // decide whether auto-sign is offered.
        init();
    }

    /**
     * Called by every constructor; it reads the question's flags, so question must already be set
     * when it runs.
     */
    public void init() {
        signatureLayout = (LinearLayout) inflate(mContext, R.layout.wo_question_signature, this);
        signatureNameLayout = signatureLayout.findViewById(R.id.wo_signature_name_layout);
        signatureName = signatureLayout.findViewById(R.id.wo_signature_name);
        signature = signatureLayout.findViewById(R.id.question_signature);
        if (!question.isSignatureNameRequired) {
            signatureNameLayout.setVisibility(GONE);
        }

        autoSign = signatureLayout.findViewById(R.id.auto_sign);
        // Auto-sign appears only when the profile has a signature and the question is editable;
        // the sign drawable acts as a prompt until setImageView loads a stored signature over it.
        if (profileSignatureUrl != null && question.isEditable) {
            signature.setImageResource(R.drawable.sign);
            autoSign.setVisibility(View.VISIBLE);
            autoSign.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Passing false marks the URL as a remote key, so it lands in answer, and the
                    // profile name replaces any typed name.
                    updateSignatureQuestion(profileSignatureUrl, false);
                    setImageView();
                    saveWorkOrder();
                }
            });

        } else {
            autoSign.setVisibility(View.GONE);
        }
        if (question.isEditable) {
            // add signature on imageview click
            signature.setOnClickListener(this);

            signatureName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The typed name lives in temperatureAnswer of the first possible answer; if
                    // none exists yet, one is created so the name is kept until a signature
                    // arrives.
                    if (question.possibleAnswers != null
                            && question.possibleAnswers.size() > 0) {
                        // update possible answer object
                        question.possibleAnswers.get(0).temperatureAnswer = editable.toString();
                    } else {
                        // create possible answer to hold the signature name
                        PossibleAnswer possibleAnswer = new PossibleAnswer();
                        possibleAnswer.templateWorkOrderQuestionId = question.templateWorkOrderQuestionId;
                        possibleAnswer.accountTemplateQuestionId = question.accountTemplateQuestionId;
                        possibleAnswer.value = true;
                        possibleAnswer.temperatureAnswer = editable.toString();
                        if (question.possibleAnswers == null) {
                            question.possibleAnswers = new ArrayList<>();
                        }
                        question.possibleAnswers.add(possibleAnswer);
                    }
                }
            });

        } else {
            // disable signature name edittext
            if (question.isSignatureNameRequired) {
                // A read-only question still shows its saved name, but the name can't be edited.
                signatureName.setEnabled(false);
            }
        }

        setQuestionString(signatureLayout);
        setImageView();
    }

    /**
     * Reads only the first possible answer; the question is marked answered exactly when at least
     * one possible answer exists.
     */
    private void setImageView() {
        if (question.possibleAnswers != null
                && question.possibleAnswers.size() > 0) {
            PossibleAnswer possibleAnswer = question.possibleAnswers.get(0);
            // set to imageview
            loadImage(signature, possibleAnswer.signatureLocalUrl, possibleAnswer.answer);
            if (question.isSignatureNameRequired) {
                signatureName.setText(possibleAnswer.temperatureAnswer);
            }
            question.isAnswered = true;
        } else {
            question.isAnswered = false;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the signature image is registered with this listener.
        switch (view.getId()) {
            case R.id.question_signature:
                addSignature();
        }
    }

    private void addSignature() {
        // save this question in the session
        Session.setCurrentTemplateQuestion(this);
        // launch signature activity
        Intent intent = new Intent(mContext, SignatureActivity.class);
        intent.putExtra("signature_type", WO_SIGNATURE_REQUEST_CODE);
        mContext.startActivity(intent);
    }

    /**
     * Records a local signature file path, then redraws and saves; updateSignatureQuestion carries
     * over the name typed earlier.
     */
    public void updateSignature(String signatureUrl) {
        updateSignatureQuestion(signatureUrl, true);

        // set to imageview
        setImageView();
        saveWorkOrder();
    }

    /**
     * Update possible answer with the latest user signature
     *
     * @param signatureUrl - local signature path, or remote signature key when not local
     */
    private void updateSignatureQuestion(String signatureUrl, boolean isLocalSignature) {
        // The name must be read before the list is cleared, or it would be lost with the old
        // answer.
        String signatureName = null;
        if (question.possibleAnswers != null && question.possibleAnswers.size() > 0) {
            signatureName = question.possibleAnswers.get(0).temperatureAnswer;
        }
        if (question.possibleAnswers == null) {
            question.possibleAnswers = new ArrayList<>();
        } else {
            // Clearing leaves exactly one possible answer after this method, so a new signature
            // replaces an earlier one rather than adding to it.
            question.possibleAnswers.clear();
        }
        question.isAnswered = true;
        question.isAnswerValid = true;
        PossibleAnswer possibleAnswer = new PossibleAnswer();
        possibleAnswer.templateWorkOrderQuestionId = question.templateWorkOrderQuestionId;
        possibleAnswer.accountTemplateQuestionId = question.accountTemplateQuestionId;
        possibleAnswer.value = true;

        // Only one of signatureLocalUrl and answer is filled; loadImage checks the local path
        // first.
        if (isLocalSignature) {
            possibleAnswer.signatureLocalUrl = signatureUrl;
        } else {
            possibleAnswer.answer = signatureUrl;
        }

        if (question.isSignatureNameRequired) {
            possibleAnswer.temperatureAnswer = signatureName;
            // Auto-sign uses the profile's first and last name joined by a space, instead of the
            // name typed in the field.
            if (!isLocalSignature) {
                possibleAnswer.temperatureAnswer = profileName;
            }
        }
        question.possibleAnswers.add(possibleAnswer);
    }

    /**
     * Load the local file, or else the pre-signed remote url, using picasso into the target image view
     */
    private void loadImage(ImageView target, String possibleAnsLocalUrl, String possibleAnsUrl) {

        // If a local path is set but the file is missing, nothing is loaded and the remote key is
        // not tried.
        if (!TextUtils.isEmpty(possibleAnsLocalUrl)) {
            File imageFile = new File(possibleAnsLocalUrl);
            if (imageFile.exists()) {
                // MemoryPolicy.NO_CACHE skips Picasso's memory cache, so the file is decoded from
                // disk on every load, even for a path shown before.
                Picasso.get().load(imageFile).fit().centerInside().memoryPolicy(MemoryPolicy.NO_CACHE).into(target);
            }
        } else if (!TextUtils.isEmpty(possibleAnsUrl)) {
            YottaStorageService storageService = new YottaStorageService(mContext);
            // The stored value is a storage key that becomes a pre-signed URL at load time; the
            // loading drawable shows until the download finishes.
            Uri imageUri = Uri.parse(storageService.getPreSignedUrl(possibleAnsUrl).toString());
            Picasso.get().load(imageUri.toString()).fit().placeholder(R.drawable.ic_loading)
                    .centerInside().into(target);
        }
    }
}

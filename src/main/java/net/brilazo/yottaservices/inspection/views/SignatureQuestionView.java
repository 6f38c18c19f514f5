/*
 * Shows a signature question: the signature image, an optional signatory name field and, when a
 * profile signature is known and the view is editable, an auto-sign link. The answer is one
 * PossibleAnswer whose signatureLocalUrl holds a newly drawn file path, whose answer holds a
 * remote key, and whose temperatureAnswer holds the signatory name. Tapping the image stores this
 * view in Session and opens SignatureActivity. updateSignature takes a new local path and
 * auto-sign reuses the profile key; both rebuild the answer through updateSignatureQuestion,
 * reload the image and save.
 */
package net.brilazo.yottaservices.inspection.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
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
import net.brilazo.yottaservices.inspection.model.PossibleAnswer;
import net.brilazo.yottaservices.model.Question;
import net.brilazo.yottaservices.model.UserProfile;

public class SignatureQuestionView extends BaseQuestionView {

    /**
     * Sent to SignatureActivity as the signature_type extra.
     */
    public static final int INSPECTION_SIGNATURE_REQUEST_CODE = 12004;
    private EditText signatureName;
    private String profileSignatureUrl;
    private String profileName;
    private ImageView signature;
    private TextView autoSign;
    private LinearLayout signatureNameLayout;
    
    public SignatureQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public SignatureQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public SignatureQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, null);
    }

    public SignatureQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    /**
     * Profile fields are set before init because init shows the auto-sign link only when
     * profileSignatureUrl is non-null. The name is the first and last name joined by one space.
     */
    public SignatureQuestionView(Context context, Question question, boolean isEditable, UserProfile profile) {
        super(context);
        this.isEditable = isEditable;
        if(profile != null) {
            profileSignatureUrl = profile.profileSignature;
            profileName = String.format("%s %s", profile.firstName, profile.lastName);
        }
        init(context, question);
    }
    
    public void init(Context context, Question question) {
        this.question = question;
        mContext = context;
        LinearLayout signatureView = (LinearLayout) inflate(mContext, R.layout.question_signature, this);
        signatureNameLayout = (LinearLayout)signatureView.findViewById(R.id.inspection_signature_name_layout);
        signatureName = (EditText)signatureView.findViewById(R.id.inspection_signature_name);
        signature = (ImageView)signatureView.findViewById(R.id.question_signature);
        autoSign = (TextView)signatureView.findViewById(R.id.auto_sign);
        if (question == null) {
            return;
        }
        // Until a signature is applied the image shows a placeholder drawable. The auto-sign click
        // stores the profile key as a remote answer, reloads the image, then calls clearSign and
        // saveInspection as the other answer paths do.
        if(profileSignatureUrl != null && isEditable) {
            signature.setImageResource(R.drawable.sign);
            autoSign.setVisibility(View.VISIBLE);
            autoSign.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateSignatureQuestion(profileSignatureUrl, false);
                    setImageView();
                    clearSign();
                    saveInspection();
                }
            });
        }else{
            autoSign.setVisibility(View.GONE);
        }
        updateSignatureName();
        setQuestionString(signatureView);
        setImageView();
    }

    private void updateSignatureName(){
        // A hidden name field still gets the watcher below in editable mode, while read-only mode
        // disables the field only when a name is required.
        if(!question.isSignatureNameRequired){
            signatureNameLayout.setVisibility(View.GONE);
        }
        if(isEditable){
            signature.setOnClickListener(this);
            // The watcher writes every edit into the first answer, creating the list and a
            // selected answer when none exists. It is attached before setImageView sets the saved
            // name, so that setText also passes through here and writes the same value back.
            signatureName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // the signatory name is kept in temperatureAnswer
                    if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
                        question.accountPossibleAnswers.get(0).temperatureAnswer = editable.toString();
                    } else {
                        PossibleAnswer answer = new PossibleAnswer();
                        answer.value = true;
                        answer.temperatureAnswer = editable.toString();
                        if (question.accountPossibleAnswers == null) {
                            question.accountPossibleAnswers = new ArrayList<>();
                        }
                        question.accountPossibleAnswers.add(answer);
                    }
                }
            });
        }else if(question.isSignatureNameRequired){
            signatureName.setEnabled(false);
        }
    } 
    
    

    private void setImageView(){
        // Only the first answer is used; its presence alone marks the question answered and valid,
        // and the saved name is restored only when a name is required.
        if(question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0){
            PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(0);
            loadImage(signature,possibleAnswer.signatureLocalUrl, possibleAnswer.answer);
            question.isAnswered = true;
            question.isAnswerValid = true;
            if(question.isSignatureNameRequired){
                signatureName.setText(possibleAnswer.temperatureAnswer);
            }
        }
    }

    private void loadImage(ImageView imageView, String localUrl, String remote) {
        // A non-empty local path wins: if that file no longer exists nothing is loaded and the
        // remote key is not tried. Local files skip Picasso's memory cache, so a file rewritten at
        // the same path is read again rather than served from the cache.
        if(!TextUtils.isEmpty(localUrl)) {
            File imagePath = new File(localUrl);
            if(imagePath.exists()) {
                Picasso.get()
                        .load(imagePath)
                        .fit().centerInside().memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(imageView);
            }
        }else if(!TextUtils.isEmpty(remote)){
            // A remote key is turned into a URL through YottaStorageService.getPreSignedUrl and
            // loaded with a loading placeholder.
            Uri imageFileUri = Uri.parse(new YottaStorageService(mContext).getPreSignedUrl(remote).toString());
            Picasso.get()
                    .load(imageFileUri.toString())
                    .fit()
                    .placeholder(R.drawable.ic_loading)
                    .centerInside()
                    .into(imageView);
        }
    }

    @Override
    public void onClick(View view) {
        // The base handler runs first for every click; a tap on the signature image then starts
        // capture.
        super.onClick(view);
        if(view.getId() == R.id.question_signature){
            addSignature();
        }
    }

    private void addSignature() {
        // The view is stored in Session before the activity starts; startActivity delivers no
        // result to this view, and updateSignature is the public method that accepts a new file
        // path.
        Session.setCurrentQuestion(this);
        Intent signIntent = new Intent(mContext, SignatureActivity.class);
        signIntent.putExtra("signature_type", INSPECTION_SIGNATURE_REQUEST_CODE);
        mContext.startActivity(signIntent);
    }

    public void updateSignature(String path){
        // Records the path as a new local signature, then reloads the image and saves in the same
        // order as auto-sign.
        updateSignatureQuestion(path, true);
        setImageView();
        clearSign();
        saveInspection();
    }

    private void updateSignatureQuestion(String path, boolean isNewSignature){
        // The name is read before the list is cleared so it can carry over; the old answer is
        // replaced by a fresh one, leaving the list with exactly one answer. When a name is
        // required, a drawn signature keeps the typed name, while auto-sign, which stores the path
        // in answer instead of signatureLocalUrl, takes profileName.
        String signatoryName = null;
        if(question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0){
            signatoryName = question.accountPossibleAnswers.get(0).temperatureAnswer;
            question.accountPossibleAnswers.clear();
        }
        question.isAnswered = true;
        question.isAnswerValid = true;
        PossibleAnswer signature = new PossibleAnswer();
        signature.value = true;
        if(isNewSignature) {
            signature.signatureLocalUrl = path;
        }else{
            signature.answer = path;
        }
        if(question.isSignatureNameRequired) {
            signature.temperatureAnswer = signatoryName;
            if(!isNewSignature)
                signature.temperatureAnswer = profileName;
        }
        if (question.accountPossibleAnswers == null) {
            question.accountPossibleAnswers = new ArrayList<>();
        }
        question.accountPossibleAnswers.add(signature);
    }

    @Override
    protected void setFailedBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The failed marker is drawn behind the signature name row; API 21 and later use
            // Context.getDrawable, older versions setBackgroundResource.
            signatureNameLayout.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            signatureNameLayout.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Passing null or resource 0 removes the marker background entirely.
            signatureNameLayout.setBackground(null);
        } else {
            signatureNameLayout.setBackgroundResource(0);
        }
    }
}

/*
 * Shows an inspection's questions in a scrolling list. setInspectionContent stores the inspection
 * and, for each category that has questions, adds a QuestionCategoryView header followed by one
 * BaseQuestionView per visible question, chosen by question type. Whether a question is visible or
 * editable depends on the inspection's flag, the question's permissions and the user's submit or
 * pending rights for the service stored in preferences. Question views report back through
 * InspectionUpdateListener: each save recomputes the weighted score before persisting, and a
 * follow-up change empties the list until refreshInspectionUI builds it again. Call
 * setEditInspectionListener, and setShowCategoryScores or setInspectionEnabled if used, before
 * setInspectionContent.
 */
package net.brilazo.yottaservices.inspection.views;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.controller.ProfileController;
import net.brilazo.yottaservices.enums.QuestionTypes;
import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaservices.inspection.listeners.InspectionUpdateListener;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.inspection.model.PossibleAnswer;
import net.brilazo.yottaservices.model.Question;
import net.brilazo.yottaservices.model.QuestionCategory;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.utils.PrefManager;

public class InspectionView extends NestedScrollView implements InspectionUpdateListener {
    private Inspection mInspection;
    private InspectionController mInspectionController;
    /**
     * Loaded once in init; its userId and per-service rights drive every visibility and
     * editability check below.
     */
    private UserProfile mUserProfile;
    private EditInspectionListener mEditInspectionListener;
    private Context mContext;
    /**
     * Index of the active service, taken from preferences in init. It selects whether
     * inspectionRights or pInsRights are checked; if it matches neither service, no rights-based
     * branch of the permission checks can pass.
     */
    private int serviceInUse;
    private LinearLayout inspectionQuestionsContainer;
    /**
     * Used only for questions that carry no permissions; otherwise isQuestionEditable decides. It
     * is read when views are built, so changing it later does not affect views that already exist.
     */
    private boolean isInspectionEditable = true;
    private ArrayList<BaseQuestionView> mQuestionViews;
    /**
     * Holds category headers only while showCategoryScores is on. Otherwise getCategoryView finds
     * nothing here.
     */
    private ArrayList<QuestionCategoryView> mCategoryViews;
    private boolean isUserNotified = false;
    private boolean showCategoryScores;

    public InspectionView(Context context) {
        super(context);
        init(context);
    }

    public InspectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InspectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setInspectionEnabled(boolean isEditable) {
        this.isInspectionEditable = isEditable;
    }

    private void init(Context context) {
        mContext = context;

        // Read once per view instance, so a preference change after construction is not picked up.
        serviceInUse = PrefManager.getInt(mContext, "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_INSPECTION.getIndex());

        // In the layout editor no controllers or profile are loaded and
        // inspectionQuestionsContainer stays null.
        if (!isInEditMode()) {
            mInspectionController = new InspectionController(mContext);
            ProfileController mProfileController = new ProfileController(mContext);
            mUserProfile = mProfileController.getProfile();
            // A NestedScrollView can host only one direct child, so the holder is inflated without
            // attaching and then added. Questions go into its inspection_questions_holder child.
            FrameLayout viewHolder = (FrameLayout) ((LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.inspection_item_holder, this, false);
            inspectionQuestionsContainer = viewHolder.findViewById(R.id.inspection_questions_holder);
            addView(viewHolder);
        }
    }

    public void setInspectionContent(Inspection inspection, Bundle savedInstanceState) {
        // The listener must be set first; otherwise this throws before any state changes.
        if (mEditInspectionListener == null) {
            throw new IllegalStateException("editInspectionListener cannot be null, Set InspectionAddMediaListener");
        }
        mInspection = inspection;
        // The lists are created once and kept. A second call appends new views after the existing
        // ones, because updateInspectionUI never clears the container.
        if (mCategoryViews == null) {
            mCategoryViews = new ArrayList<>();
        }
        if (mQuestionViews == null) {
            mQuestionViews = new ArrayList<>();
        }
        // When the host is NewInspectionActivity, it receives the inspection's metadata before any
        // question view exists.
        if (mContext instanceof NewInspectionActivity) {
            ((NewInspectionActivity) mContext).setMetaData(inspection);
        }

        updateInspectionUI(savedInstanceState);
    }

    private void updateInspectionUI(Bundle savedInstanceState) {
        // A null category list leaves the container empty. Categories whose question list is null
        // or empty get no header.
        if (mInspection.accountQuestionCategories == null) {
            return;
        }
        for (QuestionCategory category :
                mInspection.accountQuestionCategories) {
            if (category.accountQuestions == null || category.accountQuestions.size() <= 0) {
                continue;
            }
            QuestionCategoryView categoryView = new QuestionCategoryView(mContext, category);
            categoryView.setTag(category.accountQuestionCategoryId);
            if (showCategoryScores) {
                // Example: selected answers weighing 2 and 3 in a category whose total is 10 show
                // "5/10". Locale.ENGLISH keeps the digits ASCII.
                categoryView.setCategoryScoreText(String.format(Locale.ENGLISH, "%d/%d",
                        getCategoryScore(category),
                        mInspection.getTotalForCategory(category)));
                mCategoryViews.add(categoryView);
            }
            inspectionQuestionsContainer.addView(categoryView);
            for (Question question : category.accountQuestions) {

                // A hidden question gets no view, but its answers still count in getCategoryScore.
                if (shouldHideQuestion(question)) {
                    continue;
                }
                question.categoryName = category.description;
                BaseQuestionView qView = getBaseQuestionView(savedInstanceState, question);
                // An unmatched question type yields null and is skipped.
                if (qView != null) {
                    qView.setInspectionUpdateListener(this);
                    inspectionQuestionsContainer.addView(qView);
                    mQuestionViews.add(qView);
                }
            }
        }
    }

    public void scrollToView(int x, int y) {
        scrollTo(x, y);
    }

    public void scrollToTop() {
        // Requesting focus for the dummy_scroll view makes the scroll view bring that view into
        // sight, instead of setting a scroll offset.
        View dummyView = findViewById(net.brilazo.yottaservices.R.id.dummy_scroll);
        requestChildFocus(dummyView, dummyView);
    }

    private boolean isQuestionEditable(Question question) {
        // Two cases make a question editable. Submit stage: flag 0, or flag 5 when this user
        // created the inspection, plus submitEdit and the submit right for the current service.
        // Approval stage: flag 2 with approveEdit, a non-null nextStep and the pending right.
        // Example: a flag 5 inspection created by another user is never editable. This is called
        // only when questionPermissions is non-null.
        return ((mInspection.flag == 0
                || (mInspection.flag == 5 && mInspection.createdBy == mUserProfile.userId))
                && question.questionPermissions.submitEdit
                && ((serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex() && mUserProfile.inspectionRights.submit == 1)
                || (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex() && mUserProfile.pInsRights.submit == 1)))
                || ((mInspection.flag == 2) && question.questionPermissions.approveEdit && mInspection.nextStep != null
                && ((serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex() && mUserProfile.inspectionRights.pending == 1)
                || (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex() && mUserProfile.pInsRights.pending == 1)));
    }

    private BaseQuestionView getBaseQuestionView(Bundle savedInstanceState, Question question) {
        boolean isEditable;

        // Without question permissions the inspection-wide editable flag applies.
        if (question.questionPermissions == null) {
            isEditable = isInspectionEditable;
        } else {
            isEditable = isQuestionEditable(question);
        }

        BaseQuestionView mView = null;
        // Dispatch is on questionTypeId. TABLE_VIEW and STATIC share InspectionTableView,
        // SIGNATURE also receives the user profile, and only GEO_LOCATION receives the saved
        // instance state.
        if (question.questionTypeId == QuestionTypes.TEXT.getQuestionTypeId()) {
            mView = new TextQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.MULTIPLE_CHOICE.getQuestionTypeId()) {
            mView = new RadioBoxQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.CHECK_BOXES.getQuestionTypeId()) {
            mView = new CheckBoxQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.SPINNER.getQuestionTypeId()) {
            mView = new SpinnerQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.SCALE.getQuestionTypeId()) {
            mView = new ScaleQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.DATE.getQuestionTypeId()) {
            mView = new DateQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.TIME.getQuestionTypeId()) {
            mView = new TimeQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.TEMPERATURE_GRID.getQuestionTypeId()) {
            mView = new TemperatureQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.MULTI_LINE_TEXT.getQuestionTypeId()) {
            mView = new ParagraphQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
            mView = new SignatureQuestionView(mContext, question, isEditable, mUserProfile);
        } else if (question.questionTypeId == QuestionTypes.IMAGE.getQuestionTypeId()) {
            mView = new ImageQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.TABLE_VIEW.getQuestionTypeId() ||
                question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {
            mView = new InspectionTableView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId()) {
            mView = new InspectionMultiTextView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.RATING.getQuestionTypeId()) {
            mView = new RatingQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.ATTACHMENTS.getQuestionTypeId()) {
            mView = new AttachementsQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId()) {
            mView = new LocationQuestionView(mContext, question, isEditable, savedInstanceState);
        }
        if (mView != null) {
            // Question views are tagged with their accountQuestionId, as category headers are
            // tagged with their category id.
            mView.setTag(question.accountQuestionId);
        }
        return mView;
    }

    public void setEditInspectionListener(EditInspectionListener editInspectionListener) {
        mEditInspectionListener = editInspectionListener;
    }

    @Override
    public void saveInspection() {
        // Nothing is saved while the application holds no current inspection. Otherwise scores are
        // recomputed first, so the persisted inspectionScore matches the answers.
        if (((YottaApplication) mContext.getApplicationContext()).getCurrentInspection() != null) {
            setWeightage();
            mInspectionController.saveInspection(mInspection);
        }
    }

    private boolean shouldHideQuestion(Question question) {
        boolean isHidden;
        // A follow-up question must be switched on by its own isQuestionVisible flag and also pass
        // the permission check; any other question needs only the permission check.
        if (question.isFollowUpQuestion) {
            isHidden = !(question.isQuestionVisible && isQuestionVisible(question));
        } else {
            isHidden = !isQuestionVisible(question);
        }
        return isHidden;
    }

    private boolean isQuestionVisible(Question question) {
        // Because && binds tighter than ||, a question is visible when any of these holds: it has
        // no permissions; the flag is 0, 1 or 5 with submitDisplay and the submit right; the flag
        // is 2 with approveDisplay and the pending right; or the flag is 3 or 4, whatever the
        // permissions. Example: flag 2 with approveDisplay but no pending right is hidden.
        return question.questionPermissions == null
                || (mInspection.flag == 0
                || mInspection.flag == 5
                || mInspection.flag == 1)
                && question.questionPermissions.submitDisplay
                && ((serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex() && mUserProfile.inspectionRights.submit == 1)
                || (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex() && mUserProfile.pInsRights.submit == 1))
                || mInspection.flag == 2
                && question.questionPermissions.approveDisplay
                && ((serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex() && mUserProfile.inspectionRights.pending == 1)
                || (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex() && mUserProfile.pInsRights.pending == 1))
                || mInspection.flag == 4 || mInspection.flag == 3;
    }

    @Override
    public void clearSignature() {
        // The signature is cleared only for a submit-stage inspection (flag 0 or 5) that has a
        // stored site-in-charge signature path and does not set keepSignAfterModification. Every
        // other case returns without saving.
        if (mInspection.keepSignAfterModification || mInspection.siteInchargeLocalUrl == null || (mInspection.flag != 0 && mInspection.flag != 5)) {
            return;
        }
        File file = new File(mInspection.siteInchargeLocalUrl);
        if (file.exists()) {
            file.delete();
        }
        // The name and notes are cleared along with the path. saveInspection then persists the
        // change and recomputes the scores.
        mInspection.siteInchargeLocalUrl = null;
        mInspection.siteInchargeName = null;
        mInspection.notes = null;
        saveInspection();
    }

    @Override
    public boolean updateFollowupQuestions(PossibleAnswer answer) {
        boolean isFollowupsUpdated = mInspection.checkAndUpdateFollowups(answer);
        // Saving comes before clearing, so setWeightage can still update the category labels.
        // Afterwards the container stays empty until refreshInspectionUI runs.
        if (isFollowupsUpdated) {
            saveInspection();
            if (inspectionQuestionsContainer != null) {
                inspectionQuestionsContainer.removeAllViews();
            }
            if (mQuestionViews != null) {
                mQuestionViews.clear();
            }
            if (mCategoryViews != null) {
                mCategoryViews.clear();
            }
        }
        return isFollowupsUpdated;
    }

    @Override
    public boolean clearFollowupQuestions(PossibleAnswer answer) {
        boolean isFollowupsCleared = mInspection.checkAndClearFollowups(answer);
        // Same sequence as updateFollowupQuestions. When the model reports no change, it returns
        // false and touches nothing.
        if (isFollowupsCleared) {
            saveInspection();
            if (inspectionQuestionsContainer != null) {
                inspectionQuestionsContainer.removeAllViews();
            }
            if (mQuestionViews != null) {
                mQuestionViews.clear();
            }
            if (mCategoryViews != null) {
                mCategoryViews.clear();
            }
        }
        return isFollowupsCleared;
    }

    @Override
    public void refreshInspectionUI() {
        // Rebuilds with no saved state, so a location question gets no Bundle. It relies on the
        // container having been emptied first, since updateInspectionUI only appends.
        updateInspectionUI(null);
        scrollToTop();
    }

    private void setWeightage() {
        // Example: one category with selected weightages 2 and 3 plus another with 4 gives
        // inspectionScore 9. NewInspectionActivity also receives that value as its progress.
        int allCategoryScores = 0;
        // Every category counts, including those skipped in the UI; a category without questions
        // adds 0.
        for (QuestionCategory category : mInspection.accountQuestionCategories) {
            int score = getCategoryScore(category);
            if (showCategoryScores) {
                // Returns null when no header for this category is tracked, such as a category
                // with no questions.
                QuestionCategoryView categoryView = getCategoryView(category.accountQuestionCategoryId);
                if (categoryView != null) {
                    categoryView.setCategoryScoreText(String.format(Locale.ENGLISH, "%d/%d",
                            score,
                            mInspection.getTotalForCategory(category)));
                }
            }
            allCategoryScores += score;
        }
        mInspection.inspectionScore = allCategoryScores;
        if (mContext instanceof NewInspectionActivity) {
            ((NewInspectionActivity) mContext).setInspectionProgress((int) mInspection.inspectionScore);
        }
    }

    private QuestionCategoryView getCategoryView(String categoryId) {
        for (QuestionCategoryView categoryView : mCategoryViews) {
            // Tags are the category id strings set in updateInspectionUI. Matching ignores case,
            // and the first match wins.
            if (((String) categoryView.getTag()).equalsIgnoreCase(categoryId)) {
                return categoryView;
            }
        }
        return null;
    }

    /**
     * Sums the weightage of every answer whose value is true across all of the category's
     * questions, hidden ones included. Null question or answer lists contribute 0.
     */
    private int getCategoryScore(QuestionCategory category) {
        int score = 0;
        if (category.accountQuestions == null) {
            return score;
        }
        for (Question question : category.accountQuestions) {
            if (question.accountPossibleAnswers == null) {
                continue;
            }
            for (PossibleAnswer possibleAnswer : question.accountPossibleAnswers) {
                if (possibleAnswer.value) {
                    score += possibleAnswer.weightage;
                }
            }
        }
        return score;
    }

    /**
     * The hosting screen must forward its lifecycle calls here and in the next two methods. Only
     * MultiLocationQuestionView instances among the built question views receive them.
     */
    public void onResume() {
        if (mQuestionViews != null) {
            for (BaseQuestionView qView : mQuestionViews) {
                if (qView instanceof MultiLocationQuestionView && qView != null) {
                    ((MultiLocationQuestionView) qView).onResume();
                }
            }
        }
    }

    public void onDestroy() {
        if (mQuestionViews != null) {
            for (BaseQuestionView qView : mQuestionViews) {
                if (qView instanceof MultiLocationQuestionView && qView != null) {
                    ((MultiLocationQuestionView) qView).onDestroy();
                }
            }
        }
    }

    public void onLowMemory() {
        if (mQuestionViews != null) {
            for (BaseQuestionView qView : mQuestionViews) {
                if (qView instanceof MultiLocationQuestionView && qView != null) {
                    ((MultiLocationQuestionView) qView).onLowMemory();
                }
            }
        }
    }

    /**
     * Read when views are built and when scores are saved. Set it before setInspectionContent, or
     * no header shows a score.
     */
    public void setShowCategoryScores(boolean showCategoryScores) {
        this.showCategoryScores = showCategoryScores;
    }


    /**
     * setInspectionContent requires one to be set, but this class only stores it and never calls
     * its methods.
     */
    public interface EditInspectionListener {
        void onEditInspection();

        void drawComplete();
    }
}

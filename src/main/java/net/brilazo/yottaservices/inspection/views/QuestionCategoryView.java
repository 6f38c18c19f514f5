/*
 * Inflates the header for one question category: it shows the category's description and keeps a
 * score line that appears once text is set. Only the constructor taking a QuestionCategory calls
 * init, so with the other constructors init must run before setCategoryScoreText, because
 * scoreText is only looked up in init.
 */
package net.brilazo.yottaservices.inspection.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.model.QuestionCategory;

/**
 * Header drawn above the questions of one category, with an optional score such as "7/10".
 */
public class QuestionCategoryView extends LinearLayout {

    private LinearLayout categoryView;
    private TextView scoreText;

    public QuestionCategoryView(Context context) {
        super(context);
    }

    public QuestionCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionCategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QuestionCategoryView(Context context, QuestionCategory category) {
        super(context);
        init(context, category);
    }

    public void init(Context context, QuestionCategory category) {
        // With this view as the root, inflate attaches the layout to this view and returns this
        // view itself, so categoryView is this view and the cast holds because the class extends
        // LinearLayout.
        categoryView = (LinearLayout) inflate(context, R.layout.question_category_view, this);
        TextView textView = (TextView) categoryView.findViewById(R.id.question_category_name);
        textView.setText(category.description);
        scoreText = (TextView) categoryView.findViewById(R.id.question_category_score);
    }

    /**
     * The score stays hidden until it is first set.
     */
    public void setCategoryScoreText(String score) {
        scoreText.setText(score);
        // Nothing in this class hides the score again, so later calls only replace the text.
        scoreText.setVisibility(VISIBLE);
    }
}

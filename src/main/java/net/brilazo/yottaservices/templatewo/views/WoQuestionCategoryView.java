/*
 * Inflates the category header layout into this view and writes the category's description into
 * its name label.
 */
package net.brilazo.yottaservices.templatewo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestionCategory;

public class WoQuestionCategoryView extends LinearLayout {

    /**
     * Holds the result of inflating with this view as root, which is this view itself, so the cast
     * to LinearLayout holds.
     */
    private LinearLayout categoryView;

    public WoQuestionCategoryView(Context context) {
        super(context);
        init(context, null);
    }

    public WoQuestionCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public WoQuestionCategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public WoQuestionCategoryView(Context context, TemplateQuestionCategory category) {
        super(context);
        // Only this constructor sets the label; the others leave the layout's default text.
        init(context, category);
    }


    /**
     * Reads category.description when category is non-null. The attribute constructors pass
     * null.
     */
    public void init(Context context, TemplateQuestionCategory category) {
        categoryView = (LinearLayout) this.inflate(context, R.layout.workorder_category_view, this);
        TextView textView = categoryView.findViewById(R.id.wo_question_category_name);
        if (category != null) {
            textView.setText(category.description);
        }
    }
}

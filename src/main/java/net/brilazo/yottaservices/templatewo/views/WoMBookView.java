package net.brilazo.yottaservices.templatewo.views;

import android.content.Context;
import android.util.AttributeSet;

import net.brilazo.yottaservices.templatewo.model.TemplateQuestion;

/**
 * Measurement book (STATIC question): a table whose rows are fixed by the template's LABEL
 * column, one row per listed item, with an entry per measurement column. Rows are neither added
 * nor deleted.
 */
public class WoMBookView extends WoTableView {

    public WoMBookView(Context context) {
        super(context);
    }

    public WoMBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WoMBookView(Context context, TemplateQuestion question) {
        super(context, question, true);
    }
}

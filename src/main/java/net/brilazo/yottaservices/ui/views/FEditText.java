/*
 * An AppCompatEditText whose typeface is set from the bundled Roboto-Regular.ttf asset in every
 * constructor, after the superclass has applied any XML attributes.
 */
package net.brilazo.yottaservices.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText in the app's font, assets/Roboto-Regular.ttf.
 */
public class FEditText extends AppCompatEditText {

    private static final String FONT = "Roboto-Regular.ttf";

    public FEditText(Context context) {
        super(context);
        applyFont(context);
    }

    public FEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public FEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(context);
    }

    /**
     * Loads the asset again for each instance; the file must exist in assets, otherwise
     * createFromAsset throws.
     */
    private void applyFont(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), FONT));
    }
}

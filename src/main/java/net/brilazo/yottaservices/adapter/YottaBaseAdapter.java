/*
 * Abstract base for list adapters that keeps the context, gets a LayoutInflater from the context's
 * system service, and builds a DecimalFormat from an optional pattern, with both constructors
 * sharing one initializer.
 */
package net.brilazo.yottaservices.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.text.DecimalFormat;

public abstract class YottaBaseAdapter extends BaseAdapter {

    protected LayoutInflater inflater;
    protected Context mContext;
    protected DecimalFormat decimalFormat;


    public YottaBaseAdapter(Context context) {
        super();
        init(context, null);
    }

    public YottaBaseAdapter(Context context, String decimalFormat) {
        super();
        init(context, decimalFormat);
    }

    private void init(Context context, String decimalFormat) {
        this.mContext = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null pattern falls back to two fixed decimals, so 3.5 formats as "3.50" and 0.25 as
        // ".25".
        if (decimalFormat == null) {
            decimalFormat = "#.00";
        }

        this.decimalFormat = new DecimalFormat(decimalFormat);
    }
}

/*
 * Lists the code-review entries of a question as checkbox rows, each showing a code and its
 * description. The adapter works on the caller's InspectionCodes objects, so a tap writes value
 * into that object and the caller sees it without copying back. getSelectedCodesCount then counts
 * the checked entries.
 */
package net.brilazo.yottaservices.inspection.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.adapter.YottaBaseAdapter;
import net.brilazo.yottaservices.inspection.model.InspectionCodes;

/**
 * Code-review rows of a question, each checked when its code applies. Checking a row changes the
 * code itself; read-only lists show the rows disabled.
 */
public class QuestionCodesAdapter extends YottaBaseAdapter {

    private List<InspectionCodes> codes;
    private boolean isEditable;

    public QuestionCodesAdapter(Context context, List<InspectionCodes> codes, boolean isEditable) {
        super(context);
        this.codes = codes;
        this.isEditable = isEditable;
    }

    @Override
    public int getCount() {
        return codes.size();
    }

    @Override
    public InspectionCodes getItem(int position) {
        return codes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.question_code_item, parent, false);
        }
        final InspectionCodes code = getItem(position);
        CheckBox selected = (CheckBox) convertView.findViewById(R.id.code_selected);
        TextView codeText = (TextView) convertView.findViewById(R.id.code_reference);
        TextView description = (TextView) convertView.findViewById(R.id.code_description);
        codeText.setText(code.code);
        description.setText(code.description);
        // The listener is cleared first so a recycled row does not write into another code.
        selected.setOnCheckedChangeListener(null);
        // The checkbox shows the stored value before the new listener is attached, so setting it
        // here does not write anything back.
        selected.setChecked(code.value);
        // With isEditable false, the box still shows its state, but the user cannot toggle it.
        selected.setEnabled(isEditable);
        selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // code is the item of this bind, captured as final, so each listener writes only
                // into its own row's entry.
                code.value = isChecked;
            }
        });
        return convertView;
    }

    public int getSelectedCodesCount() {
        // Example: values true, false, true give 2; an empty list gives 0.
        int count = 0;
        for (InspectionCodes code : codes) {
            if (code.value) {
                count++;
            }
        }
        return count;
    }
}

/*
 * Feeds a list or spinner with every InspectionFilters constant, each row showing the constant's
 * string resource as its label.
 */
package net.brilazo.yottaservices.inspection.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.adapter.YottaBaseAdapter;
import net.brilazo.yottaservices.inspection.enums.InspectionFilters;

/**
 * Lists every inspection filter by its label.
 */
public class InspectionFiltersAdapter extends YottaBaseAdapter {

    private InspectionFilters[] filters;

    public InspectionFiltersAdapter(Context context) {
        super(context);
        // values() gives the constants in declaration order, so position n maps to the nth
        // constant.
        filters = InspectionFilters.values();
    }

    @Override
    public int getCount() {
        return filters.length;
    }

    @Override
    public InspectionFilters getItem(int position) {
        return filters[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The row layout's root must be a TextView, since the view is cast to one below; a
            // reused row only gets new text.
            convertView = inflater.inflate(R.layout.list_adapter_item, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).getStringId());
        return convertView;
    }
}

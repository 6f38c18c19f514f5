/*
 * Feeds every WorkOrderFilters value to a list, one text row per filter, showing the filter's
 * string resource. Rows follow enum declaration order, so a row's position equals the filter's
 * ordinal, and getItem maps a clicked position back to its filter.
 */
package net.brilazo.yottaservices.templatewo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.adapter.YottaBaseAdapter;
import net.brilazo.yottaservices.templatewo.enums.WorkOrderFilters;

/**
 * Lists every work order filter by its label.
 */
public class WorkOrderFiltersAdapter extends YottaBaseAdapter {

    private WorkOrderFilters[] filters;

    public WorkOrderFiltersAdapter(Context context) {
        super(context);
        // values() returns a new array on each call, so it is taken once here and reused for every
        // row.
        filters = WorkOrderFilters.values();
    }

    @Override
    public int getCount() {
        return filters.length;
    }

    @Override
    public WorkOrderFilters getItem(int position) {
        return filters[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_adapter_item, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).getStringId());
        // The row layout is cast straight to a TextView, so list_adapter_item must have a TextView
        // as its root.
        return convertView;
    }
}

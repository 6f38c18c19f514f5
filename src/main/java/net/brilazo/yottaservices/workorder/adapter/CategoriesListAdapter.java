/*
 * Shows each category of a caller's list as one text row with its description, and maps a category
 * id back to its row position.
 */
package net.brilazo.yottaservices.workorder.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.adapter.YottaBaseAdapter;
import net.brilazo.yottaservices.templatewo.model.WorkOrderCategories;

/**
 * Work order categories of one department, as given by the caller.
 */
public class CategoriesListAdapter extends YottaBaseAdapter {

    /**
     * The caller's list object, not a copy.
     */
    private List<WorkOrderCategories> list;

    public CategoriesListAdapter(Context context, List<WorkOrderCategories> categories) {
        super(context);
        list = categories;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public WorkOrderCategories getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_adapter_item, parent, false);
        }

        ((TextView) convertView).setText(getItem(i).description);
        return convertView;
    }

    /**
     * Returns the position of the category with this id, or -1 when the list does not hold it.
     */
    public int getPosition(int workOrderCategoryId) {
        for (int i = 0; i < list.size(); i++) {
            // With duplicate ids, the first one wins.
            if (list.get(i).workOrderCategoryId == workOrderCategoryId)
                return i;
        }
        // Callers must check for -1 before using the result as a position.
        return -1;
    }
}

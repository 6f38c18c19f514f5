/*
 * Shows each department's description in a single TextView row, reusing convertView when given.
 * The row position doubles as the item id, and getPosition maps a department id back to its row.
 */
package net.brilazo.yottaservices.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.workorder.model.WorkOrderDepartments;

/**
 * The user's work order departments, as given by the caller.
 */
public class DepartmentsListAdapter extends YottaBaseAdapter {

    /**
     * The list the caller passed, not a copy; it must not be null, because getCount reads its
     * size.
     */
    private List<WorkOrderDepartments> list;

    public DepartmentsListAdapter(Context context, List<WorkOrderDepartments> departments) {
        super(context);
        list = departments;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public WorkOrderDepartments getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The layout's root view must be a TextView, because it is cast directly below.
            convertView = inflater.inflate(R.layout.list_adapter_item, parent, false);
        }

        ((TextView) convertView).setText(getItem(i).description);
        return convertView;
    }

    /**
     * Returns the position of the department with this id, or -1 when the list does not hold it.
     */
    public int getPosition(int departmentId) {
        // Linear scan where the first match wins: for ids [4, 7, 9], getPosition(7) returns 1 and
        // getPosition(5) returns -1.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).departmentId == departmentId)
                return i;
        }
        return -1;
    }
}

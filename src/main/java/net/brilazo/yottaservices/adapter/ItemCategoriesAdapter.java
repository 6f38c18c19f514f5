/*
 * Shows a list of ItemCategory objects as plain text rows, one per category description, using the
 * zone list row layout. A recycled row is reused when the list view supplies one. The list is held
 * by reference, so what the caller's list contains is what gets shown.
 */
package net.brilazo.yottaservices.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.model.ItemCategory;

public class ItemCategoriesAdapter extends YottaBaseAdapter{

    private List<ItemCategory> list;
    private int columnTag;

    public ItemCategoriesAdapter(Context context, List<ItemCategory> list) {
        super(context);
        this.list = list;
    }

    public void setColumnTag(int columnTag) {
        this.columnTag = columnTag;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ItemCategory getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        if (null == convertView) {
            view = inflater.inflate(R.layout.zone_list_adapter_item, viewGroup, false);
        }

        ItemCategory category = getItem(i);
        // Only the description is bound; the row layout is looked up by the zone_name id it shares
        // with the zone lists.
        TextView name = view.findViewById(R.id.zone_name);
        name.setText(category.description);
        return view;
    }
}

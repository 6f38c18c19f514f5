/*
 * Backs a multi-select list of ListItem descriptions and keeps the selection by position in a
 * SparseBooleanArray, not on the items. Rows come from a private copy of the given list. Selection
 * changes go through toggleSelection or selectView, both of which redraw the list, and callers
 * read the result with getSelectedIds.
 */
package net.brilazo.yottaservices.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.model.ListItem;

public class MultiItemListAdapter extends ArrayAdapter<ListItem>{

    private SparseBooleanArray mSelectedItemsIds;
    private Context mContext;
    private ArrayList<ListItem> list;
    private LayoutInflater inflater;

    public MultiItemListAdapter(Context context, int resourceId, ArrayList<ListItem> itemList) {
        super(context, resourceId, itemList);
        mSelectedItemsIds = new SparseBooleanArray();
        mContext = context;
        this.inflater = LayoutInflater.from(mContext);
        // This is a shallow copy, so adding or removing items in the caller's list afterwards does
        // not change getCount or getView here.
        this.list = new ArrayList<>(itemList);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ListItem getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is itemId parsed as a long, so "17" gives 17. A non-numeric id throws
        // NumberFormatException.
        return Long.parseLong(list.get(i).itemId);
    }

    private static class ViewHolder {
        TextView itemName;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        ViewHolder holder;
        View rowView = convertView;

        // A holder is created only for a new row and stored in its tag; a recycled row gets its
        // holder back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();

            rowView = inflater.inflate(R.layout.items_list_adapter_item, null);
            // Locate the TextView in the row layout
            holder.itemName = rowView.findViewById(R.id.item_name);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        holder.itemName.setText(list.get(i).description);

        return rowView;
    }

    public void toggleSelection(int position) {
        // A position with no entry reads as false, so the first toggle selects it.
        selectView(position, !mSelectedItemsIds.get(position));
    }


    public void selectView(int position, boolean value) {
        // Deselecting removes the key instead of storing false, so the array holds only selected
        // positions and its size is the number of selected items.
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        // Returns the live array, not a copy. Its keys are positions in the list as they were when
        // each item was selected.
        return mSelectedItemsIds;
    }
}

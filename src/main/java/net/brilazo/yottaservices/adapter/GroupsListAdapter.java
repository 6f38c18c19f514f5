/*
 * Lists group names, each with a checkbox, and stores the selection on the GroupEmailList items
 * themselves, so ticks survive row recycling and can be read back later. getView binds the name
 * and the checked state. The checkbox listener writes each change back to the item it finds
 * through the checkbox's position tag. getSelectedGroups walks the whole list and returns the ids
 * of the ticked groups as strings.
 */
package net.brilazo.yottaservices.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.model.GroupEmailList;

public class GroupsListAdapter extends YottaBaseAdapter {

    private List<GroupEmailList> list;

    public GroupsListAdapter(Context context, List<GroupEmailList> list) {
        super(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public GroupEmailList getItem(int i) {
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
            view = inflater.inflate(R.layout.email_list_adapter_item, viewGroup, false);
        }
        GroupEmailList groupEmailList = getItem(i);
        TextView name = view.findViewById(R.id.user_name);
        name.setText(groupEmailList.groupName);

        CheckBox checkBox = view.findViewById(R.id.email_selection);
        // The tag is set before setChecked on purpose. On a recycled row the previous listener is
        // still attached and fires during setChecked, but it already reads this row's position, so
        // it only writes the value the item already has.
        checkBox.setTag(i);
        checkBox.setChecked(groupEmailList.isGroupSelected);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // The position comes from the tag rather than from i, so the listener stays
                    // correct however the row is reused.
                    int position = (Integer) compoundButton.getTag();
                    list.get(position).isGroupSelected = true;
                } else {
                    int position = (Integer) compoundButton.getTag();
                    list.get(position).isGroupSelected = false;
                }
            }
        });
        return view;
    }

    public ArrayList<String> getSelectedGroups() {
        ArrayList<String> userNames = new ArrayList<>();
        for (GroupEmailList groupEmailList : list) {
            if (groupEmailList.isGroupSelected) {
                // Locale.ENGLISH keeps the digits ASCII; for example, groupId 42 becomes "42".
                userNames.add(String.format(Locale.ENGLISH, "%d", groupEmailList.groupId));
            }
        }
        return userNames;
    }
}

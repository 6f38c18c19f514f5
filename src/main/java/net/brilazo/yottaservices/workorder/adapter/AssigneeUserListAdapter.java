/*
 * Lists users with a check box each for choosing assignees. The constructor sets isUserSelected on
 * each user whose userId matches a Technician's assignedTo. It changes the passed User objects
 * themselves, so the caller's list carries the selection. updateSelection flips the flag, and
 * getView shows it when the row is next bound.
 */
package net.brilazo.yottaservices.workorder.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.adapter.YottaBaseAdapter;
import net.brilazo.yottaservices.model.User;
import net.brilazo.yottaservices.templatewo.model.Technician;

/**
 * Technicians of a site with a check mark each. Users already assigned to the work order start
 * selected; the selection lives in User.isUserSelected.
 */
public class AssigneeUserListAdapter extends YottaBaseAdapter {

    /**
     * The same list object the caller passed, not a copy.
     */
    public List<User> list;

    public AssigneeUserListAdapter(Context context, ArrayList<User> users, ArrayList<Technician> selected) {
        super(context);
        list = users;
        // Flags are only set here, never cleared, so a user already marked stays marked.
        for (User user : list) {
            if (selected != null) {
                for (Technician technician : selected) {
                    // The first match is enough.
                    if (technician.assignedTo == user.userId) {
                        user.isUserSelected = true;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public User getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position.
        return position;
    }

    /**
     * Toggles the user at this position.
     */
    public void updateSelection(int position) {
        User user = getItem(position);
        user.isUserSelected = !user.isUserSelected;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.assignee_user_item, parent, false);
        }

        User user = getItem(i);
        TextView name = convertView.findViewById(R.id.assignee_name);
        TextView email = convertView.findViewById(R.id.assignee_email);
        CheckBox selected = convertView.findViewById(R.id.assignee_selected);
        name.setText(getDisplayName(user));
        email.setText(user.email);
        // Set on every bind, because a recycled row may still show another user's state.
        selected.setChecked(user.isUserSelected);
        return convertView;
    }

    /**
     * First and last name when known, else the user name.
     */
    private String getDisplayName(User user) {
        StringBuilder name = new StringBuilder();
        if (user.firstName != null && user.firstName.trim().length() > 0) {
            name.append(user.firstName.trim());
        }
        if (user.lastName != null && user.lastName.trim().length() > 0) {
            if (name.length() > 0) name.append(' ');
            name.append(user.lastName.trim());
        }
        // For example, first " Ana " with last null gives "Ana"; if both are blank or null, the
        // user name is shown.
        return name.length() > 0 ? name.toString() : user.userName;
    }
}

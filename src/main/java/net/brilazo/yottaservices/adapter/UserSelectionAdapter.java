/*
 * Feeds a token autocomplete field with Email contacts, shows each suggestion's address, and
 * decides in keepObject which contacts match the typed text.
 */
package net.brilazo.yottaservices.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.FilteredArrayAdapter;

import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.model.Email;

public class UserSelectionAdapter extends FilteredArrayAdapter<Email> {

    private LayoutInflater inflater;
    private List<Email> list;

    public UserSelectionAdapter(Context context, List<Email> contacts) {
        super(context, R.layout.contact_token, contacts);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        list = contacts;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View view = convertView;
        if (null == convertView) {
            view = inflater.inflate(R.layout.contact_token, parent, false);
        }

        TextView name = view.findViewById(R.id.name);
        name.setText(getItem(i).email);
        return view;
    }

    @Override
    protected boolean keepObject(Email obj, String mask) {
        // A contact is kept when its user name or its address starts with the typed text, ignoring
        // case. For example, typing "Jo" keeps the user "john" and any address beginning with
        // "jo".
        mask = mask.toLowerCase();
        return obj.userName.toLowerCase().startsWith(mask) || obj.email.toLowerCase().startsWith(mask);
    }
}

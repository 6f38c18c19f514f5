/*
 * Lists the services the current user's profile has rights to and marks the one currently in use.
 * The constructor loads the profile once and, if there is one, builds the service list from the
 * profile's rights. getView labels each row and shows the check image only for the service whose
 * index matches the stored SERVICE_IN_USE preference.
 */
package net.brilazo.yottaservices.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.controller.ProfileController;
import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.Utils;

public class ServicesListAdapter extends YottaBaseAdapter{

    private UserProfile profile;
    private ArrayList<YottaServicesAvailable> servicesAvailable;

    public ServicesListAdapter(Context context) {
        super(context);
        profile = new ProfileController(context).getProfile();
        servicesAvailable = new ArrayList<>();
        // With no profile the list stays empty, so getCount is 0 and getView, which reads
        // profile.literals, is never reached.
        if (profile != null)updateServicesList();
    }

    private void updateServicesList() {
        // The order of these checks sets the row order: inspection, project inspections, template
        // work orders, then projects. Each service is added at most once, because this method is
        // only called from the constructor.
        if (Utils.inspectionsEnabled(profile.inspectionRights))  servicesAvailable.add(YottaServicesAvailable.YOTTA_INSPECTION);
        if (Utils.projectInspectionsEnabled(profile.pInsRights))  servicesAvailable.add(YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS);
        if (Utils.templateWORightsEnabled(profile.templateWORights)) servicesAvailable.add(YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER);
        if (Utils.projectWORightsEnabled(profile.pwoRights)) servicesAvailable.add(YottaServicesAvailable.YOTTA_PROJECTS);
    }

    @Override
    public int getCount() {
        return servicesAvailable.size();
    }

    @Override
    public YottaServicesAvailable getItem(int i) {
        return servicesAvailable.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        if (null == convertView) {
            view = inflater.inflate(R.layout.service_type_adapter_item, viewGroup, false);
        }

        // The inspection row takes its label from the profile's literal text; every other row uses
        // the string resource id from getStringId.
        if (getItem(i).getIndex() == YottaServicesAvailable.YOTTA_INSPECTION.getIndex()){
            TextView name = view.findViewById(R.id.service_name);
            name.setText(profile.literals.lbl_yotta_inspection);
        } else {
            TextView name = view.findViewById(R.id.service_name);
            name.setText(getItem(i).getStringId());
        }

        // The preference is read on every getView call, so a change shows on the next redraw. If
        // nothing is stored, the inspection service counts as in use.
        int indexInUse = PrefManager.getInt(mContext, "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_INSPECTION.getIndex());
        ImageView serviceInUse = view.findViewById(R.id.service_type);
        if (indexInUse == getItem(i).getIndex()) {
            serviceInUse.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the image's space in the row.
            serviceInUse.setVisibility(View.INVISIBLE);
        }
        return view;
    }
}

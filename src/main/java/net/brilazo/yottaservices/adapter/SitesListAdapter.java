/*
 * Supplies rows that show each Site's description, and lets callers map a site, or a site id, back
 * to its row position. The list comes from SiteController (either all sites or the sites of one
 * zone) or straight from the caller, and is held by reference.
 */
package net.brilazo.yottaservices.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.controller.SiteController;
import net.brilazo.yottaservices.model.Site;

public class SitesListAdapter extends YottaBaseAdapter {

    private List<Site> list;
    private SiteController controller;

    public SitesListAdapter(Context context) {
        super(context);
        controller = new SiteController(context);
        list = controller.getAllSites();
    }

    public SitesListAdapter(Context context, String zoneId) {
        super(context);
        controller = new SiteController(context);
        if (list != null) list.clear();
        list = controller.getSitesByZone(zoneId);
    }

    /**
     * The controller stays null with this constructor; only the given list is used.
     */
    public SitesListAdapter(Context context, List<Site> sites) {
        super(context);
        list = sites;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Site getItem(int i) {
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

        TextView name = view.findViewById(R.id.zone_name);
        name.setText(getItem(i).description);
        return view;
    }

    public int getPosition(Site site) {
        // indexOf relies on Site's equals and returns -1 for a site that is not in the list.
        return list.indexOf(site);
    }

    /**
     * Scans the list in order and compares ids ignoring case. With ids "A1" and "b2", looking up
     * "B2" returns 1; if nothing matches it returns -1.
     */
    public int getPositionById(String siteId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).siteId.equalsIgnoreCase(siteId))
                return i;
        }
        return -1;
    }
}

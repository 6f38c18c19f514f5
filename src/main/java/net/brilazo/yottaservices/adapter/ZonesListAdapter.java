/*
 * Adapts a list of Zone objects to rows that show each zone's description, with the list either
 * loaded from a ZoneController or handed in by the caller. Row positions double as item ids. Three
 * lookups turn a Zone, a zone id fetched through the controller, or a zone id compared ignoring
 * case into a position, giving -1 when nothing matches.
 */
package net.brilazo.yottaservices.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.controller.ZoneController;
import net.brilazo.yottaservices.model.Zone;

public class ZonesListAdapter extends YottaBaseAdapter {

    private List<Zone> list;
    private ZoneController controller;

    public ZonesListAdapter(Context context) {
        super(context);
        controller = new ZoneController(context);
        list = controller.getAllZones();
    }

    public ZonesListAdapter(Context context, List<Zone> zones) {
        super(context);
        controller = new ZoneController(context);
        list = zones;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Zone getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // A row is inflated only when the list supplies no recycled view; passing false leaves
        // attaching the row to the list itself.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.zone_list_adapter_item, parent,
                    false);
        }

        TextView description = (TextView) convertView.findViewById(R.id.zone_name);
        description.setText(getItem(i).description);
        return convertView;
    }

    public int getPosition(Zone zone) {
        // indexOf compares through the elements' equals method and returns -1 when no element
        // matches.
        return list.indexOf(zone);
    }

    public int getPosition(String zoneId) {
        Zone zone = controller.getZone(zoneId);
        return getPosition(zone);
    }

    /**
     * Scans in list order and keeps the first zone whose zoneId equals id ignoring case, so "ab"
     * matches a zone stored as "AB"; -1 means no match.
     */
    public int getPositionById(String id) {
        int i = -1;

        for (int j = 0; j < list.size(); j++) {
            Zone z = list.get(j);
            if (z.zoneId.equalsIgnoreCase(id)) {
                i = j;
                break;
            }
        }

        return i;
    }
}

/*
 * Serves measurement types as list rows, loading them once in the constructor from
 * ItemsController. Each row shows an item's description, and callers can map an itemTypeId back to
 * its row index.
 */
package net.brilazo.yottaservices.pwo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.adapter.YottaBaseAdapter;
import net.brilazo.yottaservices.controller.ItemsController;
import net.brilazo.yottaservices.model.ListItem;
import net.brilazo.yottaservices.templatewo.model.MeasurementTypes;

public class MeasurementsAdapter extends YottaBaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<MeasurementTypes> list;

    public MeasurementsAdapter(Context context) {
        super(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ItemsController itemsController = new ItemsController(context);
        List<MeasurementTypes> measurements = itemsController.getMeasurements();
        // Copying into a new ArrayList gives the adapter its own list, so later changes to the
        // returned list do not alter the rows; the items themselves are shared.
        list = new ArrayList<>(measurements);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MeasurementTypes getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as it is and only its text is reset, so inflation happens only
        // for new rows.
        if (view == null) {
            view = inflater.inflate(R.layout.zone_list_adapter_item, parent, false);
        }

        TextView textView = view.findViewById(R.id.zone_name);
        textView.setText(getItem(position).description);
        return view;
    }

    public int getPosition(ListItem item) {
        return list.indexOf(item);
    }

    /**
     * Scans in order and returns the first index whose itemTypeId matches ignoring case, so "ab"
     * finds an entry holding "AB"; returns -1 when nothing matches.
     */
    public int getPositionById(String itemTypeId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).itemTypeId.equalsIgnoreCase(itemTypeId))
                return i;
        }
        return -1;
    }

    public void setColumnTag(int identifier) {
    }
}

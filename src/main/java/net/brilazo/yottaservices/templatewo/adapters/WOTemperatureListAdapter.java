/*
 * Shows each temperature answer of a work order question as a list row, with temperatureAnswer as
 * the key and answer as the value. The list passed in is kept as it is, not copied. So addTemp
 * appends to the caller's own list, and getAllTemps returns that same list.
 */
package net.brilazo.yottaservices.templatewo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.adapter.YottaBaseAdapter;
import net.brilazo.yottaservices.templatewo.model.PossibleAnswer;

/**
 * Temperature-grid answers of a work order question (label and value per row), over the
 * question's own list.
 */
public class WOTemperatureListAdapter extends YottaBaseAdapter {

    private List<PossibleAnswer> list;

    public WOTemperatureListAdapter(Context context, List<PossibleAnswer> temperatureList) {
        super(context);
        // A null list is replaced by a new empty one, so rows added later stay with this adapter
        // and never reach the caller.
        list = temperatureList == null ? new ArrayList<PossibleAnswer>() : temperatureList;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public PossibleAnswer getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the row position; no answer id is used.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        // Recycled rows are reused as they are, but both text fields are set again below, so no
        // old values remain.
        if (null == convertView) {
            view = inflater.inflate(R.layout.temperature_list_item, viewGroup, false);
        }

        PossibleAnswer answer = getItem(i);
        TextView nameKey = view.findViewById(R.id.tempereture_item_key);
        nameKey.setText(answer.temperatureAnswer);

        TextView nameValue = view.findViewById(R.id.tempereture_item_value);
        nameValue.setText(answer.answer);
        return view;
    }

    public void addTemp(PossibleAnswer temp) {
        // notifyDataSetChanged makes the list redraw with the new row at the end.
        list.add(temp);
        notifyDataSetChanged();
    }

    public List<PossibleAnswer> getAllTemps() {
        return list;
    }
}

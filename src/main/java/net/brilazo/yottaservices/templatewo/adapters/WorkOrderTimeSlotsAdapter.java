/*
 * Fills a list row for each work order time slot, showing formatted time-in and time-out stamps, a
 * comment and a duration. The duration comes from the slot's stored value when it is positive.
 * Otherwise it is computed from the two timestamps, and the field is left empty if either one is
 * missing.
 */
package net.brilazo.yottaservices.templatewo.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.adapter.YottaBaseAdapter;
import net.brilazo.yottaservices.templatewo.model.WorkOrderTimeSlot;
import net.brilazo.yottaservices.utils.Utils;

public class WorkOrderTimeSlotsAdapter extends YottaBaseAdapter {

    private List<WorkOrderTimeSlot> list;

    private LayoutInflater inflater;

    public WorkOrderTimeSlotsAdapter(Context context, List<WorkOrderTimeSlot> list) {
        super(context);
        this.list = list;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public WorkOrderTimeSlot getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused, but the four TextViews are looked up again on every call
        // because no holder is kept.
        if (view == null) view = inflater.inflate(R.layout.work_order_time_slot_item, viewGroup, false);

        WorkOrderTimeSlot slot = getItem(i);

        TextView timeIn = (TextView)view.findViewById(R.id.wo_time_in);
        TextView timeOut = (TextView)view.findViewById(R.id.wo_timeout);
        TextView comment = (TextView)view.findViewById(R.id.wo_time_slot_comment);
        TextView duration = (TextView)view.findViewById(R.id.wo_time_duration);

        // A null timestamp empties the field, so a recycled row shows nothing of its previous slot.
        if (slot.timeIn != null) {
            // The raw timestamp and both date patterns are handed to Utils.getFormatedDate, which
            // does the parsing and formatting.
            timeIn.setText(Utils.getFormatedDate(slot.timeIn, "dd-MMM-yyyy HH:mm", "yyyy-MM-dd'T'HH:mm:ss"));
        } else {
            timeIn.setText("");
        }

        if (slot.timeOut != null) {
            timeOut.setText(Utils.getFormatedDate(slot.timeOut, "dd-MMM-yyyy HH:mm", "yyyy-MM-dd'T'HH:mm:ss"));
        } else {
            timeOut.setText("");
        }

        // Both null and empty comments show as "N/A".
        comment.setText( TextUtils.isEmpty(slot.comment) ? "N/A" : slot.comment );

        // A positive stored duration wins; zero or negative falls through to the timestamps.
        if (slot.duration > 0) {
            duration.setText( Utils.getDurationString(slot.duration) );
        } else if (   !(TextUtils.isEmpty(slot.timeIn))
                   && !(TextUtils.isEmpty(slot.timeOut)) ) {
            // For example, 09:00:00 in and 10:30:00 out on the same day give 5,400,000 ms, which
            // is 5,400 seconds for getDurationString.
            long totalInMillis = Utils.getDateFromString(slot.timeOut).getTime() - Utils.getDateFromString(slot.timeIn).getTime();
            long durationInSeconds = TimeUnit.MILLISECONDS.toSeconds(totalInMillis);
            duration.setText( Utils.getDurationString(durationInSeconds));
        } else {
            // Without a stored duration and without both timestamps, the field is cleared so a
            // recycled row shows no stale value.
            duration.setText("");
        }

        return view;
    }
}

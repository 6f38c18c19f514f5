/*
 * Shows an inspection's status history in a RecyclerView. Each InspectionStatusActivity in the
 * given list becomes one row with its previous and new status, who recorded it and when, plus its
 * notes when there are any. The adapter holds the caller's list itself rather than a copy, so the
 * caller changes that list and then notifies the adapter for the rows to follow.
 */
package net.brilazo.yottaservices.inspection.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.inspection.model.InspectionStatusActivity;

/**
 * Binds the status history of an inspection, one row per change of state.
 */
public class InspectionActivityAdapter extends RecyclerView.Adapter<InspectionActivityAdapter.ActivityHolder> {

    private Context mContext;
    private List<InspectionStatusActivity> list;

    public InspectionActivityAdapter(Context context, List<InspectionStatusActivity> list) {
        this.mContext = context;
        this.list = list;
    }

    /**
     * Looks up the row's five text views once, when the holder is made, so binding only sets text
     * and visibility.
     */
    public class ActivityHolder extends RecyclerView.ViewHolder {
        TextView fromStatus, toStatus, notes, recordedBy, recordedDate;

        ActivityHolder(View itemView) {
            super(itemView);
            fromStatus = itemView.findViewById(R.id.activity_from_status);
            toStatus = itemView.findViewById(R.id.activity_to_status);
            notes = itemView.findViewById(R.id.activity_notes);
            recordedBy = itemView.findViewById(R.id.activity_recorded_by);
            recordedDate = itemView.findViewById(R.id.activity_recorded_date);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public ActivityHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with attachToRoot false, since RecyclerView adds the row view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.inspection_activity_item, viewGroup, false);
        return new ActivityHolder(view);
    }

    @Override
    public void onBindViewHolder(ActivityHolder holder, int position) {
        InspectionStatusActivity activity = list.get(position);
        holder.fromStatus.setText(activity.fromStatus);
        holder.toStatus.setText(activity.toStatus);
        holder.recordedBy.setText(activity.recordedByName);
        holder.recordedDate.setText(activity.recordedDate);
        // Rows without notes hide the notes line.
        if (TextUtils.isEmpty(activity.notes)) {
            holder.notes.setVisibility(View.GONE);
        } else {
            // Visibility is set on both branches because a recycled holder may come from a row
            // whose notes were hidden.
            holder.notes.setVisibility(View.VISIBLE);
            holder.notes.setText(activity.notes);
        }
    }
}

/*
 * Shows a work order's status history in a RecyclerView, one row per WorkOrderStatusActivity with
 * the previous and new status, who recorded the change, when, and any notes. The adapter keeps the
 * caller's list by reference and reads it at bind time, so a caller that changes the list must
 * notify the adapter itself. Rows follow list order, because nothing here sorts them.
 */
package net.brilazo.yottaservices.templatewo.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.templatewo.model.WorkOrderStatusActivity;

/**
 * Binds the status history of a work order, one row per change of state.
 */
public class WorkOrderActivityAdapter extends RecyclerView.Adapter<WorkOrderActivityAdapter.ActivityHolder> {

    private Context mContext;
    /**
     * The caller's list, held by reference; getItemCount and onBindViewHolder both read it
     * directly.
     */
    private List<WorkOrderStatusActivity> list;

    public WorkOrderActivityAdapter(Context context, List<WorkOrderStatusActivity> list) {
        this.mContext = context;
        this.list = list;
    }

    /**
     * Looks up the five row views once per inflated row, so recycled rows are rebound without new
     * view lookups.
     */
    public class ActivityHolder extends RecyclerView.ViewHolder {
        TextView fromStatus, toStatus, notes, recordedBy, recordedDate;

        ActivityHolder(View itemView) {
            super(itemView);
            fromStatus = itemView.findViewById(R.id.wo_activity_from_status);
            toStatus = itemView.findViewById(R.id.wo_activity_to_status);
            notes = itemView.findViewById(R.id.wo_activity_notes);
            recordedBy = itemView.findViewById(R.id.wo_activity_recorded_by);
            recordedDate = itemView.findViewById(R.id.wo_activity_recorded_date);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public ActivityHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wo_activity_item, viewGroup, false);
        return new ActivityHolder(view);
    }

    @Override
    public void onBindViewHolder(ActivityHolder holder, int position) {
        // Values are shown exactly as the model holds them, with no formatting, so the date
        // appears in whatever text form it arrived in.
        WorkOrderStatusActivity activity = list.get(position);
        holder.fromStatus.setText(activity.fromStatus);
        holder.toStatus.setText(activity.toStatus);
        holder.recordedBy.setText(activity.recordedByName);
        holder.recordedDate.setText(activity.recordedDate);
        // Rows without notes hide the notes line.
        if (TextUtils.isEmpty(activity.notes)) {
            // Visibility is set in both branches because a recycled row may still have the
            // previous entry's notes shown or hidden.
            holder.notes.setVisibility(View.GONE);
        } else {
            holder.notes.setVisibility(View.VISIBLE);
            holder.notes.setText(activity.notes);
        }
    }
}

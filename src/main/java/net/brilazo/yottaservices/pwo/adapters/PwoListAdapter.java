/*
 * Shows projects in a RecyclerView, one card each with a coloured status badge and two text lines.
 * The constructor keeps the caller's list itself, so remove and insert change that same list and
 * then redraw every row. Binding reads the entry at the given position each time a row is bound.
 */
package net.brilazo.yottaservices.pwo.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.pwo.enums.ProjectState;
import net.brilazo.yottaservices.pwo.model.Project;

public class PwoListAdapter extends RecyclerView.Adapter<PwoListAdapter.PWoListHolder> {

    private List<Project> list;

    public PwoListAdapter(Context context, List<Project> list) {
        this.list = list;
    }

    /**
     * notifyDataSetChanged refreshes all rows rather than only the changed one, so no per-item
     * animation runs; the position must be in range or the List throws.
     */
    public void remove(int position) {
        list.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Adds the project at the given position and shifts later entries up by one; a position equal
     * to the size appends it.
     */
    public void insert(int position, Project workorder) {
        list.add(position, workorder);
        notifyDataSetChanged();
    }

    public class PWoListHolder extends RecyclerView.ViewHolder {
        ImageView personPhoto, local;
        TextView pwo_id;
        TextView timeStamp;
        TextView description, pwoState;

        PWoListHolder(View itemView) {
            super(itemView);
            pwo_id = itemView.findViewById(R.id.wo_id);
            description = itemView.findViewById(R.id.wo_description);
            timeStamp = itemView.findViewById(R.id.wo_timeStamp);
            pwoState = itemView.findViewById(R.id.wo_state);
            local = itemView.findViewById(R.id.is_wo_local);
        }
    }


    public int getCount() {
        return list.size();
    }

    public Project getItem(int position) {
        return list.get(position);
    }

    /**
     * Maps a Project status id onto the ProjectState indices 1 to 5 and sets both the badge
     * background and its label; for example, 3 gives the in-progress drawable and text. Any other
     * value changes neither the background nor the text.
     */
    private void setWorkOrderState(TextView pwoState, int projectStatus) {
        if (projectStatus == ProjectState.OPEN.getIndex()) {
            pwoState.setBackgroundResource(R.drawable.project_open_state);
            pwoState.setText(R.string.submitted_indicator);
        } else if (projectStatus == ProjectState.STARTED.getIndex()) {
            pwoState.setBackgroundResource(R.drawable.project_approved_state);
            pwoState.setText(R.string.started_indicator);
        } else if (projectStatus == ProjectState.IN_PROGRESS.getIndex()) {
            pwoState.setBackgroundResource(R.drawable.project_inprogress_state);
            pwoState.setText(R.string.inprogress_indicator);
        } else if (projectStatus == ProjectState.COMPLETED.getIndex()) {
            pwoState.setBackgroundResource(R.drawable.project_completed_state);
            pwoState.setText(R.string.completed_indicator);
        } else if (projectStatus == ProjectState.CANCELLED.getIndex()) {
            pwoState.setBackgroundResource(R.drawable.project_cancelled_state);
            pwoState.setText(R.string.cancelled_indicator);
        }
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public PWoListHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
        // Inflating against the parent with attachToRoot false lets the row take its layout params
        // from the RecyclerView while the RecyclerView handles attaching it.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.project_list_item, viewGroup, false);
        PWoListHolder pwoListHolder = new PWoListHolder(view);
        return pwoListHolder;
    }

    @Override
    public void onBindViewHolder(PWoListHolder pos, int list_pos) {
        final Project project = list.get(list_pos);

        setWorkOrderState(pos.pwoState, project.statusId);
        // With no work order number, such as null or "", the first line shows the title and the
        // second shows the description; with a number, the first line shows the number and the
        // second shows the title.
        pos.pwo_id.setText(TextUtils.isEmpty(project.projectWorkOrderNumber) ? project.title : project.projectWorkOrderNumber);
        pos.description.setText(TextUtils.isEmpty(project.projectWorkOrderNumber) ? project.description : project.title);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}

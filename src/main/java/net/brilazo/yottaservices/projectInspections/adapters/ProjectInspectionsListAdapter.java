/*
 * Binds project inspections from the caller's list to project_list_item rows in a RecyclerView.
 * onBindViewHolder sets the state badge through setProjectState and picks the heading and second
 * line by whether the inspection has a number. getItem reads the same list, so a click position
 * maps to the inspection shown there.
 */
package net.brilazo.yottaservices.projectInspections.adapters;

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
import net.brilazo.yottaservices.projectInspections.enums.ProjectInspectionState;
import net.brilazo.yottaservices.projectInspections.model.ProjectInspection;

/**
 * Binds project inspections to rows. It holds the caller's list, so positions match that list.
 */
public class ProjectInspectionsListAdapter extends RecyclerView.Adapter<ProjectInspectionsListAdapter.ProjectHolder> {

    private List<ProjectInspection> list;

    public ProjectInspectionsListAdapter(Context context, List<ProjectInspection> list) {
        this.list = list;
    }

    public class ProjectHolder extends RecyclerView.ViewHolder {
        ImageView local;
        TextView projectId;
        TextView timeStamp;
        TextView description, projectState;

        ProjectHolder(View itemView) {
            super(itemView);
            projectId = itemView.findViewById(R.id.wo_id);
            description = itemView.findViewById(R.id.wo_description);
            timeStamp = itemView.findViewById(R.id.wo_timeStamp);
            projectState = itemView.findViewById(R.id.wo_state);
            local = itemView.findViewById(R.id.is_wo_local);
        }
    }

    public ProjectInspection getItem(int position) {
        return list.get(position);
    }

    /**
     * Matches statusId against the ProjectInspectionState indexes, with the colours the details
     * screen uses for the same states. Any other value clears the badge.
     */
    private void setProjectState(TextView stateView, int projectStatus) {
        // The index values come from ProjectInspectionState method calls rather than constants, so
        // a chain of comparisons is used instead of a switch.
        if (projectStatus == ProjectInspectionState.OPEN.getIndex()) {
            stateView.setBackgroundResource(R.drawable.project_open_state);
            stateView.setText(R.string.projects_open);
        } else if (projectStatus == ProjectInspectionState.DELETED.getIndex()) {
            stateView.setBackgroundResource(R.drawable.project_cancelled_state);
            stateView.setText(R.string.project_deleted_indicator);
        } else if (projectStatus == ProjectInspectionState.IN_PROGRESS.getIndex()) {
            stateView.setBackgroundResource(R.drawable.project_inprogress_state);
            stateView.setText(R.string.inprogress_indicator);
        } else if (projectStatus == ProjectInspectionState.COMPLETED.getIndex()) {
            stateView.setBackgroundResource(R.drawable.project_completed_state);
            stateView.setText(R.string.completed_indicator);
        } else if (projectStatus == ProjectInspectionState.CLOSED.getIndex()) {
            stateView.setBackgroundResource(R.drawable.project_closed_state);
            stateView.setText(R.string.closed);
        } else {
            // Rows are recycled, so every branch sets both the background and the text; this
            // branch clears what an earlier row may have left.
            stateView.setBackground(null);
            stateView.setText(null);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public ProjectHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot false is required because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.project_list_item, viewGroup, false);
        return new ProjectHolder(view);
    }

    @Override
    public void onBindViewHolder(ProjectHolder holder, int position) {
        final ProjectInspection project = list.get(position);

        setProjectState(holder.projectState, project.statusId);
        // With an inspection number: the number heads the row and the title goes below. Without
        // one: the title heads the row and the description goes below.
        holder.projectId.setText(TextUtils.isEmpty(project.projectInspectionNumber) ? project.title : project.projectInspectionNumber);
        holder.description.setText(TextUtils.isEmpty(project.projectInspectionNumber) ? project.description : project.title);
    }
}

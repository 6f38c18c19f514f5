/*
 * Turns a list of WorkOrder objects into RecyclerView rows, each with a heading, a second line, a
 * place-and-date line, a local-copy icon and a coloured status label. The constructor keeps the
 * caller's list as both the full list and the shown list. setFilterToList replaces the shown list
 * with a filtered copy, or restores the full one. getItem, getItemCount and onBindViewHolder all
 * read the shown list, so a position always refers to the filtered rows. Status colours are
 * resolved through mContext when each row is bound.
 */
package net.brilazo.yottaservices.templatewo.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.templatewo.enums.WorkOrderFilters;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

/**
 * Binds work orders (or project tasks) to rows, coloured by status. It keeps the caller's list
 * and shows either all of it or the part whose statusId matches the chosen filter.
 */
public class TemplateWOListAdapter extends RecyclerView.Adapter<TemplateWOListAdapter.WorkOrderHolder> {

    /**
     * Used only to turn colour resource ids into colour values in setWorkOrderState; row inflation
     * uses the parent view's context instead.
     */
    private Context mContext;
    /**
     * The full list as passed in; nothing here adds to or removes from it, and each filter is
     * built from it.
     */
    private List<WorkOrder> list;
    /**
     * Starts as the same reference as list, so no copy is made at construction; after a filter
     * other than ALL it is a separate ArrayList.
     */
    private List<WorkOrder> shownList;

    public TemplateWOListAdapter(Context context, List<WorkOrder> list) {
        this.mContext = context;
        this.list = list;
        this.shownList = list;
    }

    /**
     * Looks up the five row views once per inflated row, so binding a recycled row does not search
     * the view tree again.
     */
    public class WorkOrderHolder extends RecyclerView.ViewHolder {
        TextView woId, description, timeStamp, woState;
        ImageView local;

        WorkOrderHolder(View itemView) {
            super(itemView);
            woId = itemView.findViewById(R.id.wo_id);
            description = itemView.findViewById(R.id.wo_description);
            timeStamp = itemView.findViewById(R.id.wo_timeStamp);
            woState = itemView.findViewById(R.id.wo_state);
            local = itemView.findViewById(R.id.is_wo_local);
        }
    }

    /**
     * The position counts rows of the shown list, so after filtering position 0 is the first
     * matching work order, not the first of the full list.
     */
    public WorkOrder getItem(int position) {
        return shownList.get(position);
    }

    /**
     * Shows only the work orders whose statusId equals the filter index (a WorkOrderFilters
     * index); WorkOrderFilters.ALL shows the whole list again.
     */
    public void setFilterToList(int filterType) {
        if (filterType == WorkOrderFilters.ALL.getIndex()) {
            shownList = list;
        } else {
            // A new list on every call, so filtering never changes the caller's list. Example:
            // statusIds [1, 3, 1] with filter 1 give two rows; a filter that nothing matches gives
            // zero rows.
            shownList = new ArrayList<>();
            for (WorkOrder workOrder : list) {
                if (workOrder.statusId == filterType) {
                    shownList.add(workOrder);
                }
            }
        }
        // A full refresh is used because both the number of rows and which work order sits at each
        // position can change.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return shownList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when a filter is applied and do not follow a
        // particular work order.
        return position;
    }

    @Override
    public WorkOrderHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.template_wo_list_item, viewGroup, false);
        return new WorkOrderHolder(view);
    }

    @Override
    public void onBindViewHolder(WorkOrderHolder holder, int position) {
        WorkOrder workOrder = shownList.get(position);
        // Drafts have no number yet, so their summary heads the row.
        if (TextUtils.isEmpty(workOrder.workOrderNumber)) {
            holder.woId.setText(workOrder.workOrderSummary);
            holder.description.setText(workOrder.accountTemplate);
        } else {
            holder.woId.setText(workOrder.workOrderNumber);
            holder.description.setText(workOrder.workOrderSummary);
        }
        // Site alone when the zone is empty, otherwise "site, zone"; for example site "North" and
        // zone "B2" give "North, B2".
        String place = TextUtils.isEmpty(workOrder.zone) ? workOrder.site
                : String.format("%s, %s", workOrder.site, workOrder.zone);
        // Gives "place | date" when both are present, the date alone when the place is empty, and
        // the place alone when there is no submitted date.
        if (!TextUtils.isEmpty(workOrder.submittedDate)) {
            holder.timeStamp.setText(TextUtils.isEmpty(place) ? workOrder.submittedDate
                    : String.format("%s | %s", place, workOrder.submittedDate));
        } else {
            holder.timeStamp.setText(place);
        }
        // Both visibilities are set because holders are reused and may still carry the previous
        // row's setting; GONE also frees the icon's space.
        holder.local.setVisibility(workOrder.isLocal ? View.VISIBLE : View.GONE);
        // Called last, so the status label is recoloured on every bind, including on recycled
        // holders.
        setWorkOrderState(holder.woState, workOrder);
    }

    /**
     * Same status-to-colour mapping as the work order screen's app bar. A work order being
     * submitted shows that instead of its status.
     */
    private void setWorkOrderState(TextView woState, WorkOrder workOrder) {
        // The submission check comes first, so a work order being submitted shows the submitting
        // label whatever its statusId is.
        int stateId = workOrder.statusId;
        int color;
        int text;
        if (workOrder.isWoInSubmission) {
            color = R.color.local;
            text = R.string.wo_state_submitting;
        } else if (stateId == WorkOrderState.OPEN.getIndex()) {
            color = R.color.open;
            text = R.string.wo_state_open;
        } else if (stateId == WorkOrderState.PENDING.getIndex()) {
            color = R.color.pending;
            text = R.string.wo_state_pending;
        } else if (stateId == WorkOrderState.APPROVED.getIndex()) {
            color = R.color.approved;
            text = R.string.wo_state_approved;
        } else if (stateId == WorkOrderState.INPROGRESS.getIndex()) {
            color = R.color.inprogress;
            text = R.string.wo_state_inprogress;
        } else if (stateId == WorkOrderState.COMPLETED.getIndex()) {
            color = R.color.completed;
            text = R.string.wo_state_completed;
        } else if (stateId == WorkOrderState.REVIEWAL.getIndex()) {
            color = R.color.reviewal;
            text = R.string.wo_state_reviewal;
        } else if (stateId == WorkOrderState.REJECTED.getIndex()) {
            color = R.color.rejected;
            text = R.string.wo_state_rejected;
        } else if (stateId == WorkOrderState.CANCELLED.getIndex()) {
            color = R.color.cancelled;
            text = R.string.wo_state_cancelled;
        } else if (stateId == WorkOrderState.CLOSED.getIndex()) {
            color = R.color.closed;
            text = R.string.wo_state_closed;
        } else if (stateId == WorkOrderState.RETURNED.getIndex()) {
            color = R.color.returned;
            text = R.string.wo_state_returned;
        } else if (stateId == WorkOrderState.DELETED.getIndex()) {
            color = R.color.completed;
            text = R.string.wo_state_deleted;
        } else {
            // Any statusId that matches none of the listed WorkOrderState indexes, for example one
            // that was never set, is shown as a draft in the local colour.
            color = R.color.local;
            text = R.string.wo_state_draft;
        }
        // color holds a resource id, so ContextCompat.getColor turns it into the colour value that
        // setBackgroundColor expects.
        woState.setBackgroundColor(ContextCompat.getColor(mContext, color));
        // setText(int) looks up the string resource for the label.
        woState.setText(text);
    }
}

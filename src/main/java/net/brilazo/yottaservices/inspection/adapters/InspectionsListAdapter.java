/*
 * Shows inspections in a RecyclerView. Each row has the inspection's name, model, site and zone,
 * and creator, plus a local marker and a coloured state label taken from flag. The caller's list
 * is held as list, and shownList is what the rows read: either that same list or a filtered copy
 * built by setFilterToList. getItem, getItemCount, getItemId and binding all use shownList, so
 * positions always refer to the filtered view.
 */
package net.brilazo.yottaservices.inspection.adapters;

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
import net.brilazo.yottaservices.inspection.enums.InspectionFilters;
import net.brilazo.yottaservices.inspection.model.Inspection;

/**
 * Binds inspections to rows, coloured by state. It keeps the caller's list and shows either all
 * of it or the part that matches the chosen filter.
 */
public class InspectionsListAdapter extends RecyclerView.Adapter<InspectionsListAdapter.InspectionHolder> {

    private Context mContext;
    private List<Inspection> list;
    /**
     * Starts as the caller's list itself. After any filter other than ALL it is a separate list,
     * so items the caller adds later appear only once setFilterToList runs again.
     */
    private List<Inspection> shownList;

    public InspectionsListAdapter(Context context, List<Inspection> list) {
        this.mContext = context;
        this.list = list;
        this.shownList = list;
    }

    public class InspectionHolder extends RecyclerView.ViewHolder {
        TextView name, model, site, creator, state;
        ImageView local;

        InspectionHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.inspection_item_name);
            model = itemView.findViewById(R.id.inspection_item_model);
            site = itemView.findViewById(R.id.inspection_item_site);
            creator = itemView.findViewById(R.id.inspection_item_creator);
            state = itemView.findViewById(R.id.inspection_item_state);
            local = itemView.findViewById(R.id.is_inspection_local);
        }
    }

    public Inspection getItem(int position) {
        return shownList.get(position);
    }

    /**
     * Shows only the inspections whose flag equals the filter index; InspectionFilters.ALL shows
     * the whole list again.
     */
    public void setFilterToList(int filterType) {
        if (filterType == InspectionFilters.ALL.getIndex()) {
            shownList = list;
        } else {
            // Example: flags 0, 2, 2, 4 with filterType 2 give a two-item list, and position 1
            // then holds the third inspection of the full list.
            shownList = new ArrayList<>();
            for (Inspection inspection : list) {
                if (inspection.flag == filterType) {
                    shownList.add(inspection);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return shownList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in shownList, so the same inspection gets a different id when the
        // filter changes.
        return position;
    }

    @Override
    public InspectionHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.inspection_list_item, viewGroup, false);
        return new InspectionHolder(view);
    }

    @Override
    public void onBindViewHolder(InspectionHolder holder, int position) {
        Inspection inspection = shownList.get(position);
        // An empty or null inspectionName falls back to description.
        holder.name.setText(TextUtils.isEmpty(inspection.inspectionName) ? inspection.description : inspection.inspectionName);
        holder.model.setText(inspection.accountInspectionModel);
        // Example: site A and zone B show as "A, B"; with no zone, only the site is shown.
        holder.site.setText(TextUtils.isEmpty(inspection.zone) ? inspection.site
                : String.format("%s, %s", inspection.site, inspection.zone));
        holder.creator.setText(inspection.createdByName);
        holder.creator.setVisibility(TextUtils.isEmpty(inspection.createdByName) ? View.GONE : View.VISIBLE);
        // The local marker shows for drafts and submitting states (flag 0 or below) and for any
        // inspection marked isLocal, whatever its flag.
        holder.local.setVisibility(inspection.flag <= 0 || inspection.isLocal ? View.VISIBLE : View.GONE);
        setInspectionState(holder.state, inspection.flag);
    }

    /**
     * Same flag-to-colour mapping as the inspection screen's app bar.
     */
    private void setInspectionState(TextView state, int flag) {
        int color;
        int text;
        // Flags 1 to 5 each get their own colour and label, and -1 and -2 show as submitting. 0
        // and any other value fall to the draft label; both of these groups use the local colour.
        switch (flag) {
            case 1:
                color = R.color.open;
                text = R.string.submitted_indicator_inspection;
                break;
            case 2:
                color = R.color.pending;
                text = R.string.pending_indicator_inspection;
                break;
            case 3:
                color = R.color.rejected;
                text = R.string.returned_indicator_inspection;
                break;
            case 4:
                color = R.color.approved;
                text = R.string.approved_indicator_inspection;
                break;
            case 5:
                color = R.color.inprogress;
                text = R.string.inprogress_indicator_inspection;
                break;
            case -1:
            case -2:
                color = R.color.local;
                text = R.string.submitting_indicator_inspection;
                break;
            default:
                color = R.color.local;
                text = R.string.draft_indicator_inspection;
                break;
        }
        state.setBackgroundColor(ContextCompat.getColor(mContext, color));
        state.setText(text);
    }
}

/*
 * Lists the work order filters from WorkOrderFiltersAdapter in a dialog, hands the tapped filter's
 * index to a WOFilterListener, then closes. The listener is set through setAssigneedListener after
 * newInstance and is held only in a field. A recreated dialog therefore has no listener, and a tap
 * just dismisses it.
 */
package net.brilazo.yottaservices.templatewo.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.templatewo.adapters.WorkOrderFiltersAdapter;

/**
 * A dialog that lists the work order filters and reports the chosen one to its listener.
 */
public class WorkOrdersFilterFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    private WOFilterListener changeListener;
    private WorkOrderFiltersAdapter adapter;
    private ListView filterList;

    /**
     * The listener must be set before the user can tap an item.
     */
    public void setAssigneedListener(WOFilterListener listener) {
        changeListener = listener;
    }

    public static WorkOrdersFilterFragment newInstance() {
        return new WorkOrdersFilterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wo_filter_list, container, false);
        filterList = (ListView) view.findViewById(R.id.wo_filter_list);
        adapter = new WorkOrderFiltersAdapter(getActivity());
        filterList.setAdapter(adapter);
        // Taps are handled by this fragment itself, in onItemClick below.
        filterList.setOnItemClickListener(this);
        // The title is set on the fragment's dialog, not in the inflated layout.
        getDialog().setTitle(R.string.filter_work_orders);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (changeListener != null) {
            // Passes the filter's own index from getIndex, not the row position, so callers get
            // the filter value whatever the adapter's order.
            changeListener.onFilterSelected(adapter.getItem(position).getIndex());
        }
        // Dismisses even when no listener is set, so the dialog always closes after one tap.
        dismiss();
    }

    public interface WOFilterListener {
        void onFilterSelected(int type);
    }
}

/*
 * Shows the inspection filters in a list dialog; a tap reports the chosen filter's index to the
 * registered listener, then closes the dialog.
 */
package net.brilazo.yottaservices.inspection.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.activities.BaseActivity;
import net.brilazo.yottaservices.inspection.adapters.InspectionFiltersAdapter;

public class InspectionsFilterFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Optional; when unset, a tap only closes the dialog.
     */
    private InspectionFilterListener changeListener;
    private InspectionFiltersAdapter adapter;
    private ListView filterList;

    public void setAssigneedListener(InspectionFilterListener listener) {
        changeListener = listener;
    }

    public static InspectionsFilterFragment newInstance() {
        return new InspectionsFilterFragment();
    }

    @SuppressWarnings("ConstantConditions")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_list, container, false);
        filterList = (ListView) view.findViewById(R.id.filter_list);
        adapter = new InspectionFiltersAdapter(getActivity());
        filterList.setAdapter(adapter);
        filterList.setOnItemClickListener(this);
        // The title comes from the profile literals, which needs the host activity to be a
        // BaseActivity; any other host fails with a ClassCastException.
        getDialog().setTitle(((BaseActivity) getActivity()).getApp().getProfile().literals.lbl_action_filter_inspection);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id sent is the item's own getIndex value, not the row position, so list order and
        // filter ids may differ.
        int actionId = adapter.getItem(position).getIndex();
        if (changeListener != null) {
            changeListener.onFilterSelected(actionId);
        }
        dismiss();
    }

    /**
     * Callback that receives the getIndex value of the tapped filter.
     */
    public interface InspectionFilterListener {
        void onFilterSelected(int id);
    }

}

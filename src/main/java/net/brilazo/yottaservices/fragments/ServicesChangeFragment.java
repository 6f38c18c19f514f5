/*
 * Dialog listing the available services. Tapping a different one saves its index under the
 * "SERVICE_IN_USE" preference and opens that service's home activity. That preference is the one
 * BaseFragment.getServiceInUse reads, so the choice made here sets the category the rest of the
 * app sees. After a switch the host activity is finished.
 */
package net.brilazo.yottaservices.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.adapter.ServicesListAdapter;
import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaservices.projectInspections.activities.ProjectInspectionHomeActivity;
import net.brilazo.yottaservices.pwo.activities.PWOHomeActivity;
import net.brilazo.yottaservices.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaservices.utils.PrefManager;

public class ServicesChangeFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    ListView myList;
    private ServicesListAdapter  servicesListAdapter;
    public static ServicesChangeFragment newInstance() {
        return new ServicesChangeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No parent is passed, because DialogFragment places this view in its own dialog.
        View view = inflater.inflate(R.layout.fragment_service_change, null, false);
         myList = (ListView) view.findViewById(R.id.service_list);
        // getDialog() is usable here because DialogFragment creates its dialog before asking for
        // the content view.
        getDialog().setTitle("Services Available");
         servicesListAdapter = new ServicesListAdapter(getActivity());
        myList.setAdapter(servicesListAdapter);
        myList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        myList.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The dialog closes before any branch runs, including the early return.
        dismiss();
        // With nothing stored, inspection counts as the current service, so choosing it just
        // closes the dialog.
        int index = PrefManager.getInt(getActivity(),
                "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_INSPECTION.getIndex());
        // Choosing the active service again returns before saving or finishing, so the current
        // screen stays.
        if(index == servicesListAdapter.getItem(position).getIndex()){
                return;
        }
        // Each branch saves the new index before starting the matching home activity, so the new
        // screen reads the updated choice.
        if(servicesListAdapter.getItem(position).getIndex()==YottaServicesAvailable.YOTTA_INSPECTION.getIndex()){
            PrefManager.saveInt(getActivity(),
                    "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_INSPECTION.getIndex());
            Intent intent = new Intent(getActivity(), InspectionHomeActivity.class);
            startActivity(intent);

        }else if(servicesListAdapter.getItem(position).getIndex()==YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()){
            PrefManager.saveInt(getActivity(),
                    "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex());
            Intent intent = new Intent(getActivity(), WoHomeActivity.class);
            startActivity(intent);
        }else if(servicesListAdapter.getItem(position).getIndex()==YottaServicesAvailable.YOTTA_PROJECTS.getIndex()){
            PrefManager.saveInt(getActivity(),"SERVICE_IN_USE", YottaServicesAvailable.YOTTA_PROJECTS.getIndex());
            Intent intent = new Intent(getActivity(), PWOHomeActivity.class);
            startActivity(intent);
        }
        else if(servicesListAdapter.getItem(position).getIndex()==YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()){
            PrefManager.saveInt(getActivity(),"SERVICE_IN_USE", YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex());
            Intent intent = new Intent(getActivity(), ProjectInspectionHomeActivity.class);
            startActivity(intent);
        }
        // Finishing the host activity takes the previous service's screen out of the back stack.
        getActivity().finish();
    }
}

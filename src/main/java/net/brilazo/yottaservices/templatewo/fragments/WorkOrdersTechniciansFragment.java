/*
 * Shows a dialog that lists the names of a work order's technicians, given through setEssentials
 * and kept only in fields, not in arguments. onCreateDialog turns the list into names for a simple
 * adapter.
 */
package net.brilazo.yottaservices.templatewo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.templatewo.model.Technician;

/**
 * Read-only list of the technicians assigned to a work order, titled with its number.
 */
public class WorkOrdersTechniciansFragment extends DialogFragment {

    private String workOrderNumber;
    /**
     * Starts empty, so the dialog shows no names when none were given.
     */
    private List<Technician> technicians = new ArrayList<>();

    public static WorkOrdersTechniciansFragment newInstance() {
        return new WorkOrdersTechniciansFragment();
    }

    /**
     * Must be called before the dialog is shown.
     */
    public void setEssentials(String workOrderNumber, List<Technician> technicians) {
        this.workOrderNumber = workOrderNumber;
        // A null list keeps the current one.
        if (technicians != null) {
            this.technicians = technicians;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<String> names = new ArrayList<>();
        for (Technician technician : technicians) {
            names.add(technician.assignedToName);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Without a number the title is the plain label; otherwise the number follows the label
        // after ": ".
        builder.setTitle(workOrderNumber == null ? getString(R.string.wo_technicians_title)
                : String.format("%s: %s", getString(R.string.wo_technicians_title), workOrderNumber));
        // With no click listener, tapping a name does nothing.
        builder.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.list_adapter_item, names), null);
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}

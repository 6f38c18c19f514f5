/*
 * Base fragment with helpers that reach through the host activity: action bar and application
 * access, toasts, and turning the stored service choice into a category number. The toast helpers
 * do nothing when no activity is attached, while the other helpers assume one is.
 */
package net.brilazo.yottaservices.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.utils.PrefManager;

public class BaseFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * getActivity() is dereferenced without a check, so call this only while the fragment is
     * attached.
     */
    protected ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    /**
     * The cast holds only when the app's Application class is YottaApplication, and the fragment
     * must be attached.
     */
    protected YottaApplication getYottaApplication() {
        return ((YottaApplication) getActivity().getApplication());
    }

    /**
     * The null check turns a toast requested after detachment, e.g. from a late callback, into a
     * no-op.
     */
    protected void shortToast(int resId) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(resId), Toast.LENGTH_SHORT).show();
        }
    }

    protected void longToast(int resId) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(resId), Toast.LENGTH_LONG).show();
        }
    }

    protected void shortToast(String message) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }
    protected void longToast(String message) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * It is used to get the user selected service.
     * Returns 1 for work order and inspection services, 2 for project services and 0 otherwise.
     * */
    public int getServiceInUse(){
        // Reads the saved service index, with 0 when nothing was stored; requireActivity throws
        // IllegalStateException if detached. Template work orders and inspections map to 1, and
        // projects and project inspections map to 2, so a stored YOTTA_PROJECTS index returns 2.
        // Any other value returns 0, and so does the default unless some service's index is 0.
        int id = PrefManager.getInt(requireActivity(), "SERVICE_IN_USE",0);
        if(id==YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex())
            return 1;
        if(id==YottaServicesAvailable.YOTTA_PROJECTS.getIndex())
            return 2;
        if(id==YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex())
            return 2;
        if(id==YottaServicesAvailable.YOTTA_INSPECTION.getIndex())
            return 1;
        return 0;
    }
}

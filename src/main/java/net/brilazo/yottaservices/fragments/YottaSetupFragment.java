/*
 * Fragment whose only job is to inflate the setup layout and, while its view is built, ask the
 * host inspection home activity to load the inspection essentials.
 */
package net.brilazo.yottaservices.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.inspection.activities.InspectionHomeActivity;

public class YottaSetupFragment extends BaseFragment
{
    public YottaSetupFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_yotta_setup, container, false);
        setUpYotta();
        return rootView;
    }

    /**
     * Casts the host activity, so this fragment must only be attached to an
     * InspectionHomeActivity; any other host makes the cast throw ClassCastException.
     */
    public void setUpYotta()
    {
        ((InspectionHomeActivity) getActivity()).getInspectionEssentials();
    }
}

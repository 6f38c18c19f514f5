/*
 * One introduction page: the factory stores a position, and the view is a bare ImageView showing
 * the drawable at that index of IntroductionActivity.resource.
 */
package net.brilazo.yottaservices.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import net.brilazo.yottaservices.activities.IntroductionActivity;

public class YottaIntroductionFragment extends Fragment {
    private int position;

    public static YottaIntroductionFragment getInstace(int position){
        YottaIntroductionFragment fragment = new YottaIntroductionFragment();
        Bundle arg = new Bundle();
        arg.putInt("resource_position",position);
        fragment.setArguments(arg);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView rootView = new ImageView(getActivity());
        position = getArguments().getInt("resource_position");
        // position must be a valid index of IntroductionActivity.resource, or an
        // ArrayIndexOutOfBoundsException is thrown; e.g. 0 shows its first entry.
        rootView.setImageResource(IntroductionActivity.resource[position]);
       return rootView;
    }
}

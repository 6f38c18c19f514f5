/*
 * Question-notes page: the factory stores the mode under "INSPECTION_MEDIA_MODE", the view is
 * inflated from fragment_question_notes with nothing bound, and the FragmentLifeCycle callbacks
 * are empty.
 */
package net.brilazo.yottaservices.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.brilazo.yottaservices.R;

public class QuestionNotesFragment extends MediaBaseFragment {
    public static QuestionNotesFragment getInstace(int mode) {
        QuestionNotesFragment mInstance = new QuestionNotesFragment();
        Bundle arg = new Bundle();
        arg.putInt("INSPECTION_MEDIA_MODE", mode);
        mInstance.setArguments(arg);
        return mInstance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_question_notes, container, false);
        return rootView;
    }

    /**
     * No work is done when the page is shown or hidden.
     */
    @Override
    public void onResumeFragment() {

    }

    @Override
    public void onPauseFragment() {

    }
}

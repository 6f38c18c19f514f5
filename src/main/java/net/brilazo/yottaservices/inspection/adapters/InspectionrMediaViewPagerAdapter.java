package net.brilazo.yottaservices.inspection.adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import net.brilazo.yottaservices.inspection.fragments.InspectionMediaFragment;

/**
 * One media page of a question per title: 0 images, 1 videos, 2 audio. Each page's fragment is made
 * once and kept, so the host's page-change calls reach the fragment that is shown.
 */
public class InspectionrMediaViewPagerAdapter extends FragmentPagerAdapter {

    private final String[] titles;
    private final InspectionMediaFragment[] fragments;

    public InspectionrMediaViewPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        this.titles = titles;
        this.fragments = new InspectionMediaFragment[titles.length];
    }

    @Override
    public InspectionMediaFragment getItem(int position) {
        if (fragments[position] == null) {
            fragments[position] = InspectionMediaFragment.getInstance(position);
        }
        return fragments[position];
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}

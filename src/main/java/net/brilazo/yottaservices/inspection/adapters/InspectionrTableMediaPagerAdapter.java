package net.brilazo.yottaservices.inspection.adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import net.brilazo.yottaservices.inspection.fragments.InspectionTableMediaFragment;

/**
 * One media page of a table row per title: 0 images, 1 videos, 2 audio. Each page's fragment is made
 * once and kept, so the host's page-change calls reach the fragment that is shown.
 */
public class InspectionrTableMediaPagerAdapter extends FragmentPagerAdapter {

    private final String[] titles;
    private final InspectionTableMediaFragment[] fragments;

    public InspectionrTableMediaPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        this.titles = titles;
        this.fragments = new InspectionTableMediaFragment[titles.length];
    }

    @Override
    public InspectionTableMediaFragment getItem(int position) {
        if (fragments[position] == null) {
            fragments[position] = InspectionTableMediaFragment.getInstance(position);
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

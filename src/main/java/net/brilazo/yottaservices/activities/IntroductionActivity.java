package net.brilazo.yottaservices.activities;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.fragments.YottaIntroductionFragment;

/**
 * "New to Yotta" pages: one YottaIntroductionFragment per picture in resource, swiped in a pager.
 */
public class IntroductionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The pictures of the pages, in page order. YottaIntroductionFragment reads its picture from
     * here by position.
     */
    public static int[] resource = new int[]{R.drawable.intro_inspections, R.drawable.intro_work_orders,
            R.drawable.intro_projects};

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_introduction;
    }

    @Override
    protected int getToolbarResource() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager pager = (ViewPager) findViewById(R.id.introduction_pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return YottaIntroductionFragment.getInstace(position);
            }

            @Override
            public int getCount() {
                return resource.length;
            }
        });
        findViewById(R.id.introduction_done).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.introduction_done) {
            finish();
        }
    }
}

package net.brilazo.yottaservices.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.fragments.ImagePreviewFragment;

/**
 * Pager of ImagePreviewFragment pages, one per path in IMAGE_PREVIEW_LIST, opened at PREVIEW_PAGE.
 * MEDIA_MODE and SERVICE_MODE go to every page unchanged; they pick the page menu and the list a
 * rename writes to. The inspection screens send no SERVICE_MODE.
 */
public class ImagePreviewActivity extends BaseActivity {

    private ArrayList<String> imageList;
    private int mediaMode;
    private int serviceMode;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_image_preview;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle(R.string.title_activity_image_preview);

        imageList = getIntent().getStringArrayListExtra("IMAGE_PREVIEW_LIST");
        if (imageList == null) {
            imageList = new ArrayList<>();
        }
        mediaMode = getIntent().getIntExtra("MEDIA_MODE", 0);
        serviceMode = getIntent().getIntExtra("SERVICE_MODE", 0);

        ViewPager pager = (ViewPager) findViewById(R.id.image_preview_pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return ImagePreviewFragment.create(imageList.get(position), mediaMode, position, serviceMode);
            }

            @Override
            public int getCount() {
                return imageList.size();
            }
        });
        pager.setCurrentItem(getIntent().getIntExtra("PREVIEW_PAGE", 0));
    }
}

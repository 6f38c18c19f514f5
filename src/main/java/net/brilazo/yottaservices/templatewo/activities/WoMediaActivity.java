/*
 * Shows a work order's media in a tabbed ViewPager, but only after the media-image or storage read
 * permission for the running Android release is in place. onCreate reads the flow code and edit
 * flag from the intent, then either calls updateUI at once or waits for the permission steps that
 * finish in onRequestPermissionsResult; a denial shows a toast and closes the screen. updateUI
 * builds SectionsPagerAdapter, whose flow code picks the fragment class for every tab. It then
 * adds a page listener that resumes the newly selected fragment and pauses the one being left.
 * Leaving through Up or Back first refreshes the current question view from Session when the flow
 * is the table flow.
 */
package net.brilazo.yottaservices.templatewo.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.Session;
import net.brilazo.yottaservices.activities.BaseActivity;
import net.brilazo.yottaservices.listeners.FragmentLifeCycle;
import net.brilazo.yottaservices.templatewo.fragments.WorkOrderAttachmentFragment;
import net.brilazo.yottaservices.templatewo.fragments.WorkOrderMediaFragment;
import net.brilazo.yottaservices.templatewo.fragments.WorkOrderTableMediaFragment;
import net.brilazo.yottaservices.templatewo.views.WoMBookView;
import net.brilazo.yottaservices.templatewo.views.WoTableView;
import net.brilazo.yottaservices.utils.PermissionUtils;

public class WoMediaActivity extends BaseActivity implements WorkOrderMediaFragment.OnWoMediaFragmentListener,
        WorkOrderTableMediaFragment.OnWoMediaFragmentListener {

    /**
     * Flow codes read from the "INSPECTION_MEDIA_FLOW" extra; the code decides which fragment
     * class fills every tab and whether refreshTableData does anything.
     */
    public static final int MEDIA_MODE_WORKORDER = 1001, MEDIA_MODE_TABLE = 1002, MEDIA_MODE_UPLOAD_MEDIA = 1003;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * onCreate overwrites this default; a missing extra gives 0, which matches no code, so the
     * adapter takes its table-fragment branch and refreshTableData skips the refresh.
     */
    private int mediaFlow = MEDIA_MODE_WORKORDER;
    /**
     * Passed to the attachment and table fragments only; WorkOrderMediaFragment.newInstance takes
     * just the position.
     */
    private boolean isEditable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mediaFlow = getIntent().getIntExtra("INSPECTION_MEDIA_FLOW", 0);
        isEditable = getIntent().getBooleanExtra("IS_EDIT_MODE", false);

        // API 33 and up (TIRAMISU) asks for the permissions() set in one request under code 106.
        // API 23 to 32 asks for read storage and then write storage, one after the other. Below 23
        // permissions are granted at install, so the tabs are built right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionUtils.checkPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                updateUI();
            } else {
                // shouldShowRequestPermissionRationale is false on a first request and after
                // "don't ask again". In that case a non-cancelable dialog is shown whose only
                // button sends the request; otherwise the request is sent directly.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.permission_media_storage);
                    builder.setNeutralButton(R.string.yes, (dialog, which) -> {
                        requestPermissionsAccess(permissions(), 106);
                    });

                    builder.setCancelable(false);
                    builder.show();
                } else {
                    requestPermissionsAccess(permissions(), 106);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both read and write must already be granted to skip the prompt; only read is asked
            // for here, and write follows in onRequestPermissionsResult under code 102.
            int storageRead = checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE),
                    storageCreate = checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (storageRead == PackageManager.PERMISSION_GRANTED && storageCreate == PackageManager.PERMISSION_GRANTED) {
                updateUI();
            } else {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.permission_media_storage);
                    builder.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                }
            }

        } else {
            updateUI();
        }
    }

    private void updateUI() {
        String[] modes = getResources().getStringArray(R.array.media);
        // Tab to open first; 0, the first tab, when the caller did not set it.
        final int selectedMediaMode = getIntent().getIntExtra("WORK_ORDER_MEDIA_MODE", 0);

        // One tab per string in the media array resource, with that string as its title.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), modes, mediaFlow, isEditable);

        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        // Called before setupActionBarManager adds the page listener, so this jump triggers no
        // resume or pause, and the listener's currentPos starts at this tab.
        mViewPager.setCurrentItem(selectedMediaMode);

        setupActionBarManager();
    }

    protected void setupActionBarManager() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Read when the listener is created, after setCurrentItem, then updated on each
            // selection so the page being left can be paused.
            int currentPos = mViewPager.getCurrentItem();

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // FragmentPagerAdapter.instantiateItem returns the fragment already held for a
            // position or builds one through getItem, so every fragment class from getItem must
            // implement FragmentLifeCycle or these casts throw. Example: moving from tab 0 to tab
            // 2 resumes tab 2, pauses tab 0 and stores 2.
            @Override
            public void onPageSelected(int position) {
                /* Resume the selected page and pause the previous one */
                FragmentLifeCycle newFragment = (FragmentLifeCycle) mSectionsPagerAdapter.instantiateItem(mViewPager, position);
                FragmentLifeCycle currFragment = (FragmentLifeCycle) mSectionsPagerAdapter.instantiateItem(mViewPager, currentPos);

                if (newFragment != null) {
                    newFragment.onResumeFragment();
                }

                if (currFragment != null) {
                    currFragment.onPauseFragment();
                }

                currentPos = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up and Back both call refreshTableData before the screen closes, so the question view is
        // refreshed on either exit.
        if (item.getItemId() == android.R.id.home) {
            refreshTableData();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            switch (requestCode) {
                case 106: {
                    // An empty result array, as from an interrupted request, counts as a denial: a
                    // toast is shown and the screen closes without building tabs.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        updateUI();
                    } else {
                        Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
                        finish();
                    }

                }
            }
        } else {
            switch (requestCode) {
                case 101: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Read was granted, so write is requested next; the tabs are built only
                        // once code 102 also comes back granted.
                        requestPermissionAccess(Manifest.permission.WRITE_EXTERNAL_STORAGE, 102);
                    } else {
                        Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
                        finish();
                    }
                    break;
                }
                case 102: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        updateUI();
                    } else {
                        Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
                        finish();
                    }
                    break;
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onBackPressed() {
        refreshTableData();
        super.onBackPressed();
    }

    /**
     * Only the table flow refreshes. The current question from Session is refreshed as a
     * WoMBookView when it is one; anything else is cast to WoTableView.
     */
    private void refreshTableData() {
        if (mediaFlow == MEDIA_MODE_TABLE) {
            if (Session.getCurrentWoQuestion() instanceof WoMBookView) {
                ((WoMBookView) Session.getCurrentWoQuestion()).refreshTableView();
            } else {
                ((WoTableView) Session.getCurrentWoQuestion()).refreshTableView();
            }
        }
    }

    /**
     * Every page of one adapter uses the same fragment class, chosen by mediaFlow, and each page's
     * index is passed to that class's newInstance.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        final ArrayList<String> modes;
        int mediaFlow = 0;
        boolean isEditMode;

        public SectionsPagerAdapter(FragmentManager fm, String[] modes, int mediaFlow, boolean editable) {
            super(fm);
            // The titles are copied into a list that getCount and getPageTitle both read, so the
            // page count always equals the array length.
            this.modes = new ArrayList<>(Arrays.asList(modes));
            this.mediaFlow = mediaFlow;
            isEditMode = editable;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            // Example: flow 1003 builds WorkOrderAttachmentFragment at every position with the
            // edit flag; 1001 builds WorkOrderMediaFragment without it; any other value, 1002 or
            // 0, builds WorkOrderTableMediaFragment.
            if (mediaFlow == MEDIA_MODE_WORKORDER) {
                fragment = WorkOrderMediaFragment.newInstance(position);
            } else if (mediaFlow == MEDIA_MODE_UPLOAD_MEDIA) {
                fragment = WorkOrderAttachmentFragment.newInstance(position, isEditMode);
            } else {
                fragment = WorkOrderTableMediaFragment.newInstance(position, isEditMode);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return modes.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return modes.get(position);
        }
    }

    /**
     * Layout and toolbar ids this screen reports through the BaseActivity overrides.
     */
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_wo_media;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }
}

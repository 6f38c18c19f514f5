/*
 * Hosts a tabbed media screen for either a single question or a table view, and builds it only
 * once media or storage read access is held. The INSPECTION_MEDIA_FLOW extra chooses between the
 * two. onCreate reads the intent extras, then either builds the UI at once or starts a permission
 * request. The answer arrives in onRequestPermissionsResult, which builds the UI or closes the
 * screen. initUi attaches one of two pager adapters, ties page changes to the fragments' resume
 * and pause hooks, colours the tabs and selects the starting tab. Leaving through the home button
 * or the back key asks the current table view to redraw when in table flow.
 */
package net.brilazo.yottaservices.inspection.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.Session;
import net.brilazo.yottaservices.activities.BaseActivity;
import net.brilazo.yottaservices.inspection.adapters.InspectionrMediaViewPagerAdapter;
import net.brilazo.yottaservices.inspection.adapters.InspectionrTableMediaPagerAdapter;
import net.brilazo.yottaservices.inspection.views.InspectionTableView;
import net.brilazo.yottaservices.listeners.FragmentLifeCycle;
import net.brilazo.yottaservices.ui.views.SlidingTabLayout;
import net.brilazo.yottaservices.utils.PermissionUtils;

/**
 This class is responsible for managing media for both normal questions and Table View
 **/
public class InspectionMediaActivity extends BaseActivity{
    /**
     * initUi sets only one of the two adapters, picked by mediaFlow; the page listener uses
     * whichever one is non-null.
     */
    private InspectionrMediaViewPagerAdapter adapter;
    private InspectionrTableMediaPagerAdapter tableAdapter;
    public static final int INSPECTION_MEDIA_MODE_QUESTION=1001;
    public static final int INSPECTION_MEDIA_MODE_TABLE=1002;

    /**
     * Must equal INSPECTION_MEDIA_MODE_QUESTION or INSPECTION_MEDIA_MODE_TABLE for initUi to
     * attach an adapter; the default 0 from a missing extra leaves the pager without one.
     */
    private int mediaFlow = 0;                  //Media Flow (question or table)
    /**
     * Index of the tab shown first; a missing extra gives 0, the first tab.
     */
    private int mode = 0;                       //Initially selected media tab
    private boolean isEditable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        mode = getIntent().getIntExtra("INSPECTION_MEDIA_MODE", 0);
        mediaFlow = getIntent().getIntExtra("INSPECTION_MEDIA_FLOW", 0);
        isEditable = getIntent().getBooleanExtra("IS_EDIT_MODE", false);

        //for Android 13 and up
        if (Build.VERSION.SDK_INT >= 33){
            // On API 33 and up only READ_MEDIA_IMAGES is checked; its request code 106 is matched
            // in onRequestPermissionsResult.
            if (PermissionUtils.checkPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                initUi();
            }else if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES)) {
                // When no rationale is due, an explanatory dialog is shown first. It cannot be
                // cancelled, so the only way forward is the button that fires the request.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.permission_media_storage);
                builder.setNeutralButton( R.string.yes, (dialog, which) -> requestPermissionsAccess(permissions(), 106) );
                builder.setCancelable(false);
                builder.show();
            }else{
                requestPermissionsAccess(permissions(), 106);
            }
          //from API 23 to API 32
        }else if (Build.VERSION.SDK_INT >= 23) {
            // Both read and write access must already be held to skip the request flow. Otherwise
            // only read is requested here, and write follows from onRequestPermissionsResult.
            int accessPermission = checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int accessW = checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (accessPermission == PackageManager.PERMISSION_GRANTED && accessW == PackageManager.PERMISSION_GRANTED) {
                initUi();
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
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
            //below API 23 no runtime permission is needed
        }else {
            initUi();
        }
    }

    //Initialize UI Components
    private void initUi(){
        String[] tab_titles = getResources().getStringArray(R.array.media);

        ViewPager pager_media = (ViewPager) findViewById(R.id.inspection_media_view_pager);
        if(mediaFlow == INSPECTION_MEDIA_MODE_QUESTION){
            adapter = new InspectionrMediaViewPagerAdapter(getSupportFragmentManager(), tab_titles);
            pager_media.setAdapter(adapter);
        }else if(mediaFlow == INSPECTION_MEDIA_MODE_TABLE){
            tableAdapter = new InspectionrTableMediaPagerAdapter(getSupportFragmentManager(), tab_titles);
            pager_media.setAdapter(tableAdapter);
        }

        // Tells fragments when they become visible: the newly selected one is resumed and the
        // previous one paused. currentPos starts at 0 to match the pager's first page.
        pager_media.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            int currentPos=0;
            /**
             * This method will be invoked when a new page becomes selected. Animation is not
             * necessarily complete.
             *
             * @param position Position index of the new selected page.
             */
            @Override
            public void onPageSelected(int position) {
                if(adapter != null){
                    FragmentLifeCycle fragmentToShow = adapter.getItem(position);
                    FragmentLifeCycle fragmentToHide = adapter.getItem(currentPos);

                    fragmentToShow.onResumeFragment();
                    fragmentToHide.onPauseFragment();
                    // Stored so the next selection knows which fragment to pause.
                    currentPos = position;
                }else if(tableAdapter != null){
                    FragmentLifeCycle fragmentToShow = tableAdapter.getItem(position);
                    FragmentLifeCycle fragmentToHide = tableAdapter.getItem(currentPos);

                    fragmentToShow.onResumeFragment();
                    fragmentToHide.onPauseFragment();

                    currentPos = position;
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) { }

            @Override
            public void onPageScrollStateChanged(int arg0) { }
        });

        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.pager_title_strip);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // Indicator colour by tab index: 0 is green, 1 is blue, and every later index is
                // red.
                if (position == 0) {
                    return ContextCompat.getColor(InspectionMediaActivity.this, R.color.Green);
                }else if (position == 1) {
                    return ContextCompat.getColor(InspectionMediaActivity.this, R.color.Blue);
                }else{
                    return ContextCompat.getColor(InspectionMediaActivity.this, R.color.red);
                }
            }

        });
        mSlidingTabLayout.setViewPager(pager_media);

        //	Set up the Toolbar
        ActionBar toolbar = getSupportActionBar();
        if(toolbar != null){
            toolbar.setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle(R.string.media_title);
        }

        // Called after the listener is attached. A non-zero mode, e.g. 2, fires onPageSelected(2),
        // which resumes that tab's fragment and pauses the one at index 0. Mode 0 matches the
        // current item and fires no event.
        pager_media.setCurrentItem(mode);
    }

    /**
     * Exposes the IS_EDIT_MODE extra read in onCreate; false when the extra is absent.
     */
    public boolean isEditable(){
        return isEditable;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     This method helps to go back to parent activity
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if ( id == android.R.id.home){
            // The table view is refreshed before the screen closes, the same step onBackPressed
            // takes.
            refreshTableData();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Acts only in table flow. The session's current question must be an InspectionTableView, or
     * the cast throws ClassCastException.
     */
    private void refreshTableData(){
        if(mediaFlow == INSPECTION_MEDIA_MODE_TABLE){
            ((InspectionTableView)Session.getCurrentQuestion()).refreshTableView();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Results are routed by API level as in onCreate: 106 on API 33 and up, and the chained
        // 101 then 102 below it.
        if (Build.VERSION.SDK_INT >= 33){
            if (requestCode == 106){
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    initUi();
                }else{
                    // Denial shows a toast and closes the screen; an empty grantResults array is
                    // treated as a denial too.
                    Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }else {
            if (requestCode == 101) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Read was granted, so write is requested next, and initUi runs only if both
                    // are granted. For example, read allowed and write denied ends at the toast
                    // and finish under 102.
                    requestPermissionAccess(Manifest.permission.WRITE_EXTERNAL_STORAGE, 102);
                } else {
                    Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
                    finish();
                }
            } else if (requestCode == 102) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initUi();
                } else {
                    Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        refreshTableData();
        super.onBackPressed();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_inspection_media_layout;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }
}

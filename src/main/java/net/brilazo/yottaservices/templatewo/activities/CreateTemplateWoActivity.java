/*
 * Screen for creating a work order from a template, or for switching the template of an existing
 * one. It collects zone, site, department, category and priority, and for project tasks also dates
 * and estimates. onCreate takes the work order from the app (edit mode) or has the app create a
 * draft, fills the spinners, then sends message 1 to a background looper thread, which posts
 * updateUI back to the main thread to attach adapters, restore saved choices and register
 * selection listeners. The create menu item validates the form into the shared work order, saves
 * it through WOController and opens TemplateWorkOrderActivity. In edit mode a changed template
 * first asks for confirmation, and message 2 deletes the old media files off the main thread
 * before the new template is saved.
 */
package net.brilazo.yottaservices.templatewo.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.activities.BaseActivity;
import net.brilazo.yottaservices.adapter.DepartmentsListAdapter;
import net.brilazo.yottaservices.adapter.SitesListAdapter;
import net.brilazo.yottaservices.adapter.ZonesListAdapter;
import net.brilazo.yottaservices.controller.CategoryController;
import net.brilazo.yottaservices.controller.DepartmentsController;
import net.brilazo.yottaservices.events.UpdateWorkOrderEvent;
import net.brilazo.yottaservices.model.Site;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.model.Zone;
import net.brilazo.yottaservices.templatewo.adapters.WoTemplatesAdapter;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.model.Audio;
import net.brilazo.yottaservices.templatewo.model.Image;
import net.brilazo.yottaservices.templatewo.model.Video;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.model.WorkOrderMedia;
import net.brilazo.yottaservices.templatewo.model.WorkOrderTemplate;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.workorder.adapter.CategoriesListAdapter;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;
import net.brilazo.yottaservices.templatewo.model.WorkOrderCategories;
import net.brilazo.yottaservices.workorder.model.WorkOrderDepartments;

import org.greenrobot.eventbus.EventBus;

public class CreateTemplateWoActivity extends BaseActivity {
    /**
     * Intent extra keys for the project a new task belongs to; in edit mode the id read here is
     * replaced by the work order's own projectWorkOrderId.
     */
    public static final String PROJECT_SELECTED_TITLE = "project_selected_title";
    public static final String PROJECT_SELECTED_ID = "project_selected_Id";
    private static final String TAG = "CreateTemplateWoActivity";
    private WoTemplatesAdapter woTemplatesAdapter;
    private Spinner woTemplates, woSites, woZones,woDepartments, woCategories, woPriority;
    private ZonesListAdapter zonesListAdapter;
    private SitesListAdapter sitesListAdapter;
    private DepartmentsListAdapter departmentsListAdapter;
    private CategoriesListAdapter categoriesListAdapter;
    private DatePickerDialog.OnDateSetListener startDateListener;
    private DatePickerDialog.OnDateSetListener endDateListener;
    private EditText woSummary;
    /**
     * The work order the form writes into; the same object is registered as the app's current work
     * order in both modes, and form values reach it only when saveTemplateWO runs.
     */
    private WorkOrder templateWO;
    private boolean isEditMode;
    private String selectedProjectId, selectedProjectTitle;
    /**
     * Stays null in new mode; in edit mode updateWOData sets it to the saved template id, and the
     * template listener compares each selection against it.
     */
    private String selectedTemplateId;
    private EditText woEstimatedQuantity;
    private EditText woEstimatedCost;
    /**
     * Date copies of the stored date strings, kept so the two date listeners can compare start and
     * end without reparsing.
     */
    private Date workStart, workEnd;

    /**
     * Left null in new mode when there are no departments, in which case updateUI builds no
     * category adapter.
     */
    private List<WorkOrderCategories> categoriesList;
    private ProgressBar progressBar;
    private LinearLayout container;
    /**
     * mainHandler posts to the UI thread; ServiceHandler runs its messages on the background
     * thread's looper, so work moves between them only through posted messages and runnables.
     */
    private Handler mainHandler;
    private HandlerThread thread;
    private ServiceHandler mServiceHandler;
    /**
     * Set when an edit-mode selection differs from the saved template; selectedTemplatePos
     * remembers that spinner position until the change is confirmed.
     */
    private boolean isTemplateChanged = false;
    private int selectedTemplatePos;
    private boolean isFirstCall = true;

    /**
     * Builds the adapters that do not depend on later selections; updateUI attaches them to the
     * spinners afterwards.
     */
    private void createAdapters() {
        ArrayAdapter<String> priorityAdapter = new ArrayAdapter<String>(this,
                R.layout.list_adapter_item,
                getResources().getStringArray(R.array.work_order_priority));
        woPriority.setAdapter(priorityAdapter);
        woTemplatesAdapter = new WoTemplatesAdapter(this);
        zonesListAdapter = new ZonesListAdapter(this);


        // The project block, with dates and estimates, is shown only when a project id is known,
        // so the date listeners exist only then.
        if(selectedProjectId !=null) {
            findViewById(R.id.project_container).setVisibility(View.VISIBLE);
            setUpListeners();
            if(isEditMode){
                // Locale.ENGLISH keeps a dot as the decimal separator, so 12.5 is shown as
                // "12.500000", which Double.parseDouble reads back on save.
                woEstimatedCost.setText(String.format(Locale.ENGLISH, "%f",templateWO.estimatedCost));
                woEstimatedQuantity.setText(String.format(Locale.ENGLISH, "%d",templateWO.estimatedQuantity));
                updateDate();
            }
        }else{
            findViewById(R.id.project_container).setVisibility(View.GONE);
        }
        List<WorkOrderDepartments> departments = new DepartmentsController(this).getAllDepartments();
        // An empty department list leaves the adapter null; saveTemplateWO then stops with
        // error_no_department.
        if (departments.size() > 0) {
            departmentsListAdapter = new DepartmentsListAdapter(this, departments);
        }
        if(!isEditMode) {
            // New work orders start with the first department's categories, matching the
            // department spinner's default position 0.
            if (departmentsListAdapter != null)
                categoriesList = new CategoryController(this).getCateogiesByDepartment(departmentsListAdapter.getItem(0).departmentId);
        }
        else{
            // Edit mode loads the categories of the saved department so the saved category can be
            // reselected.
            categoriesList = new CategoryController(this).getCateogiesByDepartment(templateWO.departmentId);
        }
        // The first zone's sites are the initial list; the zone listener replaces this adapter
        // whenever a zone selection is reported.
        if (zonesListAdapter.getCount() > 0) {
            sitesListAdapter = new SitesListAdapter(this, zonesListAdapter.getItem(0).zoneId);
        }
    }


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_create_template_wo;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Background looper thread for message 2's file deletion; onDestroy quits it.
        thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        mainHandler = new Handler(getMainLooper());
        isEditMode = getIntent().getBooleanExtra("IS_EDIT_MODE", false);
        selectedProjectId = getIntent().getStringExtra(PROJECT_SELECTED_ID);
        selectedProjectTitle = getIntent().getStringExtra(PROJECT_SELECTED_TITLE);

        // Edit mode reuses the app's current work order and takes the project from it, so the
        // project block follows the work order rather than the intent.
        if (isEditMode) {
            templateWO = getApp().getCurrentWO();
            selectedProjectId = templateWO.projectWorkOrderId;
            setActionbarTitle(templateWO.workOrderSummary);
        } else {
            // A new work order starts in state NEW with the drafts status index.
            templateWO = getApp().createWO();
            templateWO.state = WorkOrderState.NEW;
            templateWO.statusId = WorkOrderState.DRAFTS.getIndex();
            if(selectedProjectId !=null)
                 setActionbarTitle(getString(R.string.create_task));
            else
                setActionbarTitle(getString(R.string.create_work_order));
        }
        getApp().setCurrentWO(templateWO);
        initUi();
    }

    private void setActionbarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }
    }

    private void initUi() {
        progressBar = findViewById(R.id.progess_loading);
        container = findViewById(R.id.main_container);
        // The form stays hidden behind the progress bar until updateUI has attached the adapters.
        showProgress(true);
        woSummary = findViewById(R.id.work_order_summary);
        woEstimatedQuantity = findViewById(R.id.work_estimated_quantity);
        woEstimatedCost = findViewById(R.id.work_estimated_cost);

        woTemplates = findViewById(R.id.work_order_templates);
        woZones = findViewById(R.id.work_order_zones);
        woSites = findViewById(R.id.work_order_sites);
        woDepartments = findViewById(R.id.work_order_department);
        woCategories = findViewById(R.id.work_order_category);
        woPriority = findViewById(R.id.work_order_priority);
        // Adapters are built synchronously, but attaching them waits for message 1's round trip
        // through the background thread, so updateUI runs after onCreate has returned.
        createAdapters();
        Message msg = mServiceHandler.obtainMessage();
        msg.what = 1;
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Stored dates use the pattern "MM/dd/yyyy HH:mm" while the labels show only "MM/dd/yyyy"; an
     * empty or null string leaves the matching Date and label untouched.
     */
    private void updateDate() {
        if (!TextUtils.isEmpty(templateWO.initialStartDate)) {
            workStart = Utils.getDateFromString(templateWO.initialStartDate, "MM/dd/yyyy HH:mm");
            ((TextView) findViewById(R.id.start_date_holder)).setText(Utils.getFormatedDate(templateWO.initialStartDate, "MM/dd/yyyy", "MM/dd/yyyy HH:mm"));
        }
        if (!TextUtils.isEmpty(templateWO.endDate)) {
            workEnd = Utils.getDateFromString(templateWO.endDate, "MM/dd/yyyy HH:mm");
            ((TextView) findViewById(R.id.end_date_holder)).setText(Utils.getFormatedDate(templateWO.endDate, "MM/dd/yyyy", "MM/dd/yyyy HH:mm"));
        }
    }

    private void setUpListeners() {
        startDateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar cal = Calendar.getInstance();
                // Clearing to the epoch before setting the day leaves the time-of-day fields at
                // the epoch's local time and milliseconds at zero, so picking the same day twice
                // gives equal Dates and comparisons are by day only. DatePicker months are
                // zero-based like Calendar's, so they pass through unchanged.
                cal.setTimeInMillis(0);
                cal.set(year, month, day);
                Date date = cal.getTime();
                workStart = date;
                SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm",Locale.ENGLISH);
                String formattedDate = df.format(date);
                templateWO.initialStartDate = formattedDate;
                df = new SimpleDateFormat("MM/dd/yyyy",Locale.ENGLISH);
                ((TextView) findViewById(R.id.start_date_holder)).setText(df.format(date));
                // An end date before the new start is cleared with a warning; an end on the same
                // day as the start is kept here.
                if (workEnd != null && workEnd.before(workStart)) {
                    templateWO.endDate = null;
                    workEnd = null;
                    ((TextView) findViewById(R.id.end_date_holder)).setText("");
                    Snackbar.make(woSummary, R.string.enddate_lessthan_startdate, Snackbar.LENGTH_SHORT).show();
                }
            }
        };
        endDateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(0);
                cal.set(year, month, day);
                Date date = cal.getTime();
                if (workStart != null) {
                    // before is strict, so an end on the same day as the start is rejected and
                    // cleared.
                    if (workStart.before(date)) {
                        workEnd = date;
                        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm",Locale.ENGLISH);
                        String formattedDate = df.format(date);
                        templateWO.endDate = formattedDate;
                        df = new SimpleDateFormat("MM/dd/yyyy",Locale.ENGLISH);
                        ((TextView) findViewById(R.id.end_date_holder)).setText(df.format(date));
                    } else {
                        templateWO.endDate = null;
                        workEnd = null;
                        ((TextView) findViewById(R.id.end_date_holder)).setText("");
                        Snackbar.make(woSummary, R.string.enddate_lessthan_startdate, Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    // With no start chosen yet, any end is accepted; a start picked later that
                    // falls after it clears it again.
                    workEnd = date;
                    SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm",Locale.ENGLISH);
                    String formattedDate = df.format(date);
                    templateWO.endDate = formattedDate;
                    df = new SimpleDateFormat("MM/dd/yyyy",Locale.ENGLISH);
                    ((TextView) findViewById(R.id.end_date_holder)).setText(df.format(date));

                }
            }
        };
        findViewById(R.id.start_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both dialogs open on today's date, not on the date already chosen.
                final Calendar c = Calendar.getInstance();
                DatePickerDialog dpd = new DatePickerDialog(CreateTemplateWoActivity.this, startDateListener,
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH));
                dpd.show();
            }
        });
        findViewById(R.id.end_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                DatePickerDialog dpd = new DatePickerDialog(CreateTemplateWoActivity.this, endDateListener,
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH));
                dpd.show();
            }
        });
    }

    /**
     * Rebuilds the site list for the zone at this position; in edit mode it reselects the saved
     * site, which is how the saved site survives the zone reload.
     */
    private void saveSitesSelection(int position) {
        sitesListAdapter = new SitesListAdapter(this, zonesListAdapter.getItem(position).zoneId);
        woSites.setAdapter(sitesListAdapter);
        if (isEditMode)
            woSites.setSelection(sitesListAdapter.getPositionById(templateWO.siteId));

    }
    /**
     * Copies the template at this spinner position onto the work order straight away, which is
     * used only while no saved template id exists.
     */
    private void changeTemplate(int position) {
        templateWO.setWorkOrderTemplate(woTemplatesAdapter.getItem(position));
    }

    /**
     * Called only in edit mode to show the saved values; recording selectedTemplateId here is what
     * enables change detection in the template listener.
     */
    private void updateWOData() {
        selectedTemplateId=templateWO.accountTemplateId;
        woSummary.setText(templateWO.workOrderSummary);
        woZones.setSelection(zonesListAdapter.getPosition(templateWO.zoneId));
        // The zone listener is not attached yet, so this looks the site up in the adapter built
        // for the first zone; saveSitesSelection repeats the lookup once a zone selection is
        // reported.
        woSites.setSelection(sitesListAdapter.getPositionById(templateWO.siteId));
        woDepartments.setSelection(departmentsListAdapter.getPosition(templateWO.departmentId));
        woCategories.setSelection(categoriesListAdapter.getPosition(templateWO.workOrderCategoryId));
        woTemplates.setSelection(woTemplatesAdapter.getPosition(templateWO.accountTemplateId));
        woPriority.setSelection(getPrioritySelection(templateWO.priorityName));
    }

    /**
     * Case-insensitive match against the priority array; a null or unknown name falls back to
     * position 0.
     */
    private int getPrioritySelection(String priority) {
        String[] priorities = getResources().getStringArray(R.array.work_order_priority);
        for (int i = 0; i < priorities.length; i++) {
            if (priorities[i].equalsIgnoreCase(priority)) {
                return i;
            }
        }
        return 0;
    }

    private void populateData() {
        woTemplates.setAdapter(woTemplatesAdapter);
        woSites.setAdapter(sitesListAdapter);
        woZones.setAdapter(zonesListAdapter);
        woDepartments.setAdapter(departmentsListAdapter);
        woCategories.setAdapter(categoriesListAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.create_wo_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items still fall through to the superclass call.
        switch (item.getItemId()) {
            case R.id.create_wo:
                createWo();
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates and creates the work order
     **/
    private void createWo() {
        // Opens the next screen only when validation and saving report success; in edit mode with
        // a changed template, the dialog path continues the flow instead.
        if (saveTemplateWO()) {
            startWoTemplate();
        }
    }

    /**
     * Every path reaching here leaves templateWO as the app's current work order: onCreate
     * registers it and setAndSaveTemplateWo sets it again. The event is posted before finish so
     * listeners can refresh.
     */
    private void startWoTemplate() {
        Intent openFillWorkOrder = new Intent(this, TemplateWorkOrderActivity.class);
        startActivity(openFillWorkOrder);
        UpdateWorkOrderEvent event = new UpdateWorkOrderEvent();
        EventBus.getDefault().post(event);
        finish();
    }

    private void hideKeyBoard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Validates the form and saves the work order
     */
    private boolean saveTemplateWO() {
        // Checks run in a fixed order and stop at the first failure, so the user sees one error at
        // a time: summary, zone, site, category, department, quantity, cost, template.
        hideKeyBoard();
        // Whitespace-only text is rejected, but accepted text is stored untrimmed.
        if (!TextUtils.isEmpty(woSummary.getText()) && !TextUtils.isEmpty(woSummary.getText().toString().trim())) {
            templateWO.workOrderSummary = woSummary.getText().toString();
        } else {
            Snackbar.make(woSummary, getString(R.string.summary_error), Snackbar.LENGTH_LONG).show();
            woSummary.setError(getString(R.string.summary_error));
            return false;
        }
        if (zonesListAdapter != null && zonesListAdapter.getCount() > 0) {
            // Each list value is read at the spinner's selected position in its current adapter,
            // which saveSitesSelection and saveCategorySelection keep in step with the chosen zone
            // and department.
            Zone zone = zonesListAdapter.getItem(woZones.getSelectedItemPosition());
            templateWO.zoneId = zone.zoneId;
            templateWO.zone = zone.description;
        } else {
            Snackbar.make(woSummary, getString(R.string.error_no_zone), Snackbar.LENGTH_LONG).show();
            return false;
        }
        if (sitesListAdapter != null && sitesListAdapter.getCount() > 0) {
            Site site = sitesListAdapter.getItem(woSites.getSelectedItemPosition());
            templateWO.siteId = site.siteId;
            templateWO.site = site.description;
        } else {
            Snackbar.make(woSummary, getString(R.string.error_no_site), Snackbar.LENGTH_LONG).show();
            return false;
        }
        if (categoriesListAdapter != null && categoriesListAdapter.getCount() > 0) {
            WorkOrderCategories category = categoriesListAdapter.getItem(woCategories.getSelectedItemPosition());
            templateWO.workOrderCategory = category.description;
            templateWO.workOrderCategoryId = category.workOrderCategoryId;
        } else {
            Snackbar.make(woSummary, getString(R.string.error_no_category), Snackbar.LENGTH_LONG).show();
            return false;
        }
        if (departmentsListAdapter != null && departmentsListAdapter.getCount() > 0) {
            WorkOrderDepartments department = departmentsListAdapter.getItem(woDepartments.getSelectedItemPosition());
            templateWO.departmentId = department.departmentId;
            templateWO.department = department.description;
        } else {
            Snackbar.make(woSummary, getString(R.string.error_no_department), Snackbar.LENGTH_LONG).show();
            return false;
        }

        // Priority ids are 1-based positions in the priority array, so the third entry gives
        // priorityId 3.
        templateWO.priorityId = woPriority.getSelectedItemPosition() + 1;
        templateWO.priorityName = woPriority.getAdapter().getItem(woPriority.getSelectedItemPosition()).toString();
        // Edit mode keeps the project already stored on the work order.
        if (selectedProjectId != null && !isEditMode) {
            templateWO.projectWorkOrderId = selectedProjectId;
            templateWO.projectTitle = selectedProjectTitle;
        }
        // Text that does not parse is logged, marked on the field, and stops the save.
        if (!TextUtils.isEmpty(woEstimatedQuantity.getText())) {
            try {
                templateWO.estimatedQuantity = Integer.parseInt(woEstimatedQuantity.getText().toString());
            }catch (Exception exp){
                exp.printStackTrace();
                woEstimatedQuantity.setError(String.format("%s %s %s", getString(R.string.data_provided), getString(R.string.wo_estimated_quantity_hint), getString(R.string.not_valid)));
                return false;
            }
        }

        // Text that does not parse is logged, marked on the field, and stops the save.
        if (!TextUtils.isEmpty(woEstimatedCost.getText())) {
            try {
                templateWO.estimatedCost = Double.parseDouble(woEstimatedCost.getText().toString());
            }catch (Exception exp){
                exp.printStackTrace();
                woEstimatedCost.setError(String.format("%s %s %s", getString(R.string.data_provided), getString(R.string.wo_estimated_cost_hint), getString(R.string.not_valid)));
                return false;
            }
        }
        if (woTemplatesAdapter != null && woTemplatesAdapter.getCount() > 0) {
            WorkOrderTemplate template = woTemplatesAdapter.getItem(woTemplates.getSelectedItemPosition());
            // A changed template cannot be saved here; the confirmation dialog takes over and the
            // save finishes later in message 2, so this returns false to keep createWo from
            // opening the next screen.
            if(isEditMode && isTemplateChanged){
                deleteObsoleteTemplateData();
                return false;
            }else if(isEditMode && !isTemplateChanged){
                return true;
            }
            if (template != null) {
                templateWO.setWorkOrderTemplate(template);
            } else {
                return false;
            }
        } else {
            Snackbar.make(woSummary, getString(R.string.error_no_workorder_model), Snackbar.LENGTH_LONG).show();
            return false;
        }
        // Only new work orders reach this save.
        return setAndSaveTemplateWo();
    }

    private AdapterView.OnItemSelectedListener onTemplateChangedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // In edit mode a different template id, compared case-insensitively, marks a pending
            // change; choosing the saved template again clears it.
            if(selectedTemplateId!=null && !selectedTemplateId.equalsIgnoreCase(woTemplatesAdapter.getItem(position).accountTemplateId)){
                isTemplateChanged = true;
                selectedTemplatePos =position;
            }else {
                isTemplateChanged = false;
                // In new mode the template is applied on every selection, so templateWO always
                // reflects the spinner.
                if (selectedTemplateId == null)
                    changeTemplate(position);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Registers the work order with the app, then persists it; it always returns true.
     */
    private boolean setAndSaveTemplateWo() {
        getApp().setCurrentWO(templateWO);
        new WOController(this).saveWorkOrder(templateWO);
        return true;
    }

    private AdapterView.OnItemSelectedListener onDepartmentChangedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            saveCategorySelection(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    private AdapterView.OnItemSelectedListener onZoneChangedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            saveSitesSelection(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Reloads categories for the department at this position and replaces the category adapter,
     * which resets the category selection to the start.
     */
    private void saveCategorySelection(int position) {
        categoriesList = new CategoryController(this).getCateogiesByDepartment(departmentsListAdapter.getItem(position).departmentId);
        categoriesListAdapter = new CategoriesListAdapter(this, categoriesList);
        woCategories.setAdapter(categoriesListAdapter);
        // In edit mode the saved category is selected again, as the zone twin does for sites.
        if (isEditMode)
            woCategories.setSelection(categoriesListAdapter.getPosition(templateWO.workOrderCategoryId));
    }
    /**
     * Asks before switching templates because the switch discards the work order's media.
     */
    private void deleteObsoleteTemplateData(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.message_change_workorder_template);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Deletion runs on the background thread; the progress bar stays up until the next
                // screen opens.
                Message msg = mServiceHandler.obtainMessage();
                msg.what = 2;
                mServiceHandler.sendMessage(msg);
                showProgress(true);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling leaves isTemplateChanged set, so the next save asks again.
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Deletes the local file of every before and after image, video and audio that has a path,
     * then replaces the media holder so no entry points at a deleted file.
     */
    private void deleteMedia(){
        for (Image img: templateWO.media.images.before){
            if(!TextUtils.isEmpty(img.localPath))
                Utils.deleteFile(img.localPath);
        }
        for (Image img: templateWO.media.images.after){
            if(!TextUtils.isEmpty(img.localPath))
                Utils.deleteFile(img.localPath);
        }
        for (Video video: templateWO.media.videos.before){
            if(!TextUtils.isEmpty(video.localPath))
                Utils.deleteFile(video.localPath);
        }
        for (Video video: templateWO.media.videos.after){
            if(!TextUtils.isEmpty(video.localPath))
                Utils.deleteFile(video.localPath);
        }
        for (Audio audio: templateWO.media.audios.before){
            if(!TextUtils.isEmpty(audio.localPath))
                Utils.deleteFile(audio.localPath);
        }
        for (Audio audio: templateWO.media.audios.after){
            if(!TextUtils.isEmpty(audio.localPath))
                Utils.deleteFile(audio.localPath);
        }
        templateWO.media=new WorkOrderMedia();
    }
    /**
     * Runs on the main thread after message 1, filling spinners and restoring choices before the
     * form is shown.
     */
    Runnable updateUI = new Runnable() {
        @Override
        public void run() {
            populateData();
            UserProfile profile = getApp().getProfile();
            // A new work order preselects the profile's default zone when it is positive; zone ids
            // are looked up as strings.
            if (profile != null && profile.defaultZoneId > 0 && !isEditMode) {
                woZones.setSelection(zonesListAdapter.getPosition(Integer.toString(profile.defaultZoneId)));
            }
            // Category adapter is built here from the list loaded in createAdapters, so it matches
            // the initial department.
            if (categoriesList != null && categoriesList.size() > 0) {
                categoriesListAdapter = new CategoriesListAdapter(CreateTemplateWoActivity.this, categoriesList);
                woCategories.setAdapter(categoriesListAdapter);
            }
            if (isEditMode) {
                updateWOData();
            }
            // Listeners are attached only after adapters and saved selections are in place, so
            // edit mode has selectedTemplateId recorded before any template selection is reported.
            woTemplates.setOnItemSelectedListener(onTemplateChangedListener);
            woDepartments.setOnItemSelectedListener(onDepartmentChangedListener);
            woZones.setOnItemSelectedListener(onZoneChangedListener);
            showProgress(false);
        }
    };


    /**
     * Posted by message 2 after the old media is gone and the new template is applied; it saves
     * and opens the next screen.
     */
    Runnable changeModelForInspection =new Runnable() {
        @Override
        public void run() {
            if(setAndSaveTemplateWo()){
                startWoTemplate();
            }
        }
    };
    @Override
    protected void onDestroy() {
        // The looper thread is created only in onCreate, so it is quit only when the screen goes
        // away; a screen that is stopped and shown again keeps it.
        thread.quit();
        super.onDestroy();
    }

    /**
     * Runs on the background looper. Message 1 only hands updateUI back to the main thread;
     * message 2 does the file deletion off the main thread, then posts the save back.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    mainHandler.post(updateUI);
                    break;
                case 2:
                    deleteMedia();
                    // Uses the position remembered by the template listener when the change was
                    // detected.
                    templateWO.setWorkOrderTemplate(woTemplatesAdapter.getItem(selectedTemplatePos));
                    mainHandler.post(changeModelForInspection);
                    break;

            }
        }
    }
    /**
     * Shows either the progress bar or the form, never both.
     */
    private void showProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            container.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Does all of its work in onPostExecute on the main thread, since doInBackground returns at
     * once: it removes media, applies the template at the given position, saves and opens the next
     * screen under a loading dialog.
     */
    private class DeleteDataTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pd;
        private int position;

        public DeleteDataTask(int position ){
            this.position= position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = ProgressDialog.show(CreateTemplateWoActivity.this, "", getString(R.string.loading));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            deleteMedia();
            templateWO.setWorkOrderTemplate(woTemplatesAdapter.getItem(position));
            if(setAndSaveTemplateWo()){
                startWoTemplate();
            }
            // The dialog is cancelled only after the next screen has been started and this one
            // finished.
            pd.cancel();

        }
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
    }
}

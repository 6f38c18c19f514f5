/*
 * Shows a dialog that moves the application's current inspection to another site, chosen first by
 * zone and then by site. On creation it reads the inspection, shows a notice if any question holds
 * images, and then loads active zones. When the zones arrive it starts the request for active
 * sites, so both lists load one after the other. Only after the sites arrive does loadData become
 * true, which unlocks both buttons and zone-driven filtering of sites. An update writes the picked
 * site's ids into the inspection and sends it, puts the old ids back if the call fails, and on
 * success notifies a listener, sends local broadcasts and finishes the host activity.
 */
package net.brilazo.yottaservices.inspection.fragments;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.inspection.InspectionUtils;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.model.Question;
import net.brilazo.yottaservices.model.QuestionCategory;
import net.brilazo.yottaservices.model.Site;
import net.brilazo.yottaservices.model.Zone;
import net.brilazo.yottaservices.utils.NetworkConnection;
import net.brilazo.yottaservices.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateSiteFragment extends DialogFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {
    private Spinner zonesSpinner, sitesSpinner;
    private ArrayAdapter<Zone> zonesAdapter;
    private ArrayAdapter<Site> sitesAdapter;
    private List<Zone> zonesList;
    private List<Site> sitesList;
    private ProgressBar pb;
    /**
     * Stays false until both zones and sites have loaded; onClick and onItemSelected do nothing
     * while it is false.
     */
    private boolean loadData = false;
    private InspectionUtils inspectionUtils;
    /**
     * The object returned by the application; updateSiteDetails and restoreSite write its siteId
     * and zoneId directly.
     */
    private Inspection currentInspection;
    /**
     * Hold the inspection's ids from before the last attempted change, so restoreSite can put them
     * back.
     */
    private String previousSiteId, previousZoneId;
    private SiteUpdateListener updateListener;

    /**
     * Called once, with the site selected in the spinner, after the server accepts an update.
     */
    public interface SiteUpdateListener {
        void onSiteChanged(Site newSite);
    }

    public static UpdateSiteFragment newInstance() {
        return new UpdateSiteFragment();
    }

    /**
     * Optional; with no listener set, a successful update still broadcasts and finishes the
     * activity.
     */
    public void setSiteChangedListener(SiteUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_site, container, false);
        // Removes the dialog title and stops a touch outside the dialog from closing it while
        // requests run.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(false);
        }
        pb = (ProgressBar) view.findViewById(R.id.progress);
        zonesSpinner = (Spinner) view.findViewById(R.id.inspection_zone);
        sitesSpinner = (Spinner) view.findViewById(R.id.inspection_site);
        view.findViewById(R.id.update_site).setOnClickListener(this);
        view.findViewById(R.id.cancel_update_site).setOnClickListener(this);
        currentInspection = ((YottaApplication) getActivity().getApplication()).getCurrentInspection();
        // Also closes the dialog when the inspection has no question categories, because
        // checkForMediaInInspection calls dismiss in that case.
        if (checkForMediaInInspection(currentInspection)) {
            view.findViewById(R.id.media_exists).setVisibility(View.VISIBLE);
        }
        // Keeps a helper that is already set, so the view can be recreated without replacing it.
        if(inspectionUtils==null) inspectionUtils = new InspectionUtils();
        getZones();
        return view;
    }

    /**
     * Every load failure ends here: a long toast, then the dialog closes, since nothing can be
     * picked without both lists.
     */
    private void failAssigment(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        dismiss();
    }

    private void showProgress(boolean show) {
        if (show) pb.setVisibility(View.VISIBLE);
        else pb.setVisibility(View.GONE);
    }

    /**
     * The progress bar shown here stays visible through both requests; only the sites callback
     * hides it on success.
     */
    public void getZones() {
        if (NetworkConnection.isConnectedToNetwork(getActivity())) {
            showProgress(true);
            APIUtils.getAPIService().getActiveZones(Utils.getTokenString(getActivity())).enqueue(new Callback<List<Zone>>() {
                @Override
                public void onResponse(Call<List<Zone>> call, Response<List<Zone>> response) {
                    // A dialog closed before the answer came has nothing left to show it on.
                    if (!isAdded()) return;
                    if (response.isSuccessful() && response.body() != null) {
                        zonesList = response.body();
                        if(zonesList.size() > 0) {
                            zonesAdapter = new ArrayAdapter<>(getActivity(), R.layout.list_adapter_item);
                            zonesAdapter.addAll(zonesList);
                            zonesSpinner.setAdapter(zonesAdapter);
                            // A negative position means the inspection's zone is not among the
                            // active zones, and the spinner keeps its default entry.
                            int zonePosition = inspectionUtils.getZonePositionById(zonesList,currentInspection.zoneId);
                            if(zonePosition>-1) {
                                zonesSpinner.setSelection(zonePosition);
                            }
                            // Zone selection stays locked until the sites have been loaded
                            zonesSpinner.setEnabled(false);
                            getSites();
                        } else {
                            // An empty zone list is treated the same as a failed response.
                            showProgress(false);
                            failAssigment(getString(R.string.failed_loading));
                        }
                    } else {
                        showProgress(false);
                        failAssigment(getString(R.string.failed_loading));
                    }
                }

                @Override
                public void onFailure(Call<List<Zone>> call, Throwable t) {
                    if (!isAdded()) return;
                    // No need to hide the progress bar here, because the dialog closes.
                    failAssigment(getString(R.string.failed_loading));
                }
            });
        } else {
            Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    private void getSites() {
        if (NetworkConnection.isConnectedToNetwork(getActivity())) {
            APIUtils.getAPIService().getActiveSites(Utils.getTokenString(getActivity())).enqueue(new Callback<List<Site>>() {
                @Override
                public void onResponse(Call<List<Site>> call, Response<List<Site>> response) {
                    if (!isAdded()) return;
                    // Hides the progress bar that getZones showed, whatever the result.
                    showProgress(false);
                    if (response.isSuccessful() && response.body() != null) {
                        sitesList = response.body();
                        if(sitesList.size() > 0) {
                            // The first site list is filtered by the inspection's stored zone id,
                            // not by the item showing in the zone spinner.
                            ArrayList<Site> sitesInZone = getSitesForZone(currentInspection.zoneId);
                            sitesAdapter = new ArrayAdapter<>(getActivity(), R.layout.list_adapter_item);
                            sitesAdapter.addAll(sitesInZone);
                            sitesSpinner.setAdapter(sitesAdapter);
                            // The zone listener is attached only now, because onItemSelected
                            // filters sitesList, which is set just above.
                            zonesSpinner.setOnItemSelectedListener(UpdateSiteFragment.this);
                            int sitePosition = inspectionUtils.getSitePosition(sitesInZone,currentInspection.siteId);
                            if(sitePosition>-1)
                                sitesSpinner.setSelection(sitePosition);
                            zonesSpinner.setEnabled(true);
                            // Set last, so the buttons and zone filtering work only once both
                            // adapters exist.
                            loadData = true;
                        } else {
                            failAssigment(getString(R.string.failed_loading));
                        }
                    } else {
                        failAssigment(getString(R.string.failed_loading));
                    }
                }

                @Override
                public void onFailure(Call<List<Site>> call, Throwable t) {
                    if (!isAdded()) return;
                    showProgress(false);
                    failAssigment(getString(R.string.error_connecting_server));
                }
            });
        } else {
            Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    /**
     * Sends the whole inspection, whose siteId and zoneId updateSiteDetails has already
     * overwritten.
     */
    private void updateSite() {
        if (NetworkConnection.isConnectedToNetwork(getActivity())) {
            showProgress(true);
            APIUtils.getAPIService().updateSiteForIncident(Utils.getTokenString(getActivity()),
                    "application/json", currentInspection)
                    .enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            // The rollback runs before the isAdded check, so the inspection is
                            // reverted even when the dialog has already closed.
                            if (!response.isSuccessful()) restoreSite();
                            if (!isAdded()) return;
                            showProgress(false);
                            if (response.isSuccessful()) {
                                Toast.makeText(getActivity(), R.string.site_details_updated, Toast.LENGTH_SHORT).show();
                                if(updateListener!=null) {
                                    // Reads the site selected in the spinner now, which is the one
                                    // whose ids were sent.
                                    Site site = sitesAdapter.getItem(sitesSpinner.getSelectedItemPosition());
                                    updateListener.onSiteChanged(site);
                                }
                                Intent intent = new Intent("SUBMIT_RECEIVER");
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                // The project broadcast goes out only when the inspection belongs
                                // to a project inspection.
                                if(currentInspection.projectInspectionId!=null){
                                    Intent projectIntent = new Intent("PROJECT_INSPECTION_UPDATE_RECEIVER");
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(projectIntent);
                                }
                                dismiss();
                                // The host activity closes too, after the dialog.
                                getActivity().finish();
                            } else {
                                Toast.makeText(getActivity(), R.string.error_connecting_server, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            restoreSite();
                            if (!isAdded()) return;
                            showProgress(false);
                            Toast.makeText(getActivity(), R.string.error_connecting_server, Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            // Offline, the ids go back at once and the dialog stays open, so the user can try
            // again.
            restoreSite();
            Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An update that is not sent or not accepted puts the inspection's own site back, so the same
     * pick can be sent again.
     */
    private void restoreSite() {
        currentInspection.siteId = previousSiteId;
        currentInspection.zoneId = previousZoneId;
    }

    @Override
    public void onClick(View v) {
        // Both buttons are ignored until loading completes, so Cancel cannot close the dialog
        // while requests are running.
        int id = v.getId();
        if (id == R.id.update_site) {
            if (loadData) updateSiteDetails();
        } else if (id == R.id.cancel_update_site) {
            if (loadData) dismiss();
        }
    }

    private void updateSiteDetails() {
        if (zonesAdapter != null && sitesAdapter != null) {
            if (sitesAdapter.getCount() != 0 && zonesAdapter.getCount() != 0) {
                Site site = sitesAdapter.getItem(sitesSpinner.getSelectedItemPosition());
                // The comparison ignores case: for example, a stored "S1" and a picked "s1" count
                // as the same site, and nothing is sent.
                if (currentInspection.siteId.equalsIgnoreCase(site.siteId)) {
                    Toast.makeText(getActivity(), R.string.same_site_selection, Toast.LENGTH_LONG).show();
                    return;
                }
                // The old ids must be saved before they are overwritten; otherwise restoreSite
                // would restore the new pick.
                previousSiteId = currentInspection.siteId;
                previousZoneId = currentInspection.zoneId;
                currentInspection.siteId = site.siteId;
                // The zone is taken from the site itself, not from the zone spinner.
                currentInspection.zoneId = site.zoneId;
                updateSite();
            } else {
                Toast.makeText(getActivity(), R.string.error_no_site, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.error_no_site, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Matches zone ids ignoring case; gives an empty list when no site is in the zone, and then
     * the site spinner shows nothing.
     */
    private ArrayList<Site> getSitesForZone(String zoneId) {
        ArrayList<Site> sites = new ArrayList<>();
        for(Site site : sitesList){
            if(site.zoneId.equalsIgnoreCase(zoneId)){
                sites.add(site);
            }
        }
        return sites;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Before loading completes, selection events are ignored, so the site list built in
        // getSites is not replaced.
        if (loadData) {
            Zone zone = zonesAdapter.getItem(position);
            if (zone != null) {
                ArrayList<Site> sites = getSitesForZone(zone.zoneId);
                sitesAdapter = new ArrayAdapter<>(getActivity(), R.layout.list_adapter_item);
                sitesAdapter.addAll(sites);
                // Each zone change builds a new adapter holding only that zone's sites and selects
                // the first one.
                sitesSpinner.setAdapter(sitesAdapter);
                sitesSpinner.setSelection(0);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Returns true at the first question whose attachments have a non-empty image list; categories
     * with no question list are skipped.
     */
    private boolean checkForMediaInInspection(Inspection inspection) {
        if(inspection.accountQuestionCategories!=null){
            for(QuestionCategory category : inspection.accountQuestionCategories) {
                if(category.accountQuestions == null) continue;
                for(Question question: category.accountQuestions){
                    if(question.attachments!=null){
                        if(question.attachments.images!=null && question.attachments.images.size()>0){
                            return true;
                        }
                    }
                }
            }
        } else {
            // An inspection with no categories closes the dialog, and the method still returns
            // false.
            dismiss();
        }
        return false;
    }
}

package net.brilazo.yottaservices.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.Session;
import net.brilazo.yottaservices.inspection.model.PossibleAnswer;
import net.brilazo.yottaservices.inspection.views.LocationQuestionView;
import net.brilazo.yottaservices.templatewo.model.Image;
import net.brilazo.yottaservices.templatewo.views.LocationQuestionView_updated;
import net.brilazo.yottaservices.templatewo.views.MultiLocationQuestionView;

/**
 * Map screen. With MAP_SELECTION_MODE the user taps the map to place a point (several with
 * MAP_MULTI_LOCATIONS) and Done hands the choice to the location question kept in Session:
 * SERVICE_MODE 1801 the inspection LocationQuestionView, 1802 the work order
 * LocationQuestionView_updated or MultiLocationQuestionView. The result also carries the last
 * point as LOCATION_LATITUDE and LOCATION_LONGITUDE. Without selection it shows markers by
 * SERVICE_MODE: 1801 the geotags of the current inspection question's photos, 1804 those of the
 * current inspection table row, 1802 those of the current work order, 1805 those of the current
 * work order table row, 1900 / 1901 the stored answer of the inspection / work order location
 * question.
 */
public class MapsActivity extends BaseActivity implements OnMapReadyCallback {

    private static final float ZOOM = 15f;

    private MapView mapView;
    private GoogleMap googleMap;
    private boolean selectionMode;
    private boolean multiLocations;
    private int serviceMode;
    private final ArrayList<LatLng> selections = new ArrayList<>();

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_maps;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();

        selectionMode = getIntent().getBooleanExtra("MAP_SELECTION_MODE", false);
        multiLocations = getIntent().getBooleanExtra("MAP_MULTI_LOCATIONS", false);
        serviceMode = getIntent().getIntExtra("SERVICE_MODE", 0);
        setTitle(selectionMode ? R.string.title_activity_maps_pick : R.string.title_activity_maps);

        mapView = (MapView) findViewById(R.id.map_view);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        if (selectionMode) {
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if (!multiLocations) {
                        selections.clear();
                    }
                    selections.add(latLng);
                    showMarkers(selections);
                }
            });
        } else {
            showMarkers(getStoredLocations());
        }
    }

    private void showMarkers(List<LatLng> locations) {
        googleMap.clear();
        int counter = 1;
        for (LatLng location : locations) {
            googleMap.addMarker(new MarkerOptions().position(location)
                    .title(String.format("%s %d", getString(R.string.selected_location), counter++)));
        }
        if (locations.size() > 0) {
            LatLng last = locations.get(locations.size() - 1);
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(last).zoom(ZOOM).build()));
        }
    }

    /**
     * The points to show in view mode, read from what the caller left in Session or in the app.
     */
    private List<LatLng> getStoredLocations() {
        ArrayList<LatLng> locations = new ArrayList<>();
        if (serviceMode == 1801) {
            for (net.brilazo.yottaservices.model.Image image : Session.getCurrentQuestion().getQuestion().attachments.images) {
                addGeotag(locations, image.latitude, image.longitude);
            }
        } else if (serviceMode == 1804) {
            for (net.brilazo.yottaservices.model.Image image : Session.getInspectionTableRow().attachments.images) {
                addGeotag(locations, image.latitude, image.longitude);
            }
        } else if (serviceMode == 1802) {
            addWoGeotags(locations, getApp().getCurrentWO().media.images.before);
            addWoGeotags(locations, getApp().getCurrentWO().media.images.after);
        } else if (serviceMode == 1805) {
            addWoGeotags(locations, Session.getWoTableRow().attachments.images.before);
            addWoGeotags(locations, Session.getWoTableRow().attachments.images.after);
        } else if (serviceMode == 1900) {
            List<PossibleAnswer> answers = Session.getCurrentQuestion().getQuestion().accountPossibleAnswers;
            if (answers != null && answers.size() > 0) {
                addAnswer(locations, answers.get(0).temperatureAnswer, answers.get(0).answer);
            }
        } else if (serviceMode == 1901) {
            for (net.brilazo.yottaservices.templatewo.model.PossibleAnswer answer : Session.getCurrentWoQuestion().getQuestion().possibleAnswers) {
                addAnswer(locations, answer.temperatureAnswer, answer.answer);
            }
        }
        return locations;
    }

    private void addWoGeotags(List<LatLng> locations, List<Image> images) {
        for (Image image : images) {
            addGeotag(locations, image.latitude, image.longitude);
        }
    }

    /**
     * Photos taken without a location fix keep 0,0 and get no marker.
     */
    private void addGeotag(List<LatLng> locations, double latitude, double longitude) {
        if (latitude != 0 || longitude != 0) {
            locations.add(new LatLng(latitude, longitude));
        }
    }

    /**
     * Location answers keep the latitude in temperatureAnswer and the longitude in answer.
     */
    private void addAnswer(List<LatLng> locations, String latitude, String longitude) {
        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
            locations.add(new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (selectionMode) {
            getMenuInflater().inflate(R.menu.menu_maps, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_location_done) {
            deliverSelection();
        }
        return super.onOptionsItemSelected(item);
    }

    private void deliverSelection() {
        if (selections.isEmpty()) {
            shortToast(R.string.no_location_selected);
            return;
        }
        LatLng last = selections.get(selections.size() - 1);
        if (serviceMode == 1801) {
            ((LocationQuestionView) Session.getCurrentQuestion()).setSelectedLocation(last, true);
        } else if (serviceMode == 1802) {
            if (Session.getCurrentWoQuestion() instanceof MultiLocationQuestionView) {
                ((MultiLocationQuestionView) Session.getCurrentWoQuestion()).showSelectedLocations(selections, true);
            } else {
                ((LocationQuestionView_updated) Session.getCurrentWoQuestion()).setSelectedLocation(last, true);
            }
        }
        Intent result = new Intent();
        result.putExtra("LOCATION_LATITUDE", last.latitude);
        result.putExtra("LOCATION_LONGITUDE", last.longitude);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
}

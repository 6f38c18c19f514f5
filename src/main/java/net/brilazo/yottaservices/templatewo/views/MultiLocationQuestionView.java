/*
 * Shows the answers to a multi-location question as markers on an embedded map and records them.
 * Each location is one PossibleAnswer with latitude in temperatureAnswer, longitude in answer and
 * a note. Stored answers are turned into MultiLocationModel entries and drawn once the map is
 * ready. New selections come in through the public showSelectedLocations, which numbers them,
 * draws them and, when asked, replaces all answers and calls saveWorkOrder. A GoogleApiClient
 * connected in init reads the last known device location on connect, and the host has to forward
 * onResume, onDestroy and onLowMemory to the map.
 */
package net.brilazo.yottaservices.templatewo.views;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.Session;
import net.brilazo.yottaservices.activities.MapsActivity;
import net.brilazo.yottaservices.inspection.model.MultiLocationModel;
import net.brilazo.yottaservices.templatewo.model.PossibleAnswer;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestion;

public class MultiLocationQuestionView extends WoBaseQuestionView implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private LinearLayout locationContainer;
    private FloatingActionButton pickLocationBtn;
    private MapView mapview;
    /**
     * Set only in onMapReady and null before it; saveAndShowLocation uses it without a check, so
     * drawing must wait for the map.
     */
    private GoogleMap googleMap;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Filled on connect by saveDeviceLocation; it stays null without location permission or when
     * no fix is known.
     */
    private Location selectedLocation;

    private ArrayList<PossibleAnswer> answers = new ArrayList<>();
    /**
     * Overwritten for every marker, so after drawing they hold the values of the last marker.
     */
    private String markerTitle, markerSnippet;
    private View.OnClickListener pickLocationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same launch as the single-location view, plus the multi-location extra.
            Session.setCurrentTemplateQuestion(MultiLocationQuestionView.this);
            Intent intent = new Intent(mContext, MapsActivity.class);
            intent.putExtra("MAP_SELECTION_MODE", true);
            intent.putExtra("MAP_MULTI_LOCATIONS", true);
            intent.putExtra("SERVICE_MODE", 1802);
            mContext.startActivity(intent);
        }
    };

    public MultiLocationQuestionView(Context context) {
        super(context);
        init(context, null, null);
    }

    public MultiLocationQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null, null);
    }

    public MultiLocationQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null, null);
    }

    public MultiLocationQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        init(context, question, null);
    }

    public void init(final Context context, TemplateQuestion question, Bundle savedInstanceState) {
        this.question = question;
        mContext = context;
        locationContainer = (LinearLayout) inflate(context, R.layout.wo_question_location, this);

        // The media row is hidden for every question.
        View viewInMap = locationContainer.findViewById(R.id.media_layout);
        viewInMap.setVisibility(GONE);

        pickLocationBtn = (FloatingActionButton) locationContainer.findViewById(R.id.pick_location_btn);
        // Only a non-null, editable question wires the pick button; in every other case, including
        // the layout constructors, the button is hidden.
        if (question != null && question.isEditable){
            pickLocationBtn.setOnClickListener(pickLocationListener);
        }else {
            pickLocationBtn.setVisibility(GONE);
        }

        mapview = (MapView) locationContainer.findViewById(R.id.location_map);
        // MapView needs its onCreate before the map is requested; every constructor passes a null
        // bundle here.
        mapview.onCreate(savedInstanceState);
        // Stored answers are drawn from inside this callback because drawing needs googleMap.
        mapview.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMapObject) {
                googleMap = googleMapObject;
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                googleMap.setBuildingsEnabled(true);
                googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        // Returning false keeps the map's default behaviour of moving to the
                        // user's location.
                        return false;
                    }
                });
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(true);
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                // setMyLocationEnabled throws a SecurityException without location permission, so
                // the layer is turned on only when fine or coarse access is granted.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                    googleMap.setMyLocationEnabled(true);
                }
                updateMapWithExistingAnswer();
            }
        });

        if (question != null) {
            setQuestionString(locationContainer);
        }
        // Runs on every construction, including those without a question.
        setupGoogleApiClient();
    }

    private void updateMapWithExistingAnswer(){
        ArrayList<MultiLocationModel> list = new ArrayList<>();
        if (question != null && question.possibleAnswers != null && question.possibleAnswers.size() > 0){

            for (PossibleAnswer answer : question.possibleAnswers){
                // Double.parseDouble throws on null or non-numeric text, so every stored answer
                // must hold plain numbers.
                double latitude = Double.parseDouble(answer.temperatureAnswer);    // storing latitude in temperature answer
                double longitude = Double.parseDouble(answer.answer); // storing longitude in answer

                MultiLocationModel model = new MultiLocationModel();
                model.location = new LatLng(latitude, longitude);
                model.notes = answer.notes;

                list.add(model);
            }

            // update answered flags
            question.isAnswered = true;
            question.isAnswerValid = true;
        }

        // With no stored answers, the map is neither cleared nor moved.
        if (list.size() > 0){
            saveAndShowLocation(list, false);
        }
    }

    private void saveAndShowLocation(ArrayList<MultiLocationModel> list, boolean saveAnswers) {
        // Clearing removes all earlier markers, so the map shows exactly the given list.
        googleMap.clear();

        for (MultiLocationModel model : list){
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(model.location);

            // The title joins the selected-location label and the note, e.g. note "2" gives
            // "<label> : 2"; the snippet shows both coordinates with six decimals.
            markerTitle = String.format("%s : %s", mContext.getString(R.string.selected_location), model.notes);
            markerSnippet = String.format(Locale.ENGLISH, "%f , %f", model.location.latitude, model.location.longitude);

            markerOptions.title(markerTitle);
            markerOptions.snippet(markerSnippet);

            googleMap.addMarker(markerOptions);
            // The camera moves once per marker, so with three locations it ends on the third.
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(model.location)
                    .build()));
        }

        // Saving happens after drawing; loaded answers pass false so they are not written back.
        if (saveAnswers)
            addAnswersToQuestion(list, true, true);
    }

    private void setupGoogleApiClient() {
        // Create an instance of GoogleAPIClient.
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mGoogleApiClient.connect();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Disallow the parent to intercept touch events.
        this.getParent().requestDisallowInterceptTouchEvent(true);
        // Handle LinearLayout's Touch Event.
        return super.dispatchTouchEvent( event );
    }

    /**
     * Save answer to Work-order
     */
    private void addAnswersToQuestion(ArrayList<MultiLocationModel> list, boolean isAnswered, boolean isValid){

        // Every call builds fresh PossibleAnswer objects and copies each note, replacing all
        // earlier answers.
        answers.clear();
        for (MultiLocationModel model : list){
            // The flags are set inside the loop, so an empty list leaves them unchanged while
            // possibleAnswers becomes empty.
            question.isAnswered = isAnswered;
            question.isAnswerValid = isValid;
            PossibleAnswer answer = new PossibleAnswer();
            answer.temperatureAnswer = String.format(Locale.ENGLISH, "%f", model.location.latitude);    // storing latitude in temperature answer
            answer.answer = String.format(Locale.ENGLISH, "%f", model.location.longitude); // storing longitude in answer
            answer.value = true;
            answer.notes = model.notes;
            answers.add(answer);
        }

        // The question now shares the answers field, which the next save clears and refills.
        question.possibleAnswers = answers;
        saveWorkOrder();
    }

    /**
     * Not a View callback; the host has to call this, and onDestroy and onLowMemory, for the
     * embedded MapView to follow its lifecycle.
     */
    public void onResume() {
        if (null != mapview) {
            mapview.onResume();
        }
    }

    /**
     * Tears down the map and disconnects the client created in setupGoogleApiClient.
     */
    public void onDestroy() {
        if (null != mapview) {
            mapview.onDestroy();
        }

        if (null != mGoogleApiClient) {
            mGoogleApiClient.disconnect();
        }
    }

    public void onLowMemory() {
        if (null != mapview) {
            mapview.onLowMemory();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        saveDeviceLocation();
    }

    private void saveDeviceLocation(){
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            // A direct read that can return null when no fix is known.
            selectedLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Numbers the selections from 1 as notes, e.g. three points get "1", "2" and "3", then draws
     * them and saves them when saveAnswers is true.
     */
    public void showSelectedLocations(ArrayList<LatLng> selections, boolean saveAnswers) {
        int counter = 1;
        ArrayList<MultiLocationModel> list = new ArrayList<>();
        for (LatLng locationObj : selections){
            MultiLocationModel model = new MultiLocationModel();
            model.location = locationObj;
            model.notes = String.format(Locale.ENGLISH, "%d", counter++);
            list.add(model);
        }

        saveAndShowLocation(list, saveAnswers);
    }
}

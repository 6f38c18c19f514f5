/*
 * Shows a question whose answer is a map location, using the question_location layout.
 * Constructors that receive a question run init to completion: it wires or hides the pick button,
 * starts the MapView and connects a GoogleApiClient for location services, and once the map is
 * ready any stored answer is drawn as a marker. A location becomes the answer through the map's
 * my-location button, which reads the last known device location, or through setSelectedLocation
 * with saveNewLocation true. Both paths end in addAnswerToQuestion, which writes a single
 * PossibleAnswer and saves the inspection. The MapView gets lifecycle calls only through onResume,
 * onDestroy and onLowMemory, so the owner has to call them.
 */
package net.brilazo.yottaservices.inspection.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.core.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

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

import java.util.ArrayList;
import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.Session;
import net.brilazo.yottaservices.activities.MapsActivity;
import net.brilazo.yottaservices.inspection.model.PossibleAnswer;
import net.brilazo.yottaservices.model.Question;

public class LocationQuestionView_old extends BaseQuestionView implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private FloatingActionButton pickLocationBtn;
    private Location currentAnswer;
    private LinearLayout locationContainer;
    private MapView mapview;
    private GoogleMap googleMap;
    /**
     * Title and snippet for the next marker; the my-location handler sets them right before
     * updateMarker, and setSelectedLocation overwrites them.
     */
    private String markerTitle;
    private String markerSnippet;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Filled by saveDeviceLocation from the fused provider's last known fix. It stays null until
     * the client has connected, permission is granted and a fix exists, which is why the
     * my-location handler checks it before updateMarker reads it.
     */
    private Location selectedLocation;
    /**
     * On the first save this list becomes question.accountPossibleAnswers; later saves clear and
     * refill the same instance.
     */
    private ArrayList<PossibleAnswer> answers = new ArrayList<>();
    /**
     * These three constructors pass a null question, so init only inflates the layout and finds
     * the pick button; the map, media actions and location client are never set up.
     */
    public LocationQuestionView_old(Context context) {
        super(context);
        init(context, null, null);
    }

    public LocationQuestionView_old(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null, null);
    }

    public LocationQuestionView_old(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null, null);
    }

    public LocationQuestionView_old(Context context, Question question, boolean isEditable) {
        super(context);
        // isEditable must be set before init, because init reads it to decide on the pick button
        // and the my-location handler reads it later.
        this.isEditable = isEditable;
        init(context, question, null);
    }

    public LocationQuestionView_old(Context context, Question question, boolean isEditable, Bundle savedInstanceState) {
        super(context);
        this.isEditable = isEditable;
        // The saved state reaches MapView.onCreate inside init.
        init(context, question, savedInstanceState);

    }


    public void init(Context context, Question question, Bundle savedInstanceState) {
        this.question = question;
        this.mContext = context;
        // With this as root the layout is attached and View.inflate returns the root, so
        // locationContainer is this view and the findViewById calls search the inflated children.
        locationContainer = (LinearLayout) inflate(context, R.layout.question_location, this);
        pickLocationBtn = (FloatingActionButton) locationContainer.findViewById(R.id.pick_location_btn);
        if (question == null) {
            return;
        }
        // The pick button works only when both the view and the question allow editing; otherwise
        // it is removed from the layout with GONE.
        if(isEditable&&question.isLocationEditable){
            pickLocationBtn.setOnClickListener(pickLocationListener);
        }else{
            pickLocationBtn.setVisibility(GONE);
        }
        mapview = (MapView) locationContainer.findViewById(R.id.location_map);
        // MapView needs onCreate before getMapAsync; a null bundle simply means there is no saved
        // state.
        mapview.onCreate(savedInstanceState);
        // googleMap stays null until this callback runs, which is why updateMarker checks it
        // first.
        mapview.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap gMap) {
                LocationQuestionView_old.this.googleMap = gMap;
                LocationQuestionView_old.this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                LocationQuestionView_old.this.googleMap.setBuildingsEnabled(true);
                LocationQuestionView_old.this.googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        // Reads a fresh fix before using it. Returning false keeps the map's
                        // default my-location behaviour as well as this marker.
                        saveDeviceLocation();
                        if(selectedLocation!=null&&isEditable) {
                            markerTitle = mContext.getString(R.string.current_location);
                            // Locale.ENGLISH keeps the decimal point a dot; for 51.5 and -0.12 the
                            // snippet is "51.500000,-0.120000".
                            markerSnippet = String.format(Locale.ENGLISH, "%f,%f", selectedLocation.getLatitude(), selectedLocation.getLongitude());
                            updateMarker();
                            addAnswerToQuestion(new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude()), true, true);
                        }
                        return false;
                    }
                });
                LocationQuestionView_old.this.googleMap.getUiSettings().setCompassEnabled(true);
                LocationQuestionView_old.this.googleMap.getUiSettings().setMapToolbarEnabled(true);
                LocationQuestionView_old.this.googleMap.getUiSettings().setZoomControlsEnabled(true);
                // The toast shows only when both fine and coarse permission are missing; in that
                // case the my-location layer stays off.
                if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    shortToast(mContext.getString(R.string.fine_geo_location_denied));
                } else {
                    LocationQuestionView_old.this.googleMap.setMyLocationEnabled(true);
                }

                // Runs inside the ready callback because drawing the stored answer needs
                // googleMap.
                updateMapWithExistingAnswer();

            }
        });
        setupMediaActions();
        setQuestionString(locationContainer);
        if(question.isFailedQuestion){
            setFailedBg();
        }
        // Connecting is asynchronous; onConnected later reads the first device location.
        setupGoogleApiClient();
    }

    /**
     * Reads latitude from temperatureAnswer and longitude from answer, the same fields that
     * addAnswerToQuestion writes. For example, "51.500000" and "-0.120000" give LatLng(51.5,
     * -0.12). Passing false draws the marker without writing or saving the answer again. A null or
     * non-numeric field makes parseDouble throw.
     */
    private void updateMapWithExistingAnswer() {
        if(question.accountPossibleAnswers!=null&&question.accountPossibleAnswers.size()>0){
            PossibleAnswer p = question.accountPossibleAnswers.get(0);
            double lat = Double.parseDouble(p.temperatureAnswer);
            double lng = Double.parseDouble(p.answer);
            setSelectedLocation(new LatLng(lat,lng), false);
            question.isAnswered = true;
            question.isAnswerValid = true;
        }
    }

    /**
     * Clears every marker on the map, adds one marker with a snippet such as "51.500000 ,
     * -0.120000" and centres the camera on it. With saveNewLocation true it also records and saves
     * the location as the answer. googleMap has to be ready before this is called.
     */
    public void setSelectedLocation(LatLng location, boolean saveNewLocation) {
        googleMap.clear();
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(location);
        markerTitle = mContext.getString(R.string.selected_location);
        markerSnippet = String.format(Locale.ENGLISH, "%f , %f", location.latitude, location.longitude);


            markerOptions.title(markerTitle);
            markerOptions.snippet(markerSnippet);
        googleMap.addMarker(markerOptions);
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(location).build()));
        if (saveNewLocation) {
            addAnswerToQuestion(location, true, true);
        }
    }

    private View.OnClickListener pickLocationListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stores this view as Session's current question before opening MapsActivity with the
            // selection-mode extras.
            Session.setCurrentQuestion(LocationQuestionView_old.this);
            Intent mapsIntent = new Intent(mContext, MapsActivity.class);
            mapsIntent.putExtra("MAP_SELECTION_MODE", true);
            mapsIntent.putExtra("SERVICE_MODE", 1801);
            mContext.startActivity(mapsIntent);
        }
    };
    /**
     * Draws the same single marker as setSelectedLocation, but from selectedLocation and the title
     * and snippet the caller already set. It does nothing while the map is not ready.
     */
    private void updateMarker() {
        if (googleMap != null) {
            googleMap.clear();
            MarkerOptions markerOptions = new MarkerOptions();
            LatLng location = new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude());
            markerOptions.position(location);

            markerOptions.title(markerTitle);
            markerOptions.snippet(markerSnippet);
            googleMap.addMarker(markerOptions);
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(location).build()));

        }
    }


    private void setupGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

       // Results arrive through onConnected or onConnectionFailed on this view.
       mGoogleApiClient.connect();
    }


    /**
     * All five media buttons send their clicks to this view's own listener; refreshMediaActions
     * then updates them from the question's state.
     */
    private void setupMediaActions() {
        image = (ImageButton) locationContainer.findViewById(R.id.inspection_picture_action);
        voice = (ImageButton) locationContainer.findViewById(R.id.inspection_voice_action);
        video = (ImageButton) locationContainer.findViewById(R.id.inspection_video_action);
        comments = (ImageButton) locationContainer.findViewById(R.id.inspection_comments_action);
        addContent = (ImageButton) locationContainer.findViewById(R.id.inspection_add_content);
        image.setOnClickListener(this);
        voice.setOnClickListener(this);
        video.setOnClickListener(this);
        comments.setOnClickListener(this);
        addContent.setOnClickListener(this);
        refreshMediaActions();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Asks every ancestor not to intercept the gesture, so a scrolling parent doesn't take
        // drags meant for the map.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(event);
    }


    /**
     * Keeps exactly one PossibleAnswer and reuses the question's first item when there is one.
     * After the first call, the question's list is this same ArrayList, so the item is taken
     * before the list is cleared.
     */
    private void addAnswerToQuestion(LatLng location, boolean isAnswered, boolean valid) {
        PossibleAnswer locationItem;
        if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
            locationItem = question.accountPossibleAnswers.get(0);
        } else {
            locationItem = new PossibleAnswer();
        }
        answers.clear();
        question.isAnswered = isAnswered;
        question.isAnswerValid = valid;
        // Each coordinate is written with six decimals; 51.5 and -0.12 become "51.500000" and
        // "-0.120000".
        locationItem.temperatureAnswer = String.format(Locale.ENGLISH, "%f", location.latitude);
        locationItem.answer = String.format(Locale.ENGLISH, "%f", location.longitude);
        locationItem.value = true;
        answers.add(locationItem);
        question.accountPossibleAnswers =answers;
        // The answer is fully written to the question before saveInspection, so the saved state
        // includes the new location.
        clearSign();
        saveInspection();
    }
    @Override
    protected void setFailedBg() {
        // Context.getDrawable exists only from API 21, so older devices set the background by
        // resource id.
        if(Build.VERSION.SDK_INT>=21)
            mapview.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        else
            mapview.setBackgroundResource(R.drawable.failed_answer_bg);
    }

    @Override
    protected void resetQuestionBg() {
        if(Build.VERSION.SDK_INT>=21)
            mapview.setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
        else
            mapview.setBackgroundResource(R.drawable.edit_txt_bg);
    }

    public void onResume(){
        if(mapview!=null)
            mapview.onResume();
    }

    /**
     * Also disconnects the location client that init connected.
     */
    public void onDestroy(){
        if(mapview!=null)
            mapview.onDestroy();
        if(mGoogleApiClient!=null){
            mGoogleApiClient.disconnect();
        }
    }

    public void onLowMemory(){
        if(mapview!=null)
            mapview.onLowMemory();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Reads the device location as soon as the client connects; the my-location button reads
        // it again each time it is tapped.
        saveDeviceLocation();
    }

    private void saveDeviceLocation() {
        // Without fine or coarse permission it returns and leaves selectedLocation unchanged.
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // getLastLocation can return null when no fix is known, so selectedLocation may still be
        // null afterwards.
        selectedLocation = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}

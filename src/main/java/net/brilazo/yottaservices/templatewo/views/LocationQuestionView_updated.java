/*
 * Shows and records the answer to a single-location question as latitude and longitude text. The
 * answer lives in the first PossibleAnswer of the question, with latitude in temperatureAnswer and
 * longitude in answer, both written as six-decimal English-format strings. init loads any stored
 * pair into the labels without saving it again. A new location comes either from the device's last
 * known fix or through the public setSelectedLocation, and when saving is asked for it passes
 * through addAnswerToQuestion into the question and then saveWorkOrder. The pick and view buttons
 * register this view in Session before opening MapsActivity.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.Session;
import net.brilazo.yottaservices.activities.MapsActivity;
import net.brilazo.yottaservices.templatewo.model.PossibleAnswer;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestion;

/**
 * Handles clicks for the current-location and view-in-map buttons itself; the pick button uses
 * pickLocationListener instead.
 */
public class LocationQuestionView_updated extends WoBaseQuestionView implements View.OnClickListener{
    private TextView latitude, longitude;
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Holds the last device fix read by saveDeviceLocation; it stays null until a fix arrives.
     */
    private Location selectedLocation;
    private ImageView viewInMap;

    /**
     * Reused on every save; after the first save it is the same list object as
     * question.possibleAnswers.
     */
    private ArrayList<PossibleAnswer> answers = new ArrayList<>();
    private final View.OnClickListener pickLocationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Registers this view in Session before starting MapsActivity with selection mode on;
            // only editable questions whose location is also editable wire this listener.
            Session.setCurrentTemplateQuestion(LocationQuestionView_updated.this);
            Intent intent = new Intent(mContext, MapsActivity.class);
            intent.putExtra("MAP_SELECTION_MODE", true);
            intent.putExtra("SERVICE_MODE", 1802);
            mContext.startActivity(intent);
        }
    };

    public LocationQuestionView_updated(Context context) {
        super(context);
        init(context, null, null);
    }

    public LocationQuestionView_updated(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null, null);
    }

    public LocationQuestionView_updated(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null, null);
    }

    public LocationQuestionView_updated(Context context, TemplateQuestion question) {
        super(context, question);
        init(context, question, null);
    }

    /**
     * With a null question only the layout is inflated; flags and answers are not read.
     */
    public void init(Context context, TemplateQuestion question, Bundle savedInstanceState) {
        this.question = question;
        mContext = context;
        LinearLayout layout = (LinearLayout) inflate(context, R.layout.wo_question_location_updated, this);

        FloatingActionButton fab = layout.findViewById(R.id.pick_location_btn);
        FloatingActionButton currentLocation = layout.findViewById(R.id.current_location);
        viewInMap = layout.findViewById(R.id.view_location);
        viewInMap.setOnClickListener(this);
        latitude = layout.findViewById(R.id.latitude);
        longitude = layout.findViewById(R.id.longitude);

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        if (question == null) return;
        // Editable questions show the current-location button, and the pick button reacts only
        // when isLocationEditable is also true; read-only questions hide both buttons.
        if (question.isEditable){
            currentLocation.setVisibility(VISIBLE);
            currentLocation.setOnClickListener(this);

            if (question.isLocationEditable){
                fab.setOnClickListener(pickLocationListener);
            }
        }else {
            fab.setVisibility(GONE);
            currentLocation.setVisibility(GONE);
        }

        // Kept so that saveDeviceLocation can decide whether a device fix is saved or only shown.
        isEditable = question.isEditable;
        updateMapWithExistingAnswer();
        setQuestionString(layout);
    }

    private void updateMapWithExistingAnswer(){
        if (question.possibleAnswers != null && question.possibleAnswers.size() > 0){
            viewInMap.setVisibility(VISIBLE);

            PossibleAnswer answer = question.possibleAnswers.get(0);
            // Double.parseDouble throws on null or non-numeric text, so the stored pair must be
            // plain numbers for init to finish.
            double latitude = Double.parseDouble(answer.temperatureAnswer);    // storing latitude in temperature answer
            double longitude = Double.parseDouble(answer.answer); // storing longitude in answer

            LatLng location = new LatLng(latitude, longitude);
            // false: a loaded answer only fills the labels and is not written back.
            setSelectedLocation(location, false);

            // update answered flags
            question.isAnswered = true;
            question.isAnswerValid = true;
        }else {
            // With no stored answer, the view button is hidden and both labels read "<label> :
            // --".
            viewInMap.setVisibility(GONE);

            latitude.setText(String.format(Locale.ENGLISH, "%s : --", mContext.getString(R.string.latitude)));
            longitude.setText(String.format(Locale.ENGLISH, "%s : --", mContext.getString(R.string.longitude)));
        }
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
    private void addAnswerToQuestion(LatLng location){
        // After the first save, question.possibleAnswers is this same list, so the stored answer
        // (with its ids) is read before the list is cleared.
        PossibleAnswer answer = question.possibleAnswers != null && question.possibleAnswers.size() > 0 ? question.possibleAnswers.get(0) : new PossibleAnswer();
        answers.clear();
        question.isAnswered = true;
        question.isAnswerValid = true;
        // %f under Locale.ENGLISH gives six decimals with a dot, e.g. 12.5 becomes "12.500000",
        // which updateMapWithExistingAnswer can parse back.
        answer.temperatureAnswer = String.format(Locale.ENGLISH, "%f", location.latitude);    // storing latitude in temperature answer
        answer.answer = String.format(Locale.ENGLISH, "%f", location.longitude); // storing longitude in answer
        answer.value = true;
        answers.add(answer);
        // The question now holds the answers field itself, so the next save reuses and clears this
        // same list.
        question.possibleAnswers = answers;
        saveWorkOrder();
    }

    private void saveDeviceLocation(){
        // Either fine or coarse permission is enough; with neither, the click does nothing and no
        // permission request is made.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            Task<Location> task = fusedLocationProviderClient.getLastLocation();
            // Runs when the task completes; a failed task or a null result, meaning no known fix,
            // leaves the labels and the answer unchanged.
            task.addOnCompleteListener(task1 -> {
                if (!task1.isSuccessful()) return;
                selectedLocation = task1.getResult();
                if (selectedLocation != null){
                    // Saved only when the question is editable; otherwise the fix is just shown.
                    setSelectedLocation(new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude()), isEditable);
                    viewInMap.setVisibility(VISIBLE);
                }
            });
        }

    }

    /**
     * When asked, saves first and then rewrites both labels, e.g. "<latitude label> : 12.500000";
     * it does not change the view button's visibility.
     */
    public void setSelectedLocation(LatLng location, boolean saveAnswer) {
        if (saveAnswer)
            addAnswerToQuestion(location);

        latitude.setText(String.format(Locale.ENGLISH, "%s : %f", mContext.getString(R.string.latitude), location.latitude));
        longitude.setText(String.format(Locale.ENGLISH, "%s : %f", mContext.getString(R.string.longitude), location.longitude));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.current_location){
            saveDeviceLocation();
        }else if(view.getId() == R.id.view_location){
            showLocationInMap();
        }
    }

    private void showLocationInMap() {
        // Same launch as the pick listener, but with selection mode off and service mode 1901.
        Session.setCurrentTemplateQuestion(this);
        Intent intent = new Intent(mContext, MapsActivity.class);
        intent.putExtra("MAP_SELECTION_MODE", false);
        intent.putExtra("SERVICE_MODE", 1901);
        mContext.startActivity(intent);
    }
}

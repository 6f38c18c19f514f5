/*
 * Shows and records a location answer for one question as latitude and longitude labels. A
 * location can come from the device's last known location or be picked in MapsActivity in
 * selection mode, which is offered only when the question allows location editing. A stored
 * location can also be opened in MapsActivity without selection. Before either map launch, this
 * view is stored in Session as the current question. A chosen location reaches the question
 * through setSelectedLocation, which writes one PossibleAnswer with latitude in temperatureAnswer
 * and longitude in answer, and then saves.
 */
package net.brilazo.yottaservices.inspection.views;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.Session;
import net.brilazo.yottaservices.activities.MapsActivity;
import net.brilazo.yottaservices.inspection.model.PossibleAnswer;
import net.brilazo.yottaservices.model.Question;

public class LocationQuestionView extends BaseQuestionView {

    /**
     * Attached only when the view is editable and question.isLocationEditable is set.
     * MAP_SELECTION_MODE true asks MapsActivity for a pick, unlike showLocationInMap.
     */
    private final View.OnClickListener pickLocationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Session.setCurrentQuestion(LocationQuestionView.this);
            Intent locationPicker = new Intent(mContext, MapsActivity.class);
            locationPicker.putExtra("MAP_SELECTION_MODE", true);
            locationPicker.putExtra("SERVICE_MODE", 1801);
            mContext.startActivity(locationPicker);
        }
    };
    private LinearLayout locationContainer;
    private LinearLayout textContainer;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private ImageView viewInMap;
    private TextView latitude;
    private TextView longitude;
    /**
     * Last device location received; it is assigned inside saveDeviceLocation's completion
     * listener.
     */
    private Location selectedLocation;
    /**
     * After the first save, this is the very list held in question.accountPossibleAnswers.
     */
    private final ArrayList<PossibleAnswer> answers = new ArrayList<>();

    /**
     * The layout-inflation constructors pass no question, so init binds the child views and stops
     * before configuring buttons or the location client.
     */
    public LocationQuestionView(Context context) {
        super(context);
        init(context, null, null);
    }

    public LocationQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null, null);
    }

    public LocationQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null, null);
    }

    public LocationQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        // isEditable is set before init because init reads it to decide which buttons to show.
        this.isEditable = isEditable;
        init(context, question, null);
    }

    public LocationQuestionView(Context context, Question question, boolean isEditable, Bundle savedInstanceState) {
        super(context);
        this.isEditable = isEditable;
        init(context, question, savedInstanceState);
    }

    public void init(Context context, Question question, Bundle savedInstanceState) {
        this.question = question;
        this.mContext = context;

        // Passing this as root attaches the layout and returns this view, so the later lookups
        // search the inflated children.
        locationContainer = (LinearLayout) inflate(context, R.layout.question_location_updated, this);
        textContainer = locationContainer.findViewById(R.id.location_container);
        FloatingActionButton pickLocation = locationContainer.findViewById(R.id.pick_location_btn);
        FloatingActionButton currentLocation = locationContainer.findViewById(R.id.current_location);
        viewInMap = locationContainer.findViewById(R.id.view_location);
        viewInMap.setOnClickListener(this);
        latitude = locationContainer.findViewById(R.id.latitude);
        longitude = locationContainer.findViewById(R.id.longitude);
        if (question == null) {
            return;
        }
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);

        // Read-only views hide both buttons. The view-in-map button is clickable in either case
        // and is shown only once a location exists.
        if (isEditable) {
            currentLocation.show();
            currentLocation.setOnClickListener(this);
            if (question.isLocationEditable) {
                pickLocation.show();
                pickLocation.setOnClickListener(pickLocationListener);
            } else {
                pickLocation.hide();
            }
        } else {
            pickLocation.hide();
            currentLocation.hide();
        }
        updateWithExistingAnswer();
        setupMediaActions();
        setQuestionString(locationContainer);
        if (question.isFailedQuestion) {
            setFailedBg();
        }
    }

    private void updateWithExistingAnswer() {
        // Look for previous answers if any
        if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
            viewInMap.setVisibility(VISIBLE);
            // Only the first answer is used
            PossibleAnswer answer = question.accountPossibleAnswers.get(0);
            // Latitude is stored in temperatureAnswer and longitude in answer.
            double storedLatitude = Double.parseDouble(answer.temperatureAnswer);
            double storedLongitude;
            // Double.parseDouble throws on a null or non-numeric stored value, so stored answers
            // are expected in the "%f" form written by addAnswerToQuestion.
            storedLongitude = Double.parseDouble(answer.answer);
            // false keeps the load of an existing answer from saving it again.
            setSelectedLocation(new LatLng(storedLatitude, storedLongitude), false);
            question.isAnswered = true;
            question.isAnswerValid = true;
        } else {
            viewInMap.setVisibility(GONE);
            // Both labels show "--" until a location is set.
            latitude.setText(String.format(Locale.ENGLISH, "%s : --", mContext.getString(R.string.latitude)));
            longitude.setText(String.format(Locale.ENGLISH, "%s : --", mContext.getString(R.string.longitude)));
        }
    }

    /**
     * With saveNewAnswer true, the answer is written and saved before the labels change. Example:
     * latitude 12.5 shows as "<label> : 12.500000", because %f prints six decimals.
     */
    public void setSelectedLocation(LatLng selectedLocation, boolean saveNewAnswer) {
        if (saveNewAnswer) {
            addAnswerToQuestion(selectedLocation, true, true);
        }
        latitude.setText(String.format(Locale.ENGLISH, "%s : %f", mContext.getString(R.string.latitude), selectedLocation.latitude));
        longitude.setText(String.format(Locale.ENGLISH, "%s : %f", mContext.getString(R.string.longitude), selectedLocation.longitude));
    }

    private void setupMediaActions() {
        // These media-action views are fields of BaseQuestionView. They are looked up in this
        // layout and routed to this view's onClick, which passes them on to super.onClick.
        image = locationContainer.findViewById(R.id.inspection_picture_action);
        voice = locationContainer.findViewById(R.id.inspection_voice_action);
        video = locationContainer.findViewById(R.id.inspection_video_action);
        comments = locationContainer.findViewById(R.id.inspection_comments_action);
        addContent = locationContainer.findViewById(R.id.inspection_add_content);

        image.setOnClickListener(this);
        voice.setOnClickListener(this);
        video.setOnClickListener(this);
        comments.setOnClickListener(this);
        addContent.setOnClickListener(this);

        refreshMediaActions();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Called on every event, so scrolling ancestors never take over a gesture that happens
        // inside this view.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The list is cleared after the first existing answer is taken. After the first save,
     * question.accountPossibleAnswers is this same list, so later calls reuse that answer. The
     * question always ends up with exactly one answer.
     */
    private void addAnswerToQuestion(LatLng coord, boolean isAnswered, boolean isAnswerValid) {
        PossibleAnswer answer;
        if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
            answer = question.accountPossibleAnswers.get(0);
        } else {
            answer = new PossibleAnswer();
        }
        answers.clear();
        question.isAnswered = isAnswered;
        question.isAnswerValid = isAnswerValid;
        // Locale.ENGLISH keeps a period as the decimal separator so Double.parseDouble can read
        // the value back. %f rounds to six decimals, e.g. 12.3456789 becomes "12.345679".
        answer.temperatureAnswer = String.format(Locale.ENGLISH, "%f", coord.latitude);
        answer.answer = String.format(Locale.ENGLISH, "%f", coord.longitude);
        answer.value = true;
        answers.add(answer);
        question.accountPossibleAnswers = answers;
        clearSign();
        saveInspection();
    }

    @Override
    protected void setFailedBg() {
        // Context.getDrawable exists from API 21; older versions set the same drawable by resource
        // id. Only textContainer's background changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textContainer.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            textContainer.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textContainer.setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
        } else {
            textContainer.setBackgroundResource(R.drawable.edit_txt_bg);
        }
    }

    private void saveDeviceLocation() {
        // Get the best and most recent location of the device, which may be null in rare
        // cases when a location is not available.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        fusedLocationProviderClient.getLastLocation()
                .addOnCompleteListener(task -> {
                    // A failed task or a null last location changes nothing. Otherwise the labels
                    // always update, but the answer is saved only when the view is editable.
                    if (task.isSuccessful() && (selectedLocation = task.getResult()) != null) {
                        setSelectedLocation(new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude()), isEditable);
                        viewInMap.setVisibility(VISIBLE);
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // The lookup is asynchronous. This tap's result is applied in the completion listener.
        if (view.getId() == R.id.current_location) {
            saveDeviceLocation();
        } else if (view.getId() == R.id.view_location) {

            showLocationInMap();

        }
        // Always called, so the base class also receives these two ids and handles the
        // media-action buttons.
        super.onClick(view);
    }

    private void showLocationInMap() {
        Session.setCurrentQuestion(this);
        Intent locationPicker = new Intent(mContext, MapsActivity.class);
        // false opens MapsActivity to show the stored location rather than pick a new one.
        locationPicker.putExtra("MAP_SELECTION_MODE", false);
        locationPicker.putExtra("SERVICE_MODE", 1900);
        mContext.startActivity(locationPicker);
    }
}

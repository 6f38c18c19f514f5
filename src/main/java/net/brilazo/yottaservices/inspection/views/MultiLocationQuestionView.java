/*
 * Hosts a MapView inside the question layout and relays create, resume, destroy and low-memory
 * calls to it. init must receive the saved state so that MapView.onCreate runs before any other
 * relayed call. The three relay methods ignore calls made before init. Nothing is answered:
 * refresh and the background hooks do nothing.
 */
package net.brilazo.yottaservices.inspection.views;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.android.gms.maps.MapView;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.model.Question;

/**
 * Location question drawn on an embedded map. A MapView needs its host's lifecycle, which
 * InspectionView forwards through onResume, onDestroy and onLowMemory.
 */
public class MultiLocationQuestionView extends BaseQuestionView {

    private LinearLayout locationContainer;
    private MapView mapview;

    public MultiLocationQuestionView(Context context) {
        super(context);
    }

    public MultiLocationQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiLocationQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MultiLocationQuestionView(Context context, Question question, boolean isEditable, Bundle savedInstanceState) {
        super(context);
        this.isEditable = isEditable;
        init(context, question, savedInstanceState);
    }

    public void init(Context context, Question question, Bundle savedInstanceState) {
        this.question = question;
        this.mContext = context;
        locationContainer = (LinearLayout) inflate(mContext, R.layout.question_multi_location, this);
        mapview = (MapView) locationContainer.findViewById(R.id.location_map);
        // MapView needs onCreate before any other lifecycle call; savedInstanceState may be null
        // on a first start.
        mapview.onCreate(savedInstanceState);
        setQuestionString(locationContainer);
    }

    public void onResume() {
        // The null checks cover views built with the plain constructors, where init never runs and
        // mapview stays null.
        if (mapview != null) {
            mapview.onResume();
        }
    }

    public void onDestroy() {
        if (mapview != null) {
            mapview.onDestroy();
        }
    }

    public void onLowMemory() {
        if (mapview != null) {
            mapview.onLowMemory();
        }
    }

    @Override
    public void refresh() {
    }

    @Override
    protected void setFailedBg() {
    }

    @Override
    protected void resetQuestionBg() {
    }
}

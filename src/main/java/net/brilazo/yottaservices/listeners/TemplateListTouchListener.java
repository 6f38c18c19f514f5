/*
 * Turns taps on RecyclerView rows into onItemClick calls with the row view and its adapter
 * position. onInterceptTouchEvent finds the row under each event and feeds the event to a
 * GestureDetector, which reports true only for the up event of a single tap. The method always
 * returns false, so the RecyclerView keeps scrolling and onTouchEvent here is never reached.
 */
package net.brilazo.yottaservices.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a tap on a RecyclerView row as onItemClick(rowView, adapterPosition). Scrolls and
 * flings are not taps, and the touch still goes on to the list.
 */
public class TemplateListTouchListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public TemplateListTouchListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Only a completed single tap makes onTouchEvent return true; the other
                // SimpleOnGestureListener callbacks keep their false defaults.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // The detector is fed only while the touch is over a row and a listener exists.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
            int position = recyclerView.getChildAdapterPosition(childView);
            // NO_POSITION comes back for a row whose adapter position is not known at that moment,
            // and such taps are dropped.
            if (position != RecyclerView.NO_POSITION)
                listener.onItemClick(childView, position);
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}

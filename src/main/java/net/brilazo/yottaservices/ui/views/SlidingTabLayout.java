/*
 * Keeps a horizontally scrolling row of tab labels in step with a ViewPager. setViewPager rebuilds
 * the labels from the pager's adapter and attaches one listener. Each scroll or selection of the
 * pager goes both to the inner strip, which stores the position and offset and redraws the bar,
 * and to scrollToTab, which moves this view. The labels match the adapter as it was when
 * setViewPager ran. setDistributeEvenly must be called before setViewPager to take effect, while a
 * colorizer can be set at any time.
 */
package net.brilazo.yottaservices.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs for a ViewPager, one per page title, with a bar under the selected tab. A tap on a
 * tab shows its page, and the bar follows the pager while it scrolls. The bar's colour per tab can
 * come from a TabColorizer.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Called with a tab position, and during a scroll also with the next position. When the two
     * colours differ, the blended result is fully opaque.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * Converted from dp to pixels with the display density, and truncated to an int when the tabs
     * are built.
     */
    private static final int TAB_PADDING_DP = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;
    /**
     * At density 2.0 this gives a 6 px bar.
     */
    private static final int INDICATOR_HEIGHT_DP = 3;

    /**
     * The only child of this scroll view; it holds every tab label.
     */
    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private boolean distributeEvenly;
    /**
     * A single instance, so the removal in setViewPager detaches exactly the listener that was
     * added.
     */
    private final PageListener pageListener = new PageListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The strip is stretched to at least the width of this view, which lets even distribution
        // split the full width.
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * With true every tab gets the same share of the width.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        // Read only while the tabs are built, so a change shows after the next setViewPager call.
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        // The strip redraws at once, so this also works after the tabs exist.
        tabStrip.setTabColorizer(tabColorizer);
    }

    public void setViewPager(ViewPager viewPager) {
        // Clears the old labels even when null is passed, which leaves an empty row.
        tabStrip.removeAllViews();
        // Detaches from the previous pager so that its scrolls no longer move this bar.
        if (this.viewPager != null)
            this.viewPager.removeOnPageChangeListener(pageListener);
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        // With no adapter no tabs are built, and the strip draws no bar because it has no
        // children.
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null)
            return;
        float density = getResources().getDisplayMetrics().density;
        // For example, 16 dp at density 3.0 gives 48 px on every side.
        int padding = (int) (TAB_PADDING_DP * density);

        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
            tabView.setTypeface(Typeface.DEFAULT_BOLD);
            tabView.setAllCaps(true);
            tabView.setPadding(padding, padding, padding, padding);
            tabView.setText(adapter.getPageTitle(i));

            if (distributeEvenly) {
                // A width of 0 with weight 1 gives every tab an equal share. Without it, each tab
                // is as wide as its text.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
                tabView.setLayoutParams(lp);
            }

            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pager then reports the change through PageListener, which moves the bar
                    // and the scroll.
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView);
        }
        // Places the bar under the current page before any scroll happens.
        tabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
    }

    /**
     * Scrolls so that the tab's left edge, moved on by offset times its width, sits at the view's
     * left. For example, left 300, width 200 and offset 0.25 give 350.
     */
    private void scrollToTab(int tabIndex, float offset) {
        View selectedChild = tabStrip.getChildAt(tabIndex);
        // Null when the index is past the last tab, for example when there is no adapter.
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + (int) (offset * selectedChild.getWidth());
            scrollTo(targetScrollX, 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page on the left of what is shown, and positionOffset (0 to 1) is
            // how far it has moved towards position + 1.
            tabStrip.onViewPagerPageChanged(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // Settles the bar and the scroll on the chosen tab with no offset.
            tabStrip.onViewPagerPageChanged(position, 0f);
            scrollToTab(position, 0f);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * The tabs side by side, drawing the bar under the selected one (blended towards the next
     * while the pager scrolls).
     */
    private static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private TabColorizer tabColorizer;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw unless drawing is enabled; without this call no bar
            // would appear.
            setWillNotDraw(false);
            indicatorHeight = (int) (INDICATOR_HEIGHT_DP * getResources().getDisplayMetrics().density);
        }

        void setTabColorizer(TabColorizer tabColorizer) {
            this.tabColorizer = tabColorizer;
            invalidate();
        }

        /**
         * Only stores the values; the bar is drawn in the next onDraw.
         */
        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        private int indicatorColor(int position) {
            // White when no colorizer is set.
            return tabColorizer != null ? tabColorizer.getIndicatorColor(position) : Color.WHITE;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Draws nothing when there are no tabs, or when the stored position is beyond the
            // current tabs.
            if (getChildCount() == 0 || selectedPosition >= getChildCount())
                return;
            View selectedTab = getChildAt(selectedPosition);
            int left = selectedTab.getLeft();
            int right = selectedTab.getRight();
            int color = indicatorColor(selectedPosition);

            // Blends only while moving towards an existing next tab; on the last tab the offset is
            // ignored.
            if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
                int nextColor = indicatorColor(selectedPosition + 1);
                // Equal colours skip the blend and so keep their own alpha.
                if (color != nextColor)
                    color = blendColors(nextColor, color, selectionOffset);
                View nextTab = getChildAt(selectedPosition + 1);
                // For example, left 0, next left 200 and offset 0.5 give a left edge of 100.
                left = (int) (selectionOffset * nextTab.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTab.getRight() + (1f - selectionOffset) * right);
            }

            indicatorPaint.setColor(color);
            // The bar fills the bottom indicatorHeight pixels of the strip.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }

        /**
         * ratio is the weight of color1, and each channel is truncated. For example, color1
         * (0,0,255), color2 (255,0,0) and ratio 0.25 give (191,0,63).
         */
        private static int blendColors(int color1, int color2, float ratio) {
            float inverse = 1f - ratio;
            float r = Color.red(color1) * ratio + Color.red(color2) * inverse;
            float g = Color.green(color1) * ratio + Color.green(color2) * inverse;
            float b = Color.blue(color1) * ratio + Color.blue(color2) * inverse;
            return Color.rgb((int) r, (int) g, (int) b);
        }
    }
}

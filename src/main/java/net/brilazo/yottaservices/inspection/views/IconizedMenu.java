/*
 * Builds a menu in a MenuBuilder and shows it through a MenuPopupHelper anchored to the given
 * view, passing item selections to an optional listener. Callers fill getMenu(), for example with
 * getMenuInflater(), optionally set the listener, then call show().
 */
package net.brilazo.yottaservices.inspection.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

/**
 * A popup menu anchored to a view that, unlike PopupMenu, shows the items' icons.
 */
@SuppressLint("RestrictedApi")
public class IconizedMenu {

    private final Context mContext;
    private final MenuBuilder mMenu;
    private final MenuPopupHelper mPopup;
    /**
     * Read when an item is selected, so it may be set or replaced at any time, even after show();
     * null is allowed.
     */
    private OnMenuItemClickListener mMenuItemClickListener;

    public IconizedMenu(Context context, View anchor) {
        mContext = context;
        mMenu = new MenuBuilder(context);
        mMenu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                // Returns false when no listener is set; otherwise the listener's own result goes
                // back to the MenuBuilder.
                return mMenuItemClickListener != null && mMenuItemClickListener.onMenuItemClick(item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
        mPopup = new MenuPopupHelper(context, mMenu, anchor);
        mPopup.setForceShowIcon(true);
    }

    public Menu getMenu() {
        return mMenu;
    }

    public MenuInflater getMenuInflater() {
        // Each call makes a new inflater on the constructor's context; inflate into getMenu() to
        // add the items.
        return new MenuInflater(mContext);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    public void show() {
        mPopup.show();
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }
}

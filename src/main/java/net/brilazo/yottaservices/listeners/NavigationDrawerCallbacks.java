/*
 * Callback fired with the position of the selected navigation drawer item.
 */
package net.brilazo.yottaservices.listeners;

public interface NavigationDrawerCallbacks {
    void onNavigationDrawerItemSelected(int position);
}

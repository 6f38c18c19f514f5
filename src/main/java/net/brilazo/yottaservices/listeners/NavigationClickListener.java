/*
 * Callback that reports a navigation click by the clicked item's position.
 */
package net.brilazo.yottaservices.listeners;

public interface NavigationClickListener {
    public void onNavigationClick(int position);
}

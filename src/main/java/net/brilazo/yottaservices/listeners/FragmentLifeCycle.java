/*
 * Callbacks for a fragment being paused and resumed, as two methods.
 */
package net.brilazo.yottaservices.listeners;

public interface FragmentLifeCycle {
    public void onPauseFragment();

    public void onResumeFragment();
}

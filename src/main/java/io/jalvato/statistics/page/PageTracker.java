/*
 * Follows activity resumes and pauses to know whether the app is in the foreground and, while page
 * tracking is on, which activity class was resumed last. The constructor registers the instance
 * with the Application, so the context must be the Application itself.
 */
package io.jalvato.statistics.page;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import io.jalvato.internal.networking.Param;
import io.jalvato.statistics.Tracker;

public class PageTracker implements Application.ActivityLifecycleCallbacks {
    private final Tracker tracker;
    private String currentPage;
    private boolean active = false;
    /**
     * The value that active had before its last change: false after a resume that followed a
     * pause, and true after a pause.
     */
    private boolean previousState = false;

    public PageTracker(Context context, Tracker tracker) {
        this.tracker = tracker;
        ((Application) context).registerActivityLifecycleCallbacks(this);
    }

    public boolean getPreviousState() {
        return previousState;
    }

    public Param getCurrentPageData() {
        // Null until a page has been recorded; the name is the activity's fully qualified class
        // name.
        return currentPage == null ? null : new Param().put("name", currentPage);
    }

    private void setActive(boolean active) {
        // Only a real change updates previousState, so a second resume in a row leaves it alone.
        if (this.active != active) {
            previousState = this.active;
            this.active = active;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setActive(true);
        // While tracking is off, the page recorded last is kept, not cleared.
        if (tracker.isPageTrackingEnabled()) {
            currentPage = activity.getClass().getName();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        setActive(false);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

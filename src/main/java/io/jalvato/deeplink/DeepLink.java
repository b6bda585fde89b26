/*
 * Watches every activity the app creates and forwards any activity opened by a view intent with
 * data to the tracker as a deep link. In the first session it also raises the shared state to
 * INSTALL_WITH_DEEP_LINK before forwarding, so code waiting on StateContainer can tell that the
 * install came with a link.
 */
package io.jalvato.deeplink;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.jalvato.JalvaTo;
import io.jalvato.Session;
import io.jalvato.statistics.StateContainer;

public class DeepLink implements Application.ActivityLifecycleCallbacks {

    /**
     * The context is cast, so it must be the Application itself, and each call adds one more
     * callback that forwards every link again.
     */
    public static void init(Context context) {
        ((Application) context).registerActivityLifecycleCallbacks(new DeepLink());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Intent intent = activity.getIntent();
        // MAIN intents and view intents without a URI are ignored; Session.init must already have
        // run, because getCurrent is used here.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            // The install came through this deep link, so InitializerTask sends a launch event
            // instead of running Installer.
            if (Session.getCurrent().isFirstTime()) {
                StateContainer.set(StateContainer.State.INSTALL_WITH_DEEP_LINK);
            }
            JalvaTo.getTracker().onNewIntent(intent);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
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

/*
 * Sends the app's install event once the Play Store's install referrer broadcast has arrived. A
 * temporary receiver stores the referrer in a one-slot array and counts down a latch. install
 * blocks the calling thread on that latch, unregisters the receiver and then sends the event
 * through the tracker. When the server answers, its resource goes to every registered integration,
 * and then the shared state moves to INIT_FINISHED.
 */
package io.jalvato.installation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import io.jalvato.JalvaTo;
import io.jalvato.integration.IntegrationManager;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.Param;
import io.jalvato.statistics.StateContainer;
import io.jalvato.statistics.Tracker;
import io.jalvato.statistics.events.Event;

import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Installer {
    private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    /**
     * Three seconds; with doReferrerTimeout, a broadcast that arrives later is missed and the
     * event carries no referrer.
     */
    private static final long REFERRER_TIMEOUT_MILLIS = 3000;

    // Sends the install event with the referrer of Google Play's broadcast. With doReferrerTimeout
    // the event goes without one after REFERRER_TIMEOUT_MILLIS.
    public static void install(Context context, boolean doReferrerTimeout) {
        // The array and the latch hand the value from onReceive, which runs on the main thread, to
        // the waiting thread, so install must not run on the main thread.
        final String[] referrer = new String[1];
        final CountDownLatch received = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra gives null, which Param then leaves out of the
                // event data.
                referrer[0] = intent.getStringExtra("referrer");
                received.countDown();
            }
        };
        IntentFilter filter = new IntentFilter(INSTALL_REFERRER);
        // Apps that target Android 14 must register a receiver of another app's broadcast as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        try {
            if (doReferrerTimeout) {
                // await returns false on timeout, but the result is not checked; referrer[0]
                // simply stays null.
                received.await(REFERRER_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            } else {
                received.await();
            }
        } catch (InterruptedException e) {
            // An interrupt also ends the wait early, and the event then goes without a referrer.
            Logger.e("Interrupted while waiting for the install referrer.", e);
        }
        // Once unregistered, a late broadcast can no longer change the referrer that was read.
        context.unregisterReceiver(receiver);

        // The callback runs only for an answered request, and INIT_FINISHED is set after the
        // integrations, so an exception from one of them skips it.
        JalvaTo.getTracker().call(new InstallEvent(referrer[0]), new Tracker.EventCallback() {
            @Override
            public void done(JSONObject resource) throws Exception {
                IntegrationManager.onInstall(resource);
                StateContainer.set(StateContainer.State.INIT_FINISHED);
            }
        });
    }

    static class InstallEvent extends Event {
        private final String referrer;

        InstallEvent(String referrer) {
            this.referrer = referrer;
        }

        @Override
        public int getCategory() {
            // Category 1 is the last path segment of the endpoint, as takeEvent(1) in the tests
            // shows.
            return 1;
        }

        @Override
        public boolean isImportant() {
            return true;
        }

        @Override
        public Param getEventData(Tracker tracker) {
            return new Param().put("referrer", referrer);
        }
    }
}

/*
 * Launch event for category 2 with an empty data object, marked important.
 */
package io.jalvato.statistics.events;

import io.jalvato.internal.networking.Param;
import io.jalvato.statistics.Tracker;

public class LaunchEvent extends Event {
    @Override
    public int getCategory() {
        return 2;
    }

    @Override
    public boolean isImportant() {
        return true;
    }

    @Override
    public Param getEventData(Tracker tracker) {
        return new Param();
    }
}

/*
 * Base of every tracked event: the category selects the endpoint, and subclasses may refuse to be
 * sent, mark themselves important or add data.
 */
package io.jalvato.statistics.events;

import io.jalvato.internal.networking.Param;
import io.jalvato.statistics.Tracker;

public abstract class Event {
    public abstract int getCategory();

    public boolean canBeSent() {
        return true;
    }

    public void onBeforeSendingEvent() {
    }

    public boolean isImportant() {
        return false;
    }

    public abstract Param getEventData(Tracker tracker);
}

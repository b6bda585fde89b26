/*
 * Event for category 3 that carries a clicked or opened deep link; it is not sent when the link is
 * null.
 */
package io.jalvato.statistics.events;

import io.jalvato.internal.networking.Param;
import io.jalvato.statistics.Tracker;

public class DeepLinkLaunchEvent extends Event {
    private final String deepLink;

    public DeepLinkLaunchEvent(String deepLink) {
        this.deepLink = deepLink;
    }

    @Override
    public int getCategory() {
        return 3;
    }

    @Override
    public boolean canBeSent() {
        // A null link makes the event unsendable.
        return deepLink != null;
    }

    @Override
    public Param getEventData(Tracker tracker) {
        return new Param().put("deepLink", deepLink);
    }
}

/*
 * Goal event for category 4 with a required category, an optional label and string custom
 * attributes.
 */
package io.jalvato.statistics.events;

import io.jalvato.internal.networking.Param;
import io.jalvato.statistics.Tracker;

public class GoalEvent extends Event {
    private final String category;
    private String label;
    /**
     * Always present, so every body carries customAttributes as an object, even when it is empty.
     */
    private final Param customAttributes = new Param();

    public GoalEvent(String category) {
        this.category = category;
    }

    public GoalEvent setLabel(String label) {
        this.label = label;
        return this;
    }

    public GoalEvent setCustomAttribute(String key, String value) {
        // A repeated key overwrites the earlier value, and a null value removes the key.
        customAttributes.put(key, value);
        return this;
    }

    @Override
    public int getCategory() {
        return 4;
    }

    @Override
    public boolean canBeSent() {
        // A null category makes the event unsendable, so goal(null) in the tests produces no
        // request.
        return category != null;
    }

    @Override
    public Param getEventData(Tracker tracker) {
        // A null label leaves its key out.
        return new Param()
                .put("category", category)
                .put("label", label)
                .put("customAttributes", customAttributes);
    }
}

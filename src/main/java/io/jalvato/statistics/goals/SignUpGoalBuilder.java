/*
 * Builds the signUp goal with the user id as a custom attribute; a null id leaves that attribute
 * out.
 */
package io.jalvato.statistics.goals;

import io.jalvato.statistics.events.GoalEvent;

public class SignUpGoalBuilder {
    private String userId;

    public SignUpGoalBuilder setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public GoalEvent build() {
        return new GoalEvent("signUp").setCustomAttribute("userId", userId);
    }
}

/*
 * Holds the SDK's initialization stage as a shared value that only moves forward and that threads
 * can wait on.
 */
package io.jalvato.statistics;

public class StateContainer {
    /**
     * Declaration order is the order of progress, and set and waitFor compare by it.
     */
    public enum State {
        STARTED,
        DEVICE_INFO_FETCHED,
        INSTALL_WITH_DEEP_LINK,
        INIT_FINISHED
    }

    private static State state = State.STARTED;

    // The state only moves forward.
    public static synchronized void set(State newState) {
        if (newState.compareTo(state) > 0) {
            state = newState;
            // Wakes every waiter, so each one checks the new stage against its own.
            StateContainer.class.notifyAll();
        }
    }

    public static synchronized State get() {
        return state;
    }

    public static synchronized void waitFor(State wanted, long timeoutMillis) {
        // Milliseconds become nanoseconds; for example 3000 gives a deadline 3,000,000,000 ns
        // ahead.
        long deadline = System.nanoTime() + timeoutMillis * 1000000;
        long left = timeoutMillis;
        try {
            // A timeout returns silently, so callers must check get(); left > 0 also means
            // wait(0), which would never end, is never called.
            while (state.compareTo(wanted) < 0 && left > 0) {
                StateContainer.class.wait(left);
                left = (deadline - System.nanoTime()) / 1000000;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

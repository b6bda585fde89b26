/*
 * Runs SDK tasks on a shared cached pool, which starts threads as needed and reuses idle ones.
 */
package io.jalvato.internal.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JalvaToExecutor {
    // A thread for each waiting task, so that one task that waits holds back no other.
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void run(Runnable task) {
        executor.execute(task);
    }
}

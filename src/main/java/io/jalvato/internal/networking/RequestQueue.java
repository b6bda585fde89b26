/*
 * Sends requests strictly in order from one deque. enqueue appends a request and starts a drain on
 * the SDK executor, while sendNow pushes to the front and drains on the caller's thread. send is
 * synchronized, so only one drain runs at a time, and a request leaves the deque only after its
 * call has finished.
 */
package io.jalvato.internal.networking;

import android.content.Context;

import io.jalvato.internal.log.Logger;
import io.jalvato.internal.tasks.JalvaToExecutor;

import java.util.concurrent.LinkedBlockingDeque;

public class RequestQueue {
    // While on, a failed request stays at the head of the queue and is sent again the next time
    // the queue is sent. While off, it is logged and dropped.
    public static boolean ensureRequestMode = false;

    private final LinkedBlockingDeque<ABRequest> requests = new LinkedBlockingDeque<>();

    private final Runnable sender = new Runnable() {
        @Override
        public void run() {
            send();
        }
    };

    public RequestQueue(Context context) {
    }

    public void enqueue(ABRequest request) {
        requests.addLast(request);
        // Every enqueue schedules a drain; extra drains wait on the lock and then find the deque
        // empty.
        JalvaToExecutor.run(sender);
    }

    // Sends on the calling thread, ahead of the queue.
    public void sendNow(ABRequest request) {
        requests.addFirst(request);
        // Blocks until the whole deque is drained, not just this request, unless ensure mode stops
        // early.
        send();
    }

    private synchronized void send() {
        ABRequest request;
        // peek rather than poll keeps the request at the head while it is sent, so after a failure
        // in ensure mode it is still first for the next drain.
        while ((request = requests.peekFirst()) != null) {
            if (request.call().isFailed()) {
                if (ensureRequestMode) {
                    // Ends the whole drain, and later requests wait for the next enqueue or
                    // sendNow.
                    return;
                }
                Logger.e("Request failed and was dropped.");
            }
            requests.remove(request);
        }
    }
}

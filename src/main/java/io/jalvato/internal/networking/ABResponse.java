/*
 * Carries an HTTP status and the text body; any status outside 200 to 299 counts as failed.
 */
package io.jalvato.internal.networking;

public class ABResponse {
    // 0 when no answer came.
    public final int status;
    public String body;

    public ABResponse(int status) {
        this.status = status;
    }

    public boolean isFailed() {
        return status < 200 || status >= 300;
    }
}

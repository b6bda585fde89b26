/*
 * Sends one JSON request to the SDK server with HttpURLConnection and wraps the outcome in an
 * ABResponse. The URL is the shared baseUrl plus the path, the body is the Param as JSON, and the
 * app token goes in a header. call blocks its thread, while callAsync runs it on the SDK executor
 * and passes both request and response to a callback.
 */
package io.jalvato.internal.networking;

import io.jalvato.JalvaTo;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.tasks.JalvaToExecutor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class ABRequest {
    // The server that every request goes to.
    public static String baseUrl = "https://api.sdk.example";

    private final String method;
    private final String path;
    /**
     * Defaults to an empty Param, so a request with no parameter sends {}.
     */
    private Param parameter = new Param();

    public ABRequest(String method, String path) {
        this.method = method;
        this.path = path;
    }

    public ABRequest setParameter(Param parameter) {
        this.parameter = parameter;
        return this;
    }

    public void callAsync(final Callback callback) {
        JalvaToExecutor.run(new Runnable() {
            @Override
            public void run() {
                // done runs on an executor thread, not on the caller's.
                callback.done(ABRequest.this, call());
            }
        });
    }

    public ABResponse call() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-App-Token", JalvaTo.appToken);
            // Required for getOutputStream, which writes the JSON body.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(parameter.toString().getBytes("UTF-8"));
            out.close();

            // Blocks until the status line arrives.
            ABResponse response = new ABResponse(connection.getResponseCode());
            // Only a 2xx response has its body read; a failed one keeps body null.
            if (!response.isFailed()) {
                // \A matches only at the start of the input, so next() returns the whole stream as
                // one token; an empty stream has no token, which gives the empty string.
                Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                response.body = scanner.hasNext() ? scanner.next() : "";
            }
            connection.disconnect();
            return response;
        } catch (IOException e) {
            Logger.e("Request failed: " + method + " " + path, e);
            // Status 0 marks an I/O failure, and isFailed counts it as failed, so the queue treats
            // it like a server error.
            return new ABResponse(0);
        }
    }

    public interface Callback {
        void done(ABRequest request, ABResponse response);
    }
}

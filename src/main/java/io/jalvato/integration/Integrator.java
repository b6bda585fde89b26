/*
 * Receives the resource object that the server returned for the install event; it may throw any
 * exception.
 */
package io.jalvato.integration;

import org.json.JSONObject;

public interface Integrator {
    void onInstall(JSONObject resource) throws Exception;
}

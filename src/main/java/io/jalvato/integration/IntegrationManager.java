/*
 * Keeps the integrations registered at runtime and hands each one the install event's server
 * resource, in registration order.
 */
package io.jalvato.integration;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IntegrationManager {
    /**
     * Copy-on-write, so a registration during a dispatch does not disturb the running loop.
     */
    private static final List<Integrator> integrators = new CopyOnWriteArrayList<>();

    public static void registerIntegration(Integrator integrator) {
        integrators.add(integrator);
    }

    public static void onInstall(JSONObject resource) throws Exception {
        for (Integrator integrator : integrators) {
            // The first exception ends the loop, and later integrations are not called.
            integrator.onInstall(resource);
        }
    }
}

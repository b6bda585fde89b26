/*
 * Builds a JSON object through chained puts and renders it as the request body text.
 */
package io.jalvato.internal.networking;

import io.jalvato.internal.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Param {
    private final JSONObject json = new JSONObject();

    // A null value leaves the key out. A nested Param becomes a JSON object.
    public Param put(String key, Object value) {
        try {
            // Stores the nested Param's JSONObject itself, so later puts to it still show in the
            // outer object; a value JSON cannot hold, such as NaN, is logged and skipped.
            json.put(key, value instanceof Param ? ((Param) value).json : value);
        } catch (JSONException e) {
            Logger.e("Invalid value for " + key, e);
        }
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}

/*
 * Base of the SDK tests. Each test gets a fresh local mock server and the Robolectric application,
 * and the SDK's shared base URL is pointed at that server. takeEvent reads the server's requests
 * in arrival order and returns the JSON body of the first one for a given category, keeping that
 * request in request for header checks.
 */
package io.jalvato;

import android.app.Application;

import io.jalvato.internal.networking.ABRequest;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;

/**
 * Points the SDK at a server on this machine that answers every event with a resource.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected final MockWebServer server = new MockWebServer();
    protected Application app;
    protected RecordedRequest request;

    /**
     * Once the enqueued responses run out, every request gets the fail-fast answer with the spring
     * campaign, so tests enqueue only the failures they need.
     */
    @Before
    public void startServer() throws Exception {
        ((QueueDispatcher) server.getDispatcher()).setFailFast(
                new MockResponse().setBody("{\"resource\":{\"campaign\":\"spring\"}}"));
        server.start();
        // Set after start, because the port is only known then.
        ABRequest.baseUrl = "http://localhost:" + server.getPort();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * The body of the next request that reaches the endpoint of the event category, passing
     * over the others.
     */
    protected JSONObject takeEvent(int category) throws Exception {
        do {
            // Waits up to ten seconds for each request; null means the event never came, and the
            // test fails with its category.
            request = server.takeRequest(10, TimeUnit.SECONDS);
            assertNotNull("no event of category " + category, request);
        } while (!request.getPath().equals("/api/v2/apps/myapp/events/mobile-app/" + category));
        return new JSONObject(request.getBody().readUtf8());
    }
}

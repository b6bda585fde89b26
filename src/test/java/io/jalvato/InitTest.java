/*
 * Checks what JalvaTo.init sends: the install event with the Play referrer on a first run and a
 * launch event later. It also checks that bad arguments are refused without changing state. These
 * tests do not disable the install check, so they must deliver the referrer broadcast themselves,
 * because the install waits for it.
 */
package io.jalvato;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class InitTest extends ServerTest {

    @Test
    public void firstInitSendsTheInstallAndIntegratesItsResource() throws Exception {
        BlockingQueue<JSONObject> resources = new LinkedBlockingQueue<>();
        // Registered before init so that the install's resource reaches it; the server answers
        // with the spring campaign.
        JalvaTo.turnOnIntegration(resources::add);
        JalvaTo.init(app, "myapp", "token");
        sendReferrer("utm_source=store", 0);
        assertEquals("utm_source=store", takeEvent(1).getJSONObject("eventData").getString("referrer"));
        assertEquals("spring", resources.poll(5, TimeUnit.SECONDS).getString("campaign"));
    }

    @Test
    public void laterInitSendsALaunchEvent() throws Exception {
        JalvaTo.init(app, "myapp", "token");
        sendReferrer("utm_source=store", 0);
        takeEvent(1);
        // The second init is no longer the first session, so a category 2 event follows instead of
        // another install.
        JalvaTo.init(app, "myapp", "token");
        takeEvent(2);
    }

    @Test
    public void initRefusesMissingOrNumericArguments() {
        // Preset so the loop can show that a refused init leaves appId untouched.
        JalvaTo.appId = "earlier";
        // A null id, a null token and an all-digit id must each be refused.
        String[][] refused = {{null, "token"}, {"myapp", null}, {"123", "token"}};
        for (String[] arguments : refused) {
            try {
                JalvaTo.init(app, arguments[0], arguments[1]);
                fail();
            } catch (IllegalArgumentException expected) {
                assertEquals("earlier", JalvaTo.appId);
            }
        }
    }

    @Test
    public void cordovaInitWaitsForALateReferrer() throws Exception {
        JalvaTo.initCordovaSDK(app, "myapp", "token");
        // 3500 ms is past the 3000 ms timeout, so this passes only if the Cordova init waits with
        // no limit.
        sendReferrer("utm_source=late", 3500);
        assertEquals("utm_source=late", takeEvent(1).getJSONObject("eventData").getString("referrer"));
    }

    /**
     * Google Play's broadcast, sent once Installer listens and the delay has passed.
     */
    private void sendReferrer(String referrer, long delayMillis) throws Exception {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer);
        // Polls until the receiver is registered, because a broadcast sent earlier would reach
        // nobody.
        while (!shadowOf(app).hasReceiverForIntent(intent)) {
            Thread.sleep(10);
        }
        Thread.sleep(delayMillis);
        app.sendBroadcast(intent);
        // Robolectric queues the broadcast on the main looper, and idling the looper runs
        // onReceive.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

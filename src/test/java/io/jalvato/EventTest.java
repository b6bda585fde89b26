/*
 * Checks the bodies of goal, sign-up, sign-in and deep-link events as they reach the local server.
 * Each test starts the SDK with the install check disabled, so only the events it triggers are
 * expected. takeEvent skips requests of other categories, and a short final wait that finds
 * nothing proves that refused events were never sent.
 */
package io.jalvato;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class EventTest extends ServerTest {

    @Before
    public void init() {
        JalvaTo.disableInstallCheck();
        JalvaTo.init(app, "myapp", "token");
    }

    @Test
    public void goalsCarryCategoryLabelAndKey() throws Exception {
        // A null category is refused, so the first goal taken below is the buy goal.
        JalvaTo.goal(null);
        JalvaTo.goal("buy");
        // goal("buy") gives label and category both buy, while goal("buy", "shop") below gives
        // label buy and category shop.
        assertGoal("buy", "buy", null);
        JalvaTo.goal("buy", "shop");
        assertGoal("buy", "shop", null);
        // The third argument arrives as the custom attribute named key.
        JalvaTo.goal("buy", "shop", "gold");
        assertGoal("buy", "shop", "gold");
        // A short wait that finds no request shows that nothing else was sent, not even for the
        // null goal.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void signUpAndSignInSendTheirGoalsWithTheUserId() throws Exception {
        JalvaTo.userSignup("u1");
        // Both are category 4 goals that differ only in their category name and carry the user id
        // as a custom attribute.
        JSONObject signUp = takeEvent(4).getJSONObject("eventData");
        assertEquals("signUp", signUp.getString("category"));
        assertEquals("u1", signUp.getJSONObject("customAttributes").getString("userId"));
        JalvaTo.userSignin("u2");
        JSONObject signIn = takeEvent(4).getJSONObject("eventData");
        assertEquals("signIn", signIn.getString("category"));
        assertEquals("u2", signIn.getJSONObject("customAttributes").getString("userId"));
    }

    @Test
    public void deepLinksOfViewIntentsAreSent() throws Exception {
        JalvaTo.deepLinkClicked("myapp://clicked");
        assertEquals("myapp://clicked", deepLink());
        // Neither a MAIN intent nor a VIEW intent without data sends anything, so the next deep
        // link taken is the viewed one.
        JalvaTo.getTracker().onNewIntent(new Intent(Intent.ACTION_MAIN, Uri.parse("myapp://main")));
        JalvaTo.getTracker().onNewIntent(new Intent(Intent.ACTION_VIEW));
        JalvaTo.getTracker().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://viewed")));
        assertEquals("myapp://viewed", deepLink());
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void activityOpenedByADeepLinkSendsIt() throws Exception {
        // Creating the activity is enough, because the lifecycle callback forwards its view intent
        // on creation.
        Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://opened"))).create();
        assertEquals("myapp://opened", deepLink());
    }

    private void assertGoal(String label, String category, String key) throws Exception {
        JSONObject eventData = takeEvent(4).getJSONObject("eventData");
        assertEquals(label, eventData.getString("label"));
        assertEquals(category, eventData.getString("category"));
        // optString with a null fallback turns a missing key into null for the comparison.
        assertEquals(key, eventData.getJSONObject("customAttributes").optString("key", null));
    }

    private String deepLink() throws Exception {
        return takeEvent(3).getJSONObject("eventData").getString("deepLink");
    }
}

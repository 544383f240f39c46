/*
 * Runs the Facebook login flow through game messages against AppActivity: 21203 signs in, 21205
 * logs out and 21204 opens a page URL. signInToFacebook() finds the login screen the activity
 * started for a result and completes it with Start.Session.runForResult; it returns false when no
 * screen was started. The test checks that a second sign-in succeeds with no screen, that a logout
 * makes the next sign-in show the screen again, and that the page opens as a VIEW intent.
 */
package com.fenvabex.sociallogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenvabex.AppActivity;
import com.fenvabex.GameMessages;
import com.fenvabex.start.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import wj.utils.WJUtils;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
    private GameMessages game;
    private AppActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        game = new GameMessages();
    }

    @After
    public void stop() {
        game.close();
    }

    /** The Facebook login screen, answered as the user signs in; false when none was asked. */
    private boolean signInToFacebook() throws Exception {
        game.await("");
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        if (screen == null) {
            return false;
        }
        Start.Session.runForResult(activity, screen.intent);
        return true;
    }

    @Test
    public void facebookSignsInOnceThenUsesItsTokenAndLogsOut() throws Exception {
        WJUtils.receiveCppMessage(21203, "");
        assertTrue(signInToFacebook());
        assertTrue(game.text(), game.await("{\"action\":21203,\"status\":0,\"data\":{\"token\":"));
        WJUtils.receiveCppMessage(21203, "");
        assertTrue(!signInToFacebook());
        // Splitting on the success prefix gives one more piece than there are matches, so
        // subtracting one counts two successes: the sign-in through the screen and the second
        // sign-in without one.
        assertEquals(2, game.text().split("\"action\":21203,\"status\":0").length - 1);

        WJUtils.receiveCppMessage(21205, "");
        WJUtils.receiveCppMessage(21203, "");
        assertTrue(signInToFacebook());

        WJUtils.receiveCppMessage(21204, "https://www.facebook.com/fenvabex");
        game.await("");
        Intent page = shadowOf(activity).getNextStartedActivity();
        // Activities started before the page are skipped until the first ACTION_VIEW. If none is
        // found, page becomes null and getDataString throws.
        while (page != null && !Intent.ACTION_VIEW.equals(page.getAction())) {
            page = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("https://www.facebook.com/fenvabex", page.getDataString());
    }
}

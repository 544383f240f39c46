/*
 * Checks that building the activity alone brings the 182 and 184 replies, and that 138 and 7050
 * then answer "11" and "1". Messages 132, 7031 and 7110 must each show up in the logs as consent,
 * user id and event.
 */
package com.fenvabex.googlemax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvabex.AppActivity;
import com.fenvabex.GameMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import wj.utils.WJUtils;

@RunWith(RobolectricTestRunner.class)
public class GoogleMaxStartTest {

    @Test
    public void activityStartInitsMaxCachesAdsAndAnswersConsent() throws Exception {
        // The capture is closed as soon as both startup replies are seen; the later checks read
        // answers and logs instead.
        try (GameMessages game = new GameMessages()) {
            Robolectric.buildActivity(AppActivity.class).setup();
            assertTrue(game.text(), game.await("{\"action\":182,\"status\":0,\"data\":\"stand-in\"}"));
            assertTrue(game.text(), game.await("{\"action\":184,\"status\":0,\"data\":\"stand-in\"}"));
        }
        assertEquals("11", WJUtils.receiveCppMessageAndReturn(138, ""));
        assertEquals("1", WJUtils.receiveCppMessageAndReturn(7050, ""));
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").stream().anyMatch(l -> l.msg.startsWith("started")));

        WJUtils.receiveCppMessage(132, "1");
        WJUtils.receiveCppMessage(7031, "user42");
        WJUtils.receiveCppMessage(7110, "level_up");
        // The new capture's text is never read; its empty await only comes before the log checks.
        new GameMessages().await("");
        // Consent "1" from 132 must be logged as true, and the id from 7031 exactly as sent.
        assertTrue(ShadowLog.getLogsForTag("AppLovinSdk").stream().anyMatch(l -> l.msg.equals("user consent true")));
        assertTrue(ShadowLog.getLogsForTag("AppLovinSdk").stream().anyMatch(l -> l.msg.equals("user id user42")));
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").stream().anyMatch(l -> l.msg.startsWith("event level_up")));
    }
}

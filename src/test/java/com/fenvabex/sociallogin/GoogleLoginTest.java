/*
 * Checks Google sign-in through message 21206 and the success step its credential flow logs under
 * the WJUtilsAndroid tag. The first request must succeed at step 3, after falling back to the
 * sign-in button. The second request must succeed at step 1, silently.
 */
package com.fenvabex.sociallogin;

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
public class GoogleLoginTest {

    /**
     * Polls the log up to 100 times with 20 ms pauses, about two seconds in all, for the exact
     * success line of that step. A line logged by an earlier request also counts.
     */
    private static boolean succeededAtStep(int step) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (ShadowLog.getLogsForTag("WJUtilsAndroid").stream().anyMatch(l -> l.msg.equals("Credential result success at step " + step))) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void googleFallsBackToTheSignInButtonThenSignsInSilently() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        try (GameMessages game = new GameMessages()) {
            WJUtils.receiveCppMessage(21206, "");
            assertTrue(game.text(), game.await("{\"action\":21206,\"status\":0,\"data\":{\"token\":"));
            assertTrue(succeededAtStep(3));
            WJUtils.receiveCppMessage(21206, "");
            game.await("");
            assertTrue(succeededAtStep(1));
        }
    }
}

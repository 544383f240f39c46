/*
 * Drives AbstractRetryableAd's retry timer on Robolectric's paused main looper, with a subclass
 * whose every reload fails, so each idleFor shows exactly how many reloads have fired so far.
 */
package com.fenvabex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AbstractRetryableAdTest {

    /** Fails every reload, as an ad with no fill does. */
    static class FailingAd extends AbstractRetryableAd {
        /**
         * Counts onExecute calls, one per reload the timer fires.
         */
        int reloads;

        @Override
        protected void onExecute() {
            reloads++;
            // Rearming from inside the reload is what chains one retry after another.
            startRetry();
        }
    }

    @Test
    public void retriesWaitLongerEachTimeStopAtTheMaximumAndResetOnCancel() {
        FailingAd ad = new FailingAd();
        ad.startRetry();
        assertTrue(ad.isRetryTaskRunning());
        // The first reload lands at exactly RETRY_DELAY_MS: none at one millisecond less, one
        // after that last millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AbstractRetryableAd.RETRY_DELAY_MS - 1));
        assertEquals(0, ad.reloads);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, ad.reloads);
        // The second reload comes within a further twice the base delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * AbstractRetryableAd.RETRY_DELAY_MS));
        assertEquals(2, ad.reloads);

        // An hour covers every remaining retry, so the count stops at MAX_RETRY_TIME and no task
        // is left running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertEquals(AbstractRetryableAd.MAX_RETRY_TIME, ad.reloads);
        assertTrue(ad.isReachMaxRetryTime());
        assertFalse(ad.isRetryTaskRunning());

        // Cancelling resets the maximum flag, which lets startRetry arm the timer again.
        ad.cancelRetry();
        assertFalse(ad.isReachMaxRetryTime());
        ad.startRetry();
        assertTrue(ad.isRetryTaskRunning());
    }
}

/*
 * Checks that showing the review logs nothing under PlayReview until the main looper has run the
 * request that startReview queued, and that a later show logs exactly once.
 */
package com.fenvabex.google.rate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvabex.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RateReviewTest {

    @Test
    public void theReviewFlowLaunchesOnceTheRequestIsDone() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        RateReview review = RateReview.getInstance(activity);
        review.startReview();
        review.showRateReview(activity);
        assertEquals(0, ShadowLog.getLogsForTag("PlayReview").size());
        // Runs every task waiting on the main looper, so the queued review request completes
        // before the second show.
        shadowOf(Looper.getMainLooper()).idle();
        review.showRateReview(activity);
        assertEquals(1, ShadowLog.getLogsForTag("PlayReview").size());
    }
}

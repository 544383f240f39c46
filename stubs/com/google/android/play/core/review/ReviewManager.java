/*
 * Stand-in for Google Play's in-app review service (an app-store service, not rebuilt here): a
 * review flow is always granted, and launching it logs that the review card would show; Play never
 * tells the app what the user did.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(true, new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i("PlayReview", "review flow shown over " + activity.getClass().getName());
        return new Task<>(true, null);
    }
}

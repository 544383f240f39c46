/*
 * Requests and launches the Google Play in-app review flow in two steps. startReview asks a new
 * ReviewManager for a ReviewInfo and stores it only when the task succeeds. showRateReview
 * launches the flow only if both the manager and the ReviewInfo exist, so calling it before that
 * task has completed does nothing.
 */
package com.fenvabex.google.rate;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.fenvabex.utils.LogUtils;

/**
 * Google Review Base By Play-Core.
 */
public class RateReview {
    private final Context context;

    private static RateReview singleton;
    private ReviewManager manager;
    private ReviewInfo reviewInfo;

    public RateReview(Context context){
        // Only the application context is kept, so the shared instance holds no Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Double-checked creation; the first caller's context decides the instance, and later
     * arguments are ignored.
     */
    public static RateReview getInstance(Context context){
        if(null == singleton){
            synchronized(RateReview.class){
                if (null == singleton){
                    singleton = new RateReview(context);
                }
            }
        }
        return singleton;
    }

    public void startReview() {
        manager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                reviewInfo = task.getResult();
            } else {
                LogUtils.E("get Google review Fail..");
            }
        });
    }

    public void showRateReview(Activity context) {
        if (manager != null && reviewInfo != null) {
            Task<Void> flow =
                    manager.launchReviewFlow(context, reviewInfo);
            flow.addOnCompleteListener(
                    task -> LogUtils.D("Play Game On..")
            );
        }
    }
}

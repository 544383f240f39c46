package com.fenvabex.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * An ad that reloads itself after a failed load: each retry waits twice as long as the one before,
 * from RETRY_DELAY_MS, and after MAX_RETRY_TIME retries it stops until cancelRetry resets it.
 */
public abstract class AbstractRetryableAd {
    static final int MAX_RETRY_TIME = 5;
    static final long RETRY_DELAY_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable retryTask = () -> {
        retryTaskRunning = false;
        onExecute();
    };
    private int retryTime;
    private boolean retryTaskRunning;

    /**
     * Reloads the ad; an ad that never retries keeps this empty one.
     */
    protected void onExecute() {
    }

    /**
     * Schedules the next reload, unless one is already waiting or the retries are used up.
     */
    public void startRetry() {
        if (retryTaskRunning || isReachMaxRetryTime()) {
            return;
        }
        retryTaskRunning = true;
        handler.postDelayed(retryTask, RETRY_DELAY_MS << retryTime);
        retryTime++;
    }

    /**
     * Drops a waiting reload and starts the count again; called once an ad has loaded.
     */
    public void cancelRetry() {
        handler.removeCallbacks(retryTask);
        retryTaskRunning = false;
        retryTime = 0;
    }

    public boolean isRetryTaskRunning() {
        return retryTaskRunning;
    }

    public boolean isReachMaxRetryTime() {
        return retryTime >= MAX_RETRY_TIME;
    }
}

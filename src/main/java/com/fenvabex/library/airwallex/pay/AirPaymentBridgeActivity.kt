/*
 * Bridge activity that takes its payment parameters from the static bridgeParams slot and opens
 * the hosted payment page through AirwallexPayManager.launchHPPInternal. It then decides the
 * outcome from lifecycle events. When it resumes with intent data starting with the return scheme,
 * it polls retrievePaymentIntent at fixed offsets from the first query. A resume after going to
 * background without that data is reported as cancel. pendingCallback, isPaymentFinished and the
 * queued Runnable form the shared state. completePayment clears them, runs the callback and
 * finishes for every polling outcome.
 */
package com.fenvabex.library.airwallex.pay

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import com.airwallex.android.core.Airwallex
import com.airwallex.android.core.exception.AirwallexException
import com.airwallex.android.core.model.PaymentIntent
import com.airwallex.android.core.model.PaymentIntentStatus
import com.airwallex.android.core.model.RetrievePaymentIntentParams
import com.fenvabex.utils.LogUtils

/**
 * 透明桥接 Activity，专门用于启动 Airwallex HPP 支付页面，
 * 并在支付页回跳后轮询查询支付结果。
 */
internal class AirPaymentBridgeActivity : ComponentActivity() {

    /** 标记是否已进入后台（用于检测用户取消后重新返回的场景） */
    private var hasGoneToBackground = false

    /** 标记支付是否已完成（回调已被触发，防止 onResume 重复报告取消） */
    private var isPaymentFinished = false

    // Airwallex 回调
    private var pendingCallback: AirwallexPayCallback? = null
    /**
     * Kept from the params so polling can query the intent after the page returns.
     */
    private var pendingPaymentIntentId: String? = null
    private var pendingClientSecret: String? = null

    /**
     * Queries run on the main looper, the same thread as the lifecycle callbacks that read this
     * state.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds only the latest queued query so cancelPendingQuery can remove it.
     */
    private var queryRunnable: Runnable? = null
    /**
     * Later attempts are timed from this moment, not from the previous reply.
     */
    private var queryStartTime: Long = 0

    /**
     * bridgeParams must be set before this activity starts; onCreate consumes and clears it.
     * POLL_INTERVALS holds the offsets in ms for attempts 0 to 3.
     */
    companion object {
        /** 待消费的支付参数，onCreate 时消费后置空 */
        internal var bridgeParams: BridgeParams? = null

        /** 支付结果轮询的查询时间点（从查询开始计时） */
        private val POLL_INTERVALS = longArrayOf(0, 3000, 5000, 10000)
    }

    /**
     * 启动桥接页面所需的支付参数，在 onCreate 中消费。
     */
    class BridgeParams(
        val paymentIntentId: String,
        val clientSecret: String,
        val countryCode: String,
        val returnUrl: String,
        val paymentMethods: List<String>?,
        val callback: AirwallexPayCallback,
        val paymentIntentData: String? = null
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /**
         * With no params, for example after the slot was already consumed, the activity closes and
         * no callback runs.
         */
        val params = bridgeParams ?: run {
            finish()
            return
        }
        /**
         * Cleared at once so the same params cannot start a second payment.
         */
        bridgeParams = null

        pendingCallback = params.callback
        pendingPaymentIntentId = params.paymentIntentId
        pendingClientSecret = params.clientSecret

        /**
         * When the trailing lambda runs, isPaymentFinished is set before finish so a later
         * onResume cannot report a cancel.
         */
        AirwallexPayManager.launchHPPInternal(
            this,
            params.paymentIntentId,
            params.clientSecret,
            params.countryCode,
            params.returnUrl,
            params.paymentMethods,
            params.callback,
            params.paymentIntentData
        ) {
            isPaymentFinished = true
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Lets onResume tell a return from the payment page apart from the first resume after
        // onCreate.
        hasGoneToBackground = true
    }

    override fun onResume() {
        super.onResume()
        LogUtils.D("onResume()")

        // 支付页通过回跳地址返回时，查询支付结果
        val callbackIntent = intent
        // This is the intent stored by onNewIntent when the return URL reopens the activity,
        // otherwise the launch intent.
        val data = callbackIntent?.data
        if (data != null) {
            LogUtils.D("intent is:$data")
            // A return through the scheme starts polling and skips the cancel check below.
            if (data.toString().startsWith("suitu-airwallex://")) {
                queryPaymentResult()
                return
            }
        }

        // 从支付页返回但支付未完成，视为用户取消
        if (hasGoneToBackground && !isPaymentFinished) {
            // onCancel is reported once and the callback is cleared so polling cannot report
            // again.
            pendingCallback?.onCancel()
            pendingCallback = null
            finish()
        }
    }

    /** 保存新的 intent，供 onResume 检查支付回跳地址 */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, intent would keep the launch intent and onResume would never see the
        // return URL.
        setIntent(intent)
    }

    /**
     * 查询支付结果，按 POLL_INTERVALS 的时间点重试（从查询开始计 0s、3s、5s、10s）。
     */
    private fun queryPaymentResult() {
        queryStartTime = System.currentTimeMillis()
        // Attempt 0 runs with no delay and sets the reference time.
        scheduleQuery(0, 0L)
    }

    private fun queryPaymentResult(attemptIndex: Int) {
        val id = pendingPaymentIntentId
        val secret = pendingClientSecret
        val callback = pendingCallback

        // If any field is missing, success with an empty id goes only to a still-set
        // pendingCallback, then the activity closes.
        if (id == null || secret == null || callback == null) {
            LogUtils.W("queryPaymentResult: missing params, fallback onSuccess")
            pendingCallback?.onSuccess("")
            pendingCallback = null
            finish()
            return
        }

        // Skips a runnable that fires after an outcome was already recorded.
        if (isPaymentFinished) {
            LogUtils.D("queryPaymentResult: attempt=$attemptIndex, already completed, skip")
            return
        }

        LogUtils.D("queryPaymentResult: attempt=$attemptIndex, retrievePaymentIntent $id")
        val airwallex = Airwallex(this)
        airwallex.retrievePaymentIntent(
            RetrievePaymentIntentParams(id, secret),
            object : Airwallex.PaymentListener<PaymentIntent> {
                override fun onSuccess(response: PaymentIntent) {
                    LogUtils.D("queryPaymentResult status=${response.status}")
                    when (response.status) {
                        // REQUIRES_CAPTURE counts as paid, like SUCCEEDED; both report the intent
                        // id.
                        PaymentIntentStatus.SUCCEEDED, PaymentIntentStatus.REQUIRES_CAPTURE -> {
                            completePayment {
                                callback.onSuccess(id)
                            }
                        }
                        PaymentIntentStatus.CANCELLED -> {
                            completePayment {
                                callback.onCancel()
                            }
                        }
                        // Only this status retries; any other status, including unknown ones, ends
                        // with -100 and the status in the message.
                        PaymentIntentStatus.REQUIRES_CUSTOMER_ACTION -> {
                            scheduleNextQueryIfNeeded(attemptIndex)
                        }
                        else -> {
                            completePayment {
                                callback.onFailure(-100, "Payment not completed, status=${response.status}")
                            }
                        }
                    }
                }

                // A query error ends polling at once instead of retrying.
                override fun onFailed(exception: AirwallexException) {
                    LogUtils.W("queryPaymentResult failed: ${exception.message}")
                    completePayment {
                        callback.onFailure(-100, "Query payment result failed: ${exception.message}")
                    }
                }
            }
        )
    }

    private fun scheduleNextQueryIfNeeded(attemptIndex: Int) {
        val callback = pendingCallback
        // 未到最后一次重试，且回调存在
        if (attemptIndex + 1 < POLL_INTERVALS.size && callback != null) {
            // 根据 query 开始时间对齐下次查询的绝对时间
            val elapsed = System.currentTimeMillis() - queryStartTime
            val targetDelay = POLL_INTERVALS[attemptIndex + 1]
            // The wait is the next offset minus time spent. For example, if attempt 0 replies
            // after 1200 ms, the next target is 3000 ms, so the wait is 1800 ms. A slower reply
            // clamps to 0 and the next query runs at once.
            val actualDelay = (targetDelay - elapsed).coerceAtLeast(0)
            LogUtils.D("queryPaymentResult: schedule next query at ${targetDelay}ms, elapsed=${elapsed}ms, delay=${actualDelay}ms")
            scheduleQuery(attemptIndex + 1, actualDelay)
        } else {
            // If the 10000 ms attempt (index 3) still needs customer action, or no callback
            // remains, the outcome is cancel.
            completePayment {
                callback?.onCancel()
            }
        }
    }

    private fun completePayment(action: () -> Unit) {
        // The flag and cleared callback are set before action runs, so a late runnable or onResume
        // treats the payment as done, and the queued query is removed before finish.
        isPaymentFinished = true
        pendingCallback = null
        cancelPendingQuery()
        action()
        finish()
    }

    private fun scheduleQuery(attemptIndex: Int, delay: Long) {
        // Removing the previous runnable keeps at most one query queued.
        cancelPendingQuery()
        val runnable = Runnable { queryPaymentResult(attemptIndex) }
        queryRunnable = runnable
        mainHandler.postDelayed(runnable, delay)
    }

    private fun cancelPendingQuery() {
        queryRunnable?.let { mainHandler.removeCallbacks(it) }
        queryRunnable = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops queued queries from running after destroy; bridgeParams is cleared only when
        // finishing, not on a configuration change.
        cancelPendingQuery()
        pendingCallback = null
        if (isFinishing) {
            bridgeParams = null
        }
    }
}

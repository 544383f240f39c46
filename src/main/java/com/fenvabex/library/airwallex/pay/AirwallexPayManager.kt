/*
 * Runs an Airwallex hosted payment, from a caller-supplied request body to a final success,
 * failure or cancel callback. The caller first calls init once to set up the SDK and registers a
 * PaymentIntentDataProvider. startPayment then asks that provider to create the intent, moves to
 * the main thread and calls launchHPP. launchHPP either runs the flow directly on a
 * ComponentActivity or hands its parameters to AirPaymentBridgeActivity. The flow gets a
 * PaymentIntent from the server JSON or by retrieving it, wraps it in a Session and presents the
 * SDK payment sheet. Every payment shares the singleton's init flag, provider, sheet configuration
 * and Google Pay options.
 */
package com.fenvabex.library.airwallex.pay

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import com.airwallex.android.AirwallexStarter
import com.airwallex.android.card.CardComponent
import com.airwallex.android.core.Airwallex
import com.airwallex.android.core.AirwallexConfiguration
import com.airwallex.android.core.AirwallexPaymentStatus
import com.airwallex.android.core.Appearance
import com.airwallex.android.core.Environment
import com.airwallex.android.core.GooglePayOptions
import com.airwallex.android.core.PaymentMethodsLayoutType
import com.airwallex.android.core.Session
import com.airwallex.android.core.exception.AirwallexException
import com.airwallex.android.core.model.PaymentIntent
import com.airwallex.android.core.model.RetrievePaymentIntentParams
import com.airwallex.android.core.model.parser.PaymentIntentParser
import com.airwallex.android.googlepay.GooglePayComponent
import com.airwallex.android.redirect.RedirectComponent
import com.airwallex.android.view.composables.PaymentElementConfiguration
import com.fenvabex.utils.LogUtils
import org.json.JSONObject

/**
 * Airwallex HPP 支付管理器
 *
 * 封装 Airwallex SDK 的完整支付流程，包括：
 * - SDK 初始化
 * - PaymentIntent 创建回调
 * - retrievePaymentIntent + presentEntirePaymentFlow 自动调用
 *
 * 使用流程：
 * ```kotlin
 * // 1. App 初始化时设置客户端 PaymentIntent 提供者
 * AirwallexPayManager.setPaymentIntentDataProvider(object : PaymentIntentDataProvider {
 *     override fun createPaymentIntent(
 *         packageName: String,
 *         requestBody: String,
 *         callback: PaymentIntentDataProvider.PaymentIntentCallback
 *     ) {
 *         // 在线程中 POST(packageName, requestBody)
 *         // 成功: callback.onSuccess(id, secret, returnUrl, countryCode)
 *         // 返回错误码为非 200 时: callback.onFailure(code, message)，不调用 onSuccess
 *     }
 * })
 *
 * // 2. App 初始化时调用 SDK 初始化（如果没完初始化Airwallex的话）
 * AirwallexPayManager.init(application, isProduction = false)
 *
 * // 3. 发起支付 — 传业务数据，SDK 内部通过 provider 完成全流程
 * AirwallexPayManager.startPayment(
 *     activity = this,
 *     requestBody = jsRequestBody,
 *     paymentMethods = listOf("card"), // 可选
 *     callback = payCallback // AirwallexPayCallback：onSuccess / onFailure / onCancel
 * )
 * ```
 */
object AirwallexPayManager {

    /**
     * Becomes true only after AirwallexStarter.initialize returns without throwing. startPayment
     * and launchHPP both check it before doing any work.
     */
    private var isInitialized = false

    /**
     * Holds the single provider used by every later startPayment call. A second
     * setPaymentIntentDataProvider call replaces it.
     */
    private var paymentIntentDataProvider: PaymentIntentDataProvider? = null

    /**
     * 设置客户端 PaymentIntent 数据提供者
     *
     * 由 App 层调用一次（如 Application.onCreate）。
     *
     * @param provider 实现类负责网络请求、解析返回体并回调 [PaymentIntentDataProvider.PaymentIntentCallback]
     */
    fun setPaymentIntentDataProvider(provider: PaymentIntentDataProvider) {
        // Nothing checks this order against init, but startPayment fails with -1 if this setter
        // was never called.
        this.paymentIntentDataProvider = provider
    }

    /**
     * 初始化 Airwallex SDK
     *
     * 必须在使用支付功能前调用，建议在 Application.onCreate 中调用。
     * 内部已注册 CardComponent、RedirectComponent、GooglePayComponent。
     *
     * @param application Application 实例
     * @param isProduction 是否为生产环境，默认 false（Demo 环境）
     */
    fun init(application: Application, isProduction: Boolean = false) {
        // Repeat calls return here, so only the first call's isProduction value takes effect; a
        // later init(app, true) cannot switch a DEMO setup to PRODUCTION.
        if (isInitialized) {
            return
        }

        // Example: isProduction = false picks DEMO and also turns SDK logging on through
        // enableLogging(!isProduction) below.
        val environment = if (isProduction) Environment.PRODUCTION else Environment.DEMO

        // The card, redirect and Google Pay component providers registered here must cover the
        // payment methods requested later through paymentMethods.
        AirwallexStarter.initialize(
            application,
            AirwallexConfiguration.Builder().enableLogging(!isProduction)
                .setEnvironment(environment)
                .setSupportComponentProviders(
                    listOf(
                        CardComponent.PROVIDER,
                        RedirectComponent.PROVIDER,
                        GooglePayComponent.PROVIDER
                    )
                )
                .build()
        )
        // The flag is set only after initialize succeeds, so an exception thrown above leaves the
        // manager uninitialized and a later call can try again.
        isInitialized = true
    }

    /**
     * PaymentSheet 自定义配置（样式、按钮等）
     *
     * 如需自定义 UI，修改此属性后再调用 [startPayment]
     */
    var paymentSheetConfig: PaymentElementConfiguration.PaymentSheet = defaultPaymentSheet()

    /**
     * Google Pay 选项配置
     */
    var googlePayOptions: GooglePayOptions = GooglePayOptions()

    /**
     * 发起完整支付流程
     *
     * 调用层在 Activity 线程调用，SDK 内部通过 PaymentIntentDataProvider 完成：
     * 1) 创建 PaymentIntent（网络请求 + 返回体校验）
     * 2) retrievePaymentIntent
     * 3) presentEntirePaymentFlow
     *
     * @param activity Activity 实例（内部切到主线程回调再拉起 HPP）
     * @param requestBody JS 透传的账单业务 JSON body（由调用方组装）
     * @param paymentMethods 可选，HPP 要展示的支付方式列表，如 ["card", "googlepay"]
     * @param callback 支付结果与取消回调
     */
    fun startPayment(
        activity: Activity,
        requestBody: String,
        paymentMethods: List<kotlin.String>? = null,
        callback: AirwallexPayCallback
    ) {
        // Both precondition failures report -1 synchronously on the calling thread. They are not
        // posted to mainHandler like the provider's callbacks.
        if (!isInitialized) {
            callback.onFailure(
                -1, "AirwallexPayManager is not initialized, please call init() first"
            )
            return
        }
        // The provider is checked after the init flag, so an uninitialized manager with no
        // provider reports only the init error.
        val provider = paymentIntentDataProvider ?: run {
            callback.onFailure(
                -1, "PaymentIntentDataProvider is not set, please call setPaymentIntentDataProvider() first"
            )
            return
        }
        // The package name is passed through as the provider's first argument, so the server can
        // tell which app is asking.
        val packageName = activity.packageName
        // The provider may answer on any thread; both branches below post to mainHandler, so the
        // caller's callback and the payment UI always run on the main thread.
        provider.createPaymentIntent(
            packageName,
            requestBody,
            object : PaymentIntentDataProvider.PaymentIntentCallback {
                override fun onSuccess(
                    paymentIntentId: String,
                    clientSecret: String,
                    returnUrl: String,
                    countryCode: String,
                    paymentIntentData: String?
                ) {
                    // launchHPP is posted rather than called directly because it starts UI work.
                    // The Activity reference is captured here and used when the post runs.
                    mainHandler.post {
                        launchHPP(
                            activity = activity,
                            paymentIntentId = paymentIntentId,
                            clientSecret = clientSecret,
                            countryCode = countryCode,
                            returnUrl = returnUrl,
                            paymentMethods = paymentMethods,
                            callback = callback,
                            paymentIntentData = paymentIntentData
                        )
                    }
                }

                // The provider's own code is passed on unchanged, with a prefix added to its
                // message; for example code 500 with "timeout" becomes onFailure(500, "Create
                // PaymentIntent failed: timeout").
                override fun onFailure(code: Int, errorMessage: String) {
                    mainHandler.post {
                        callback.onFailure(code, "Create PaymentIntent failed: $errorMessage")
                    }
                }
            })
    }

    /**
     * 从已创建的 PaymentIntent 发起完整支付流程
     *
     * 内部自动完成三步操作：
     * 1. retrievePaymentIntent（获取完整的 PaymentIntent 对象，或直接解析 paymentIntentData）
     * 2. 构造 Session
     * 3. presentEntirePaymentFlow（弹出 HPP 聚合支付 UI）
     *
     * @param activity Activity 实例
     * @param paymentIntentId Server created payment intent ID
     * @param clientSecret Server created payment intent client secret
     * @param countryCode ISO 3166-1 country code (e.g. "US")
     * @param returnUrl Redirect URL for 3DS / APM callback
     * @param paymentMethods 可选，指定显示的支付方式，如 ["card", "googlepay"]
     * @param callback 支付结果回调
     * @param paymentIntentData 可选，服务器返回的完整 PaymentIntent JSON 字符串。
     *   传入后可跳过 retrievePaymentIntent 网络请求，直接解析创建 PaymentIntent。
     *   不传或解析失败时自动降级为调用 retrievePaymentIntent。
     */
    fun launchHPP(
        activity: Activity,
        paymentIntentId: String,
        clientSecret: String,
        countryCode: String,
        returnUrl: String,
        paymentMethods: List<kotlin.String>? = null,
        callback: AirwallexPayCallback,
        paymentIntentData: String? = null
    ) {
        // launchHPP can be called directly without startPayment, so it repeats the init check. It
        // does not need the provider.
        if (!isInitialized) {
            callback.onFailure(
                -1, "AirwallexPayManager is not initialized, please call init() first"
            )
            return
        }

        // launchHPPInternal needs a ComponentActivity. A plain Activity is routed through the
        // bridge activity instead.
        val componentActivity = activity as? ComponentActivity
        if (componentActivity != null) {
            launchHPPInternal(
                activity = componentActivity,
                paymentIntentId = paymentIntentId,
                clientSecret = clientSecret,
                countryCode = countryCode,
                returnUrl = returnUrl,
                paymentMethods = paymentMethods,
                callback = callback,
                paymentIntentData = paymentIntentData
            )
        } else {
            // The parameters are stored through a static setter before the bridge activity starts.
            // BridgeParams carries no onPaymentDone, only the values passed here.
            AirPaymentBridgeActivity.bridgeParams =
                AirPaymentBridgeActivity.BridgeParams(
                    paymentIntentId,
                    clientSecret,
                    countryCode,
                    returnUrl,
                    paymentMethods,
                    callback,
                    paymentIntentData
                )
            activity.startActivity(Intent(activity, AirPaymentBridgeActivity::class.java))
        }
    }

    /**
     * Called by launchHPP and internally. onPaymentDone runs once, after each terminal result
     * (retrieve failure, success, failure or cancel), so a host can clean up after a terminal
     * result is delivered.
     */
    internal fun launchHPPInternal(
        activity: ComponentActivity,
        paymentIntentId: String,
        clientSecret: String,
        countryCode: String,
        returnUrl: String,
        paymentMethods: List<kotlin.String>?,
        callback: AirwallexPayCallback,
        paymentIntentData: String? = null,
        onPaymentDone: (() -> Unit)? = null
    ) {
        // 优先使用服务器返回的完整 PaymentIntent JSON，跳过 retrievePaymentIntent 网络请求
        if (!paymentIntentData.isNullOrEmpty()) {
            // An empty string is handled the same as null. If the JSON throws or the parser
            // returns null, control falls through to the network retrieve below rather than
            // failing.
            try {
                val parsedPaymentIntent = PaymentIntentParser().parse(JSONObject(paymentIntentData))
                if (parsedPaymentIntent != null) {
                    LogUtils.D("PaymentIntent parsed from server data directly, skip retrievePaymentIntent")
                    launchPaymentFlow(
                        activity = activity,
                        paymentIntent = parsedPaymentIntent,
                        countryCode = countryCode,
                        returnUrl = returnUrl,
                        paymentMethods = paymentMethods,
                        callback = callback,
                        onPaymentDone = onPaymentDone
                    )
                    // The return is required; without it the retrieve below would also run and
                    // present the flow a second time.
                    return
                }
            } catch (e: Exception) {
                LogUtils.W("Failed to parse paymentIntentData, fallback to retrievePaymentIntent: ${e.message}")
            }
        }

        // 降级：调用 Airwallex SDK 的 retrievePaymentIntent 接口拉取完整 PaymentIntent
        val airwallex = Airwallex(activity)
        // The start time is recorded only so the success log can report how long the retrieve
        // took.
        val ts = System.currentTimeMillis()
        LogUtils.D("retrievePaymentIntent start")
        airwallex.retrievePaymentIntent(
            RetrievePaymentIntentParams(
                paymentIntentId, clientSecret
            ),
            object : Airwallex.PaymentListener<PaymentIntent> {
                // Example: a start at ts = 1000 and a response at 1350 logs "completed in 350ms"
                // before the flow is presented.
                override fun onSuccess(response: PaymentIntent) {

                    val spendTime = System.currentTimeMillis() - ts
                    LogUtils.D("retrievePaymentIntent completed in ${spendTime}ms")
                    launchPaymentFlow(
                        activity = activity,
                        paymentIntent = response,
                        countryCode = countryCode,
                        returnUrl = returnUrl,
                        paymentMethods = paymentMethods,
                        callback = callback,
                        onPaymentDone = onPaymentDone
                    )
                }

                // Retrieve errors always use code -100, the same code that payment failures use in
                // launchPaymentFlow, so a caller can tell them apart only by the message prefix.
                override fun onFailed(exception: AirwallexException) {
                    callback.onFailure(
                        -100,
                        "Retrieve PaymentIntent failed: ${exception.message}"
                    )
                    onPaymentDone?.invoke()
                }
            })
    }

    private fun launchPaymentFlow(
        activity: ComponentActivity,
        paymentIntent: PaymentIntent,
        countryCode: String,
        returnUrl: String,
        paymentMethods: List<kotlin.String>?,
        callback: AirwallexPayCallback,
        onPaymentDone: (() -> Unit)? = null
    ) {
        // googlePayOptions and paymentSheetConfig are read when the flow starts, so changes to
        // either must be made before startPayment or launchHPP to affect that payment.
        val sessionBuilder = Session.Builder(
            paymentIntent, countryCode, googlePayOptions
        ).setReturnUrl(returnUrl)

        // A null or empty list leaves the Session with its default method set, so listOf() and
        // null behave alike.
        if (!paymentMethods.isNullOrEmpty()) {
            sessionBuilder.setPaymentMethods(paymentMethods)
        }

        val session = sessionBuilder.build()

        AirwallexStarter.presentEntirePaymentFlow(
            activity,
            session,
            paymentSheetConfig,
            object : Airwallex.PaymentResultListener {
                override fun onCompleted(status: AirwallexPaymentStatus) {
                    LogUtils.D("status is =$status")
                    when (status) {
                        is AirwallexPaymentStatus.Success -> {
                            // A null intent id from the SDK is passed on as an empty string, so
                            // onSuccess always receives a non-null value.
                            callback.onSuccess(status.paymentIntentId ?: "")
                            onPaymentDone?.invoke()
                        }
                        is AirwallexPaymentStatus.Failure -> {
                            // Falls back to "Payment failed" when the exception carries no
                            // message.
                            callback.onFailure(
                                -100,
                                status.exception.message ?: "Payment failed"
                            )
                            onPaymentDone?.invoke()
                        }
                        is AirwallexPaymentStatus.Cancel -> {
                            // Cancel has its own callback with no code, and onPaymentDone still
                            // runs.
                            callback.onCancel()
                            onPaymentDone?.invoke()
                        }
                        is AirwallexPaymentStatus.InProgress -> {
                            // 支付处理中，暂不回调最终结果
                        }
                    }
                }
            })
    }

    /**
     * Bound to the main looper. It is created when the object initializes, before any method can
     * post to it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Supplies the initial paymentSheetConfig: accordion method layout, a Google Pay button, a
     * "Pay Now" checkout button and a fixed ARGB primary color.
     */
    private fun defaultPaymentSheet(): PaymentElementConfiguration.PaymentSheet {
        return PaymentElementConfiguration.PaymentSheet(
            methodsLayoutType = PaymentMethodsLayoutType.ACCORDION,
            googlePayButtonStyle = PaymentElementConfiguration.GooglePayButton(
                true, null
            ),
            checkoutButtonStyle = PaymentElementConfiguration.CheckoutButton("Pay Now"),
            appearance = Appearance(primaryColor = 0xFF612FFF.toInt(), null),
        )
    }
}

/*
 * Reads payment-result parameters from a deep-link intent and forwards them to Unity.
 * getIntentParam builds the result, then sends it either at once or, on a cold start, after a
 * two-second delay; sendIntentParamToUnity wraps it in a BaseData envelope and delivers it to the
 * Unity object "__IAP_MANAGER__".
 */
package com.fenvabex.applink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.fenvabex.utils.JacksonUtils;
import com.fenvabex.utils.LogUtils;
import com.unity3d.player.UnityPlayer;

public class AppLinkUtil {

	/**
	 * 获取Activity传来的参数（一般是充值结果传来的参数）
	 * @param intent  intent
	 * @param isHotAppLink 是否是热启动
	 * @param activity activity
	 */
	public static void getIntentParam(Intent intent, boolean isHotAppLink, Activity activity) {
		if (intent == null) return;
		String action = intent.getAction();
		Uri data = intent.getData();
		// Only VIEW intents that carry a URI are handled; any query parameter that is absent
		// becomes a null field.
		if (Intent.ACTION_VIEW.equals(action) && data != null) {
			String status = data.getQueryParameter("status");
			String orderId = data.getQueryParameter("orderId");
			String purchaseId = data.getQueryParameter("purchaseId");
			ChargeIapData chargeIapData = new ChargeIapData(status, orderId, purchaseId);
			// The delayed path uses new Handler(), which binds to the calling thread's Looper, so
			// that thread must have one.
			if (isHotAppLink) {
				sendIntentParamToUnity(chargeIapData);
			}else {
				//isHotAppLink为false，延迟两秒再传
				new Handler().postDelayed(() -> activity.runOnUiThread(() -> sendIntentParamToUnity(chargeIapData)), 2000);

			}
		}
	}

	/**
	 * 传递参数给Unity
	 * @param chargeIapData   参数
	 */
	private static void sendIntentParamToUnity(ChargeIapData chargeIapData) {
		BaseData<ChargeIapData> baseData = new BaseData<>();
		baseData.setAction(13200);
		baseData.setStatus(0);
		if (chargeIapData != null) {
			baseData.setData(chargeIapData);
		}
		// The message is the action code, the "##@##" separator, and then the JSON of baseData.
		String message = 13200+"##@##"+JacksonUtils.beanAsString(baseData);
		LogUtils.D("App Charge call back params:" + message);
		UnityPlayer.UnitySendMessage("__IAP_MANAGER__", "Iap_Native_Callback", message);
	}
}

/*
 * Wraps an action code, a status and optional text in a BaseData bean, turns it into a string with
 * JacksonUtils and passes it to AndroidUnityGameV2.nativeCallback. Empty data is left unset, and
 * any failure is only logged.
 */
package com.fenvabex.recorder;

import android.text.TextUtils;
import android.util.Log;

import com.fenvabex.utils.JacksonUtils;

import wj.utils.AndroidUnityGameV2;

public class SendMessageUtil {
	public static void sendMessageToCpp(int action, int status, String data) {
		try {
			BaseData<String> dataBean = new BaseData<>();
			dataBean.setAction(action);
			dataBean.setStatus(status);
			if (!TextUtils.isEmpty(data)) {
				dataBean.setData(data);
			}
			AndroidUnityGameV2.nativeCallback(JacksonUtils.beanAsString(dataBean));
		} catch (Exception e) {
			Log.w("WJUT##SendMessageUtil", "Failed to send message to Cpp: " + e.getMessage());
		}
	}
}

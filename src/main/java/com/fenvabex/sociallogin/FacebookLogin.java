/*
 * Signs the user in with the Facebook SDK and reports the result to
 * AndroidUnityGameV2.nativeCallback as JSON-serialized BaseData with action 21203. A single
 * instance registers one LoginManager callback when it is constructed. startLogin either reuses a
 * valid cached access token or launches the login UI, and both routes end in getUserInfo, which
 * asks the Graph API for the user's name before reporting success. The hosting activity must
 * forward onActivityResult so the CallbackManager can deliver the login result. Status 0 carries
 * token, user id and name, and status 1 carries an error message.
 */
package com.fenvabex.sociallogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fenvabex.sociallogin.bean.BaseData;
import com.fenvabex.sociallogin.bean.UserInfo;
import com.fenvabex.utils.JacksonUtils;
import com.fenvabex.utils.LogUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import wj.utils.AndroidUnityGameV2;

public class FacebookLogin implements ILogin {
    /**
     * This is the activity passed to the first getInstance call; later calls with a different
     * activity still get the instance bound to this one.
     */
    private Activity mActivity;
    private static FacebookLogin instance;
    private CallbackManager manager;

    /**
     * Creates the instance only when none exists, so the activity argument is ignored on every
     * later call.
     */
    public static FacebookLogin getInstance(Activity activity) {
        if (instance == null) {
            synchronized (FacebookLogin.class) {
                instance = new FacebookLogin(activity);
            }
        }
        return instance;
    }

    private FacebookLogin(Activity activity) {
        this.mActivity = activity;
        // Initializes the SDK before the login callback is registered, and this initialization
        // callback only logs.
        FacebookSdk.sdkInitialize(activity, new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                LogUtils.D("FacebookSdk sdkInitialize");
            }
        });
        manager = CallbackManager.Factory.create();
        // Registered once per instance. A successful login goes on to fetch the user's name.
        // Cancel and error both report status 1, cancel with the message "user cancel" and error
        // with the exception text.
        LoginManager.getInstance().registerCallback(manager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                LogUtils.D("login facebook  onSuccess");
                AccessToken token = result.getAccessToken();
                getUserInfo(token);
            }

            @Override
            public void onCancel() {
                LogUtils.D("login facebook failed cancel");
                loginFailed("user cancel");
            }

            @Override
            public void onError(FacebookException e) {
                LogUtils.E("login facebook failed:" + e.toString());
                loginFailed(e.toString());
            }
        });

    }

    @Override
    public void startLogin() {
        LogUtils.D("facebook startLogin");
        // A cached, unexpired token skips the login UI entirely; otherwise only the public_profile
        // permission is requested.
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || token.isExpired()) {
            LoginManager.getInstance().logIn(mActivity, Arrays.asList("public_profile"));
        } else {
            LogUtils.D("login facebook send:" + token.getToken());
            getUserInfo(token);
        }
    }

    @Override
    public void logout() {
        // Clears the SDK's current token, so the next startLogin shows the login UI again. Nothing
        // is reported to nativeCallback.
        LoginManager.getInstance().logOut();
    }

    /**
     * The token string and user id both come from the access token, while userName comes from the
     * Graph response.
     */
    private void loginSuccess(AccessToken token, String userName) {
        BaseData baseData = new BaseData();
        baseData.setAction(SocialLoginModule._ACTION_VOID_SOCIAL_FACEBOOK_LOGIN);
        baseData.setStatus(0);
        UserInfo data = new UserInfo();
        data.setToken(token.getToken());
        data.setUserId(token.getUserId());
        data.setUserName(userName);
        baseData.setData(data);
        AndroidUnityGameV2.nativeCallback(JacksonUtils.beanAsString(baseData));
    }

    private void loginFailed(String msg) {
        BaseData baseData = new BaseData();
        baseData.setAction(SocialLoginModule._ACTION_VOID_SOCIAL_FACEBOOK_LOGIN);
        baseData.setStatus(1);
        baseData.setMsg(msg);
        AndroidUnityGameV2.nativeCallback(JacksonUtils.beanAsString(baseData));
    }

    private void loginFailed(String msg, int status) {
        BaseData baseData = new BaseData();
        baseData.setAction(SocialLoginModule._ACTION_VOID_SOCIAL_FACEBOOK_LOGIN);
        baseData.setStatus(status);
        baseData.setMsg(msg);
        AndroidUnityGameV2.nativeCallback(JacksonUtils.beanAsString(baseData));
    }

    /**
     * Requests only the name field for the token's user. The completion callback runs after the
     * asynchronous request returns, and a null JSON object is reported as a failure with status 1.
     */
    private void getUserInfo(AccessToken token) {
        LogUtils.D("facebook getUserInfo");
        // 使用Graph API，请求用户的基本信息
        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // 在这里处理返回的用户信息
                if (object != null) {
                    try {
                        // If the response has no name field, getString throws and the exception is
                        // rethrown unchecked, so no result is sent to nativeCallback.
                        String name = object.getString("name");
                        loginSuccess(token, name);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    loginFailed("get userinfo failed.");
                }
            }
        });

        // 设置请求参数，这里请求用户的名字
        Bundle parameters = new Bundle();
        parameters.putString("fields", "name");
        request.setParameters(parameters);

        // 执行异步请求
        request.executeAsync();
    }

    /**
     * The host activity must call this from its own onActivityResult; otherwise the callback
     * registered in the constructor never receives the login UI's result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        manager.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPackageExisted(Context context, String targetPackage) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> infos = pm.getInstalledPackages(0);
        for (PackageInfo info : infos) {
            if (TextUtils.equals(info.packageName, targetPackage)) {
                return true;
            }
        }
        return false;
    }
}

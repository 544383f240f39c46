/*
 * Routes integer action codes, each paired with a message string, to Facebook and Google login
 * helpers, and opens a URL from the message in an external viewer. Codes it does not recognise go
 * to the in-app purchase base module. The activity it works against is captured in
 * onActivityCreate and reused by every later call, so messages must only arrive after that
 * callback. Activity results are passed up to the base module first and then, when they qualify,
 * to the Facebook helper.
 */
package com.fenvabex.sociallogin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.fenvabex.iap.AbstractGameIapModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.MetaDataUtils;

public class SocialLoginModule extends AbstractGameIapModule {

    /**
     * Action codes 21203 to 21207 must match the numbers the sender uses; any other code is left
     * to the superclass.
     */
    public static final int _ACTION_VOID_SOCIAL_FACEBOOK_LOGIN = 21203;

    public static final int _ACTION_VOID_SOCIAL_OPEN_FACEBOOK_PAGE = 21204;

    public static final int _ACTION_VOID_SOCIAL_FACEBOOK_LOGOUT = 21205;

    public static final int _ACTION_VOID_SOCIAL_GOOGLE_LOGIN = 21206;

    public static final int _ACTION_VOID_SOCIAL_GOOGLE_LOGOUT = 21207;


    /**
     * Null until onActivityCreate runs; startFacebookPage dereferences it directly.
     */
    private Activity mActivity;

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
        mActivity = ModuleProvider.get().getActivity();
        // Fetched once at create time, so the Facebook helper is obtained before any login message
        // or activity result arrives.
        FacebookLogin.getInstance(mActivity);
    }

    @Override
    public void onReceiveCppMessage(int action, String message) {
        // Each case looks its helper up through getInstance with the stored activity rather than
        // keeping a field.
        switch (action) {
            case _ACTION_VOID_SOCIAL_FACEBOOK_LOGIN:
                FacebookLogin.getInstance(mActivity).startLogin();
                break;
            case _ACTION_VOID_SOCIAL_OPEN_FACEBOOK_PAGE:
                startFacebookPage(message);
                break;
            case _ACTION_VOID_SOCIAL_FACEBOOK_LOGOUT:
                FacebookLogin.getInstance(mActivity).logout();
                break;
            case _ACTION_VOID_SOCIAL_GOOGLE_LOGIN:
                GoogleLogin.getInstance(mActivity).startLogin();
                break;
            case _ACTION_VOID_SOCIAL_GOOGLE_LOGOUT:
                GoogleLogin.getInstance(mActivity).logout();
                break;
            default:
                // Lets the base module still handle its own purchase action codes.
                super.onReceiveCppMessage(action, message);
                break;
        }
    }

    /**
     * The message text is parsed as a URI and handed to whichever activity answers ACTION_VIEW.
     */
    private void startFacebookPage(String data) {
        LogUtils.D("open page url :" + data);
        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs first so the base module sees every result, including ones later sent to Facebook.
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.D("onActivityResult" + requestCode + "|" + resultCode);
        // Google sign-in gets no activity results (Credential Manager calls back itself). Other
        // results go to Facebook only when a Facebook application id is set in metadata.
        if (requestCode != GoogleLogin.RC_SIGN_IN && !TextUtils.isEmpty(MetaDataUtils.getStringValue("com.facebook.sdk.ApplicationId"))){
            FacebookLogin.getInstance(mActivity).onActivityResult(requestCode, resultCode, data);
        }
    }
}

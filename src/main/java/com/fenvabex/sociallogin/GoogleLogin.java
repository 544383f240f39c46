/*
 * Signs the user in with Google through the androidx Credential Manager and reports the result to
 * AndroidUnityGameV2.nativeCallback as BaseData with action 21206. startLogin resets a step
 * counter and runs doLogin, which builds the request for the current step. Whenever the system
 * answers with NoCredentialException, the counter advances and a broader request is tried: first
 * authorized accounts only, then all accounts, then the Sign in with Google button flow. Another
 * error, an unexpected credential type or running out of steps reports status 1, and a Google ID
 * token credential reports status 0. logout clears the stored credential state and resets the
 * counter.
 */
package com.fenvabex.sociallogin;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.fenvabex.sociallogin.bean.BaseData;
import com.fenvabex.sociallogin.bean.UserInfo;
import com.fenvabex.utils.JacksonUtils;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.MetaDataUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import wj.utils.AndroidUnityGameV2;

public class GoogleLogin implements ILogin {
    private final Activity mActivity;
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile GoogleLogin instance;
    private final CredentialManager credentialManager;
    /**
     * One signal shared by every sign-in request that doLogin sends.
     */
    private final CancellationSignal cancellationSignal;
    /**
     * One thread for every sign-in and sign-out answer.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    public static final int RC_SIGN_IN = 10;

    /**
     * 记录当前登录步骤：1=静默登录(authorized accounts)，2=所有账号显示，3=兜底
     */
    private static final int STEP_SILENT = 1;
    private static final int STEP_ALL_ACCOUNTS = 2;
    private static final int STEP_SIGN_IN_BUTTON = 3;
    /**
     * Current fallback step. It starts at STEP_SILENT and only increases until startLogin or
     * logout resets it.
     */
    private int loginStep = STEP_SILENT;

    private String googleLoginClientId = "";

    private GoogleLogin(Activity act) {
        mActivity = act;
        // Read from manifest metadata and passed as the server client id at every step, so the
        // returned ID token is issued for that client.
        googleLoginClientId = MetaDataUtils.getValueCaseToString("googleLoginClientId");
        LogUtils.D("googleLoginClientId:" + googleLoginClientId);
        credentialManager = CredentialManager.create(mActivity);
        cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(() -> LogUtils.D("Credential Canceled."));
    }

    public static GoogleLogin getInstance(Activity activity) {
        if (instance == null) {
            synchronized (GoogleLogin.class) {
                if (instance == null) {
                    instance = new GoogleLogin(activity);
                }
            }
        }
        return instance;
    }

    /**
     * 根据当前步骤构建不同的 GetCredentialRequest
     */
    private GetCredentialRequest buildRequestForStep(int step) {
        // Each later step widens the choice of accounts. Any value above STEP_ALL_ACCOUNTS reaches
        // the default branch, and fallbackToNextStep never calls this with a value above
        // STEP_SIGN_IN_BUTTON.
        switch (step) {
            case STEP_SILENT:
                // Step1: 过滤已登录账号（静默登录）
                LogUtils.D("Step1: GetGoogleIdOption filterByAuthorizedAccounts=true (silent)");
                // Only accounts already used with this app are offered, and auto-select lets a
                // single matching account sign in without a chooser.
                GetGoogleIdOption silentOption = new GetGoogleIdOption.Builder()
                        .setFilterByAuthorizedAccounts(true)
                        .setServerClientId(googleLoginClientId)
                        .setAutoSelectEnabled(true)
                        .build();
                return new GetCredentialRequest.Builder()
                        .addCredentialOption(silentOption)
                        .build();
            case STEP_ALL_ACCOUNTS:
                // Step2: 展示所有账号，不过滤
                LogUtils.D("Step2: GetGoogleIdOption filterByAuthorizedAccounts=false (all accounts)");
                GetGoogleIdOption allAccountsOption = new GetGoogleIdOption.Builder()
                        .setFilterByAuthorizedAccounts(false)
                        .setServerClientId(googleLoginClientId)
                        .build();
                return new GetCredentialRequest.Builder()
                        .addCredentialOption(allAccountsOption)
                        .build();
            default:
                // Step3: 传统按钮流程
                LogUtils.D("Step3: GetSignInWithGoogleOption (button fallback)");
                return new GetCredentialRequest.Builder()
                        .addCredentialOption(new GetSignInWithGoogleOption.Builder(googleLoginClientId).build())
                        .build();
        }
    }

    /**
     * 手动触发 Google 登录流程
     */
    public void startLogin() {
        // Resetting first means every new login begins with the silent attempt, even if the
        // previous run ended at step 3.
        loginStep = STEP_SILENT;
        doLogin();
    }

    /**
     * 执行当前步骤的登录请求
     */
    private void doLogin() {
        // The callback runs on a newly created single-thread executor rather than the main thread,
        // so fallbacks and nativeCallback reports happen off the UI thread.
        GetCredentialRequest request = buildRequestForStep(loginStep);
        credentialManager.getCredentialAsync(mActivity, request, cancellationSignal, executor, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onResult(@NonNull GetCredentialResponse getCredentialResponse) {
                LogUtils.D("Credential result success at step " + loginStep);
                handleSignInResult(getCredentialResponse);
            }

            @Override
            public void onError(@NonNull GetCredentialException e) {
                LogUtils.E("Credential onError at step " + loginStep + ": " + e);
                // 判断是否为NoCredentialException，触发下一步
                if (e instanceof NoCredentialException) {
                    fallbackToNextStep();
                } else {
                    // 其他错误直接上报
                    loginFailed(e.toString());
                }
            }
        });
    }

    /**
     * 回退到下一个登录步骤，若全部失败则上报失败
     */
    private void fallbackToNextStep() {
        // For example, if the silent step finds no credential, the counter goes from 1 to 2 and
        // doLogin retries; if step 2 also finds none, step 3 is tried. A third
        // NoCredentialException makes the counter 4, which exceeds STEP_SIGN_IN_BUTTON, so failure
        // is reported.
        loginStep++;
        if (loginStep <= STEP_SIGN_IN_BUTTON) {
            LogUtils.D("Falling back to step " + loginStep);
            doLogin();
        } else {
            loginFailed("All sign-in steps exhausted");
        }
    }

    private void handleSignInResult(GetCredentialResponse response) {
        // Handle the successfully returned credential.
        Credential credential = response.getCredential();

        // Both GetGoogleIdOption and GetSignInWithGoogleOption yield a CustomCredential of the
        // Google ID token type; any other credential is reported as a failure naming its type.
        if (credential instanceof CustomCredential && credential.getType().equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)) {
            // createFrom reads the token, id and display name out of the credential's data Bundle.
            GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.Companion.createFrom(credential.getData());
            loginSuccess(googleIdTokenCredential);
        } else {
            LogUtils.W("handleSignIn unexpected credential type: " + credential.getType());
            loginFailed("Unexpected credential type: " + credential.getType());
        }
    }

    /**
     * 登出并清除凭证状态，同时重置登录步骤
     */
    public void logout() {
        // Resets the step immediately, before the asynchronous clear finishes. The clear's outcome
        // is only logged and never sent to nativeCallback.
        loginStep = STEP_SILENT;
        ClearCredentialStateRequest request = new ClearCredentialStateRequest();
        // A separate signal is used here, so logout never touches the one shared by sign-in
        // requests.
        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(() -> LogUtils.D("logout cancellationSignal cancel."));
        credentialManager.clearCredentialStateAsync(
                request, cancellationSignal, executor, new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(@NonNull Void result) {
                        LogUtils.I("ClearCredential success.");
                    }

                    @Override
                    public void onError(@NonNull ClearCredentialException e) {
                        LogUtils.E("ClearCredential onError." + e);
                    }
                });
    }

    private void loginSuccess(GoogleIdTokenCredential credential) {
        BaseData baseData = new BaseData();
        baseData.setAction(SocialLoginModule._ACTION_VOID_SOCIAL_GOOGLE_LOGIN);
        baseData.setStatus(0);
        UserInfo data = new UserInfo();
        data.setToken(credential.getIdToken());
        data.setUserName(credential.getDisplayName());
        data.setUserId(credential.getId());
        baseData.setData(data);
        AndroidUnityGameV2.nativeCallback(JacksonUtils.beanAsString(baseData));
    }

    /**
     * Every failure uses action 21206 with status 1 and a message, so exhausted steps, wrong
     * credential types and other errors differ only in their message text.
     */
    private void loginFailed(String msg) {
        LogUtils.E("loginFailed:" + msg);
        BaseData baseData = new BaseData();
        baseData.setAction(SocialLoginModule._ACTION_VOID_SOCIAL_GOOGLE_LOGIN);
        baseData.setStatus(1);
        baseData.setMsg(msg);
        AndroidUnityGameV2.nativeCallback(JacksonUtils.beanAsString(baseData));
    }
}

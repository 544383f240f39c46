package com.fenvabex;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.multidex.MultiDex;

import com.fenvabex.ads.manager.AdManager;
import com.fenvabex.auid.AuidManager;
import com.fenvabex.auid.Options;
import com.fenvabex.channels.Channels;
import com.fenvabex.channels.ChannelsFeature;
import com.fenvabex.modules.IModule;
import com.fenvabex.modules.MainModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.network.http.HttpUtils;
import com.fenvabex.statistics.FenvabexTracking;
import com.fenvabex.utils.AppHelper;
import com.fenvabex.utils.JacksonUtils;
import com.fenvabex.utils.MetaDataUtils;
import com.fenvabex.utils.SPUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Per-process setup. Only the main process goes on to read channel and version metadata, configure
 * HTTPS, create game modules, start ads and tracking, and load feature switches.
 */
public class MyApplication extends Application {

    private ApplicationInfo applicationInfo;

    public String currentChannel;
    public String currentUmengChannel;
    public long versionCode;
    public String versionName;
    public String getCurrentChannel() {
        return currentChannel;
    }


    public String getCurrentUmengChannel() {
        return currentUmengChannel;
    }


    public long getVersionCode() {
        return versionCode;
    }


    public String getVersionName() {
        return versionName;
    }


    /**
     * volatile because the work thread swaps in the parsed instance while other threads may read
     * it. Until that happens, or if reading fails, callers get the default instance.
     */
    private volatile ChannelsFeature channelsFeature = new ChannelsFeature();

    public ChannelsFeature getGameFeatureSwitch() {
        return channelsFeature;
    }


    public static final String TAG = "WJUtilsAndroid";

    private HandlerThread workThread;
    private Handler workHandler;
    private Handler mainHandler;
    private static final String GAME_MODULE_TAG = "game_module";

    public Handler getMainHandler() {
        return mainHandler;
    }

    public static MyApplication application;
    /**
     * multiDex
     * @param context context
     */
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Must run in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded.
        MultiDex.install(context);
    }

    /**
     * Application initialization
     */
    @Override
    public void onCreate() {
        super.onCreate();

        ModuleProvider.get().application = this;
        application = this;
        SPUtils.getInstance();
        // Everything above runs in every process. The rest runs only in the process named in the
        // manifest's processName.
        if (!isMainProcess()) {
            return;
        }
        mainHandler = new Handler();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            // From API 28 a WebView data directory cannot be shared between processes, so a
            // process whose name differs from the package name gets its own suffix.
            if (!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        // Order matters: attributes first, because initLibrary reads currentChannel and
        // applicationInfo. The HTTP client is set up before any module's onApplicationCreate runs.
        initApplicationAttribute();
        AppHelper.init(this);
        initNetworkModule();
        initGameModule();
        initLibrary();
        initGameFeatureSwitch();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        for (IModule module : ModuleProvider.get().getGameModules()) {
            module.onTerminate();
        }
    }

    private void initLibrary() {
        // hcg_project builds skip ads, AUID and tracking unless the channel is CHUANYIN. Calling
        // equals on the constant keeps a null channel from throwing.
        if (MetaDataUtils.getBooleanValue("hcg_project") && !(Channels.LBPublish.CHUANYIN.value.equals(currentChannel))) {
            return;
        }
        AdManager.setDebugModule(applicationInfo.metaData.getBoolean("debug.admanager"));
        AdManager.init();
        AuidManager.INSTANCE.setContext(this).setOptions(new Options.Builder()
                .enableGoogleID(true)
                .enableGoogleSetID(true)
                .enableAndroidID(true)
                .build());
        AuidManager.INSTANCE.initUniqueId();

        FenvabexTracking.setDebugModule(applicationInfo.metaData.getBoolean("debug.track"));
        FenvabexTracking.init(this);
    }

    private void initGameFeatureSwitch() {
        workThread = new HandlerThread( "GameApplication-work");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());

        // The asset is read off the main thread. Lines are joined without separators, which leaves
        // JSON content intact.
        workHandler.post(()->{
            try (InputStream jsonIn = getAssets().open("game_switch.json");
                 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(jsonIn))) {
                StringBuilder builder = new StringBuilder();
                String str ;
                while ((str = bufferedReader.readLine())!= null){
                    builder.append(str);
                }
                // The field is replaced only after a successful parse. On IOException it keeps its
                // default.
                channelsFeature = JacksonUtils.stringAsBean(builder.toString(), ChannelsFeature.class);
                Log.d(TAG, "Application init game feature switch success. ");
                workThread.quit();
            }catch (IOException e){
                // The default stays; the thread is not needed any more.
                workThread.quit();
            }
        });
    }

    /**
     * initialization Application attribute
     */
    private void initApplicationAttribute() {
        try {
            // Any failure here is swallowed, leaving the channel fields null.
            applicationInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            currentChannel = applicationInfo.metaData.getString("FENVABEX_CHANNEL");
            currentUmengChannel = applicationInfo.metaData.getString("UMENG_CHANNEL");
        } catch (Exception ignored) {

        }
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // From API 28 the long version code is used, which also carries versionCodeMajor.
            // Older releases have only the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {

        }
    }

    private void initGameModule() {
        ModuleProvider managerHub = ModuleProvider.get();
        // MainModule is always registered. Then every meta-data entry whose value is "game_module"
        // has its key taken as a module class name, e.g. name="com.x.FooModule"
        // value="game_module".
        managerHub.getGameModule(MainModule.class);
        for (String key : applicationInfo.metaData.keySet()) {
            Object value = applicationInfo.metaData.get(key);
            if (value instanceof String && GAME_MODULE_TAG.equals(value)) {
                managerHub.getGameModule(key);
            }
        }
        // Sorted before the callbacks, so onApplicationCreate runs in sorted order.
        managerHub.sortModulesMap();
        for (IModule module : managerHub.getGameModules()) {
            module.onApplicationCreate();
        }
    }

    /**
     * Returns false when the manifest process name or the running-process list is unavailable, and
     * in that case all main-process initialization is skipped.
     */
    public boolean isMainProcess() {
        return isPidOfProcessName(android.os.Process.myPid(), getMainProcessName());
    }

    public static MyApplication getInstance() {
        return application;
    }
    
    public String getMainProcessName() {
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
            return applicationInfo.processName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    
    public boolean isPidOfProcessName(int pid, String processName) {
        if (processName == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am.getRunningAppProcesses() == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : am.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                // The first entry with this pid decides the result.
                return appProcess.processName.equals(processName);
            }
        }
        return false;
    }

    /**
     * Hosts are matched by exact string equality, so subdomains and other spellings of a listed
     * name do not match.
     */
    private static final String[] VERIFY_HOST_NAME_ARRAY = {
            "www.studio.example",
            "track.studio-cn.example",
            "mgapi.studio-cn.example",
            "lbpurchase.studio-cn.example",
            "gamepromote.studio-cn.example",
            "iap.studio-cn.example",
            "austatus.studio-cn.example",
            "redeem.studio.example",
            "version-upgrade.studio-cn.example",
            "192.168.0.23",
            "iapreport.studio.example",
            "area.studio.example",
            "afinvite.studio.example",
            "api.partner.example"
    };

    // Only allow listed hosts, and still require the certificate to match the host.
    private static HostnameVerifier hostnameVerifier = (hostname, session) -> {
        return !TextUtils.isEmpty(hostname) &&
                Arrays.asList(VERIFY_HOST_NAME_ARRAY).contains(hostname) &&
                HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    };

    private void initNetworkModule() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default CA store.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // The builder takes the trust manager together with the socket factory, so exactly one
            // X509TrustManager is required.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays
                        .toString(trustManagers));
            }
            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            HttpUtils.ClientBuilder builder = new HttpUtils.ClientBuilder();
            builder.sslSocketFactory(sslSocketFactory,trustManager).hostnameVerifier(hostnameVerifier);
            // If any of the caught exceptions occurs, initClient is never reached.
            HttpUtils.initClient(builder);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Connects the app to AppsFlyer attribution and exposes the AppsFlyer user ID to native code. At
 * application start it reads the dev key from meta-data, initialises the shared AppsFlyer instance
 * with a listener that only logs attribution results, and sets TCF collection and debug logging.
 * Native code later asks for the ID through the message hook; any other action goes to the parent
 * module.
 */
package com.fenvabex.libraryappsflyer;

import android.app.Application;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.fenvabex.iap.AbstractGameIapModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.MetaDataUtils;

import java.util.Map;

public class AppsFlyerModule extends AbstractGameIapModule {
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    private static final int ACTION_RETSTR_APPSFLYER_ID = 60001;

    /**
     * Each callback only writes to the debug log; no attribution data is kept or passed on.
     */
    private final AppsFlyerConversionListener conversionListener=new AppsFlyerConversionListener() {

        @Override
        public void onConversionDataSuccess(Map<String, Object> conversionData) {
            for (String attrName : conversionData.keySet())
                LogUtils.D("AppsFlyer onConversionDataSuccess attribute:" + attrName + " = " + conversionData.get(attrName));

        }

        @Override
        public void onAppOpenAttribution(Map<String, String> attributionData) {
            LogUtils.D("AppsFlyer onAppOpenAttribution");
            for (String attrName : attributionData.keySet()) {
                LogUtils.D("AppsFlyer onAppOpenAttribution attribute :" + attrName + " = " + attributionData.get(attrName));
            }
        }

        @Override
        public void onConversionDataFail(String errorMessage) {
            LogUtils.D("AppsFlyer onConversionDataFail:" + errorMessage);
        }

        @Override
        public void onAttributionFailure(String errorMessage) {
            LogUtils.D("AppsFlyer onAttributionFailure:" + errorMessage);

        }
    };

    @Override
    public void onApplicationCreate() {
        super.onApplicationCreate();
        Application application = ModuleProvider.get().application;
        LogUtils.D("AppsFlyer init");
        String devKey = MetaDataUtils.getStringValue("appsflyerDevKey");
        // An empty meta-data value falls back to the class constant key, so init still runs.
        if (devKey.isEmpty()) {
            //如果MetaKey没有appsflyerDevKey就使用默认的Key
            LogUtils.D("appsflyerDevKey is empty,use default");
            AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, application);
        } else {
            AppsFlyerLib.getInstance().init(devKey, conversionListener, application);
        }
        // Lets the SDK collect the IAB TCF consent data stored on the device.
        AppsFlyerLib.getInstance().enableTCFDataCollection(true);
        // SDK debug logging follows whatever the helper reports for this app's debug state.
        AppsFlyerLib.getInstance().setDebugLog(AppsFlyerUtils.isApkInDebug(application.getApplicationContext()));
    }

    @Override
    public String onReceiveCppMessageAndReturn(int action, String data) {
        // Only action 60001 is answered here; the UID comes from the instance set up in
        // onApplicationCreate.
        if (action == ACTION_RETSTR_APPSFLYER_ID) {
            return AppsFlyerLib.getInstance().getAppsFlyerUID(ModuleProvider.get().application);
        }
        return super.onReceiveCppMessageAndReturn(action, data);
    }

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
    }


}

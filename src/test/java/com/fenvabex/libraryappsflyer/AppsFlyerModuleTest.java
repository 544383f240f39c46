/*
 * Checks the AppsFlyer module through the messages it writes under the AppsFlyer log tag, which
 * appsFlyerLog() joins into one string on each call. The application start under Robolectric has
 * already run the module's initialisation, so the first test only reads the log. The second test
 * removes the dev key from the manifest meta-data and reruns onApplicationCreate to see the
 * default key used. Message 60001 returns a uid that the first test checks is the same across two
 * calls.
 */
package com.fenvabex.libraryappsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.appsflyer.AppsFlyerAdNetworkEventType;
import com.fenvabex.modules.ModuleProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import wj.utils.WJUtils;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerModuleTest {

    private static String appsFlyerLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyer")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    @Test
    public void appStartInitsWithTheManifestKeyAndTheUidIsKept() {
        assertTrue(appsFlyerLog().contains("init with dev key fenvabexMarchDevKey"));
        String uid = WJUtils.receiveCppMessageAndReturn(60001, "");
        assertNotNull(uid);
        // Asking a second time must give an equal string, so the uid is kept between calls rather
        // than made anew each time.
        assertEquals(uid, WJUtils.receiveCppMessageAndReturn(60001, ""));
    }

    @Test
    public void withoutAManifestKeyTheDefaultKeyIsUsed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("appsflyerDevKey");
        ModuleProvider.get().getGameModule(AppsFlyerModule.class).onApplicationCreate();
        assertTrue(appsFlyerLog().contains("init with dev key YOUR_APPSFLYER_DEV_KEY"));
    }

    @Test
    public void revenueAtOrBelowZeroIsNotReported() {
        // A revenue of exactly 0.0 is the boundary that must not be reported. 0.01 is the smallest
        // value tried, and it must be logged with USD and the network name.
        AppsFlyerReport.reportMaxAdRevenue("unit", AppsFlyerAdNetworkEventType.BANNER, 0.0, "main", "net");
        assertFalse(appsFlyerLog().contains("ad revenue"));
        AppsFlyerReport.reportMaxAdRevenue("unit", AppsFlyerAdNetworkEventType.BANNER, 0.01, "main", "net");
        assertTrue(appsFlyerLog().contains("ad revenue 0.01 USD from net"));
    }
}

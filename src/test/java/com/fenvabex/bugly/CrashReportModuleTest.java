/*
 * Checks that the app start, run by Robolectric before the test, logs under the CrashReport tag
 * that crash reporting is on for app fenvabex-march.
 */
package com.fenvabex.bugly;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashReportModuleTest {

    @Test
    public void appStartTurnsCrashReportingOnWithTheManifestId() {
        assertTrue(ShadowLog.getLogsForTag("CrashReport").stream()
                .anyMatch(l -> l.msg.equals("crash reporting on for app fenvabex-march")));
    }
}

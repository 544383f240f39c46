/*
 * Checks what the manifest's Application sets up when Robolectric starts it (the singleton,
 * channel, version, a registered main module and a stored AUID) and that launching AppActivity
 * registers it on ModuleProvider; a second test sets hcg_project in the package metadata and
 * reruns onCreate to show no AUID is written until the channel is CHUANYIN.
 */
package com.fenvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.fenvabex.channels.Channels;
import com.fenvabex.modules.MainModule;
import com.fenvabex.modules.ModuleProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsFromTheManifest() {
        // Robolectric has already created and run the manifest's Application before the test body,
        // so the instance is read here, not built.
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MyApplication.getInstance());
        assertEquals("299_pure", app.getCurrentChannel());
        assertEquals("3.6.0", app.getVersionName());
        // The module looked up by MainModule's class name must also be one of the modules in the
        // list the bridge walks.
        assertTrue(ModuleProvider.get().getGameModules().contains(ModuleProvider.get().getGameModule(MainModule.class.getName())));
        assertNotNull(app.getSharedPreferences("fenvabex_auid", Context.MODE_PRIVATE).getString("auid", null));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives create, start and resume, after which the provider's activity field must
        // hold this very instance.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();
        assertSame(activity, ModuleProvider.get().activity);
    }

    /**
     * An hcg_project build starts no ads, AUID or tracking unless its channel is CHUANYIN.
     */
    @Test
    public void hcgProjectSkipsTheLibrariesButForChuanyin() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Values put in this mutable metadata are what the next onCreate reads, without building
        // the app again.
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putBoolean("hcg_project", true);
        SharedPreferences auid = app.getSharedPreferences("fenvabex_auid", Context.MODE_PRIVATE);

        // Clearing first means a null afterwards can only come from onCreate writing no AUID.
        auid.edit().clear().commit();
        app.onCreate();
        assertNull(auid.getString("auid", null));

        // hcg_project stays true and only the channel changes, so the AUID that now appears is
        // owed to CHUANYIN.
        metaData.putString("FENVABEX_CHANNEL", Channels.LBPublish.CHUANYIN.value);
        app.onCreate();
        assertNotNull(auid.getString("auid", null));
    }
}

/*
 * Sends a push broadcast to the app's own package and checks the notification that the OneSignal
 * module builds from it, and also the module's start without an app id. receive() registers the
 * Picasso provider, broadcasts an intent with title, alert and bicon extras, and waits until the
 * notification manager holds a notification. The tests then check the big content view's layout,
 * and use logged() to see whether the picture load failed.
 */
package com.fenvabex.libraryonesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.fenvabex.modules.ModuleProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static Notification receive(Application app, String title, String picture) throws Exception {
        // Android creates the manifest's providers at start; Robolectric leaves it to the caller.
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("title", title).putExtra("alert", "Come back").putExtra("bicon", picture);
        app.sendBroadcast(push);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The loop waits for the notification by idling the main looper and sleeping 50 ms, for at
        // most 100 rounds or about five seconds. If nothing appears, get(0) throws
        // IndexOutOfBoundsException and the test fails.
        for (int i = 0; i < 100 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /**
     * Scans every log line under the OneSignalExample tag for the text, so a match from any
     * earlier step of the same test counts too.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OneSignalExample")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aPushIsShownWithTheCustomPictureView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A 4 by 2 PNG written to the cache directory gives a picture that can load; its file URI
        // is passed as the bicon extra.
        File picture = new File(app.getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Notification shown = receive(app, "Event", picture.toURI().toString());
        assertEquals(R.layout.notification, shown.bigContentView.getLayoutId());
        assertTrue(!logged("get big picture fail"));
    }

    @Test
    public void aMissingPictureFallsBackToTheBundledOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // none.png is never written, so the picture load fails. The layout must still be the
        // custom one, and the failure must be logged.
        Notification shown = receive(app, "Event", new File(app.getCacheDir(), "none.png").toURI().toString());
        assertEquals(R.layout.notification, shown.bigContentView.getLayoutId());
        assertTrue(logged("get big picture fail"));
    }

    @Test
    public void aPushWithoutATitleIsShown() throws Exception {
        // Both title and picture are null, so the extras carry null values and the module must
        // still show the notification.
        Notification shown = receive(RuntimeEnvironment.getApplication(), null, null);
        assertEquals(R.layout.notification, shown.bigContentView.getLayoutId());
    }

    @Test
    public void withoutAnAppIdPushIsNotStarted() {
        Application app = RuntimeEnvironment.getApplication();
        // Removing the app id from the package meta-data before a fresh module's
        // onApplicationCreate runs simulates a build that has none.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("ONESIGNAL_APP_ID");
        // Comparing the OneSignal log counts before and after shows that the start wrote nothing.
        // The WJUtilsAndroid line mentioning ONESIGNAL ID and the module still listed by
        // ModuleProvider show that the code was reached and the module registered anyway.
        int before = ShadowLog.getLogsForTag("OneSignal").size();
        new OneSignalModule().onApplicationCreate();
        assertEquals(before, ShadowLog.getLogsForTag("OneSignal").size());
        assertTrue(ShadowLog.getLogsForTag("WJUtilsAndroid").stream().anyMatch(l -> l.msg.contains("ONESIGNAL ID")));
        assertTrue(ModuleProvider.get().getGameModules().stream().anyMatch(m -> m instanceof OneSignalModule));
    }
}

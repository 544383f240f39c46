/*
 * Runs the APK download through the game's numbered message channel against a local MockWebServer.
 * Its FileServer dispatcher serves the app's own linked resources archive as /app.apk. Each test
 * sends messages with WJUtils.receiveCppMessage and waits on GameMessages for the JSON reply. It
 * then checks the file written under the files directory, the requests the server recorded, or the
 * progress saved by DownloadStateHelper. Setup clears the DownloadUtils singleton before the
 * activity is built, so each test's download code works with that test's application.
 */
package com.fenvabex.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.fenvabex.AppActivity;
import com.fenvabex.GameMessages;
import com.fenvabex.download.apk.DownloadApkService;
import com.fenvabex.download.helper.DownloadStateHelper;
import com.fenvabex.download.utils.MD5Utils;
import com.fenvabex.download.viewmodel.MyViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import wj.utils.WJUtils;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloadTest {
    private final MockWebServer server = new MockWebServer();
    private final FileServer files = new FileServer();
    private GameMessages game;
    private AppActivity activity;
    /**
     * The served archive; its bytes and length are what every content and size assertion compares
     * against.
     */
    private byte[] apk;
    private String url;

    @Before
    public void start() throws Exception {
        // Must come before the activity is built, or the singleton keeps the context of an earlier
        // test's application.
        FileServer.forgetDownloadUtils();
        // A real package archive: the app's own linked resources.
        apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
        files.files.put("/app.apk", apk);
        server.setDispatcher(files);
        server.start();
        url = server.url("/app.apk").toString();
        Application app = RuntimeEnvironment.getApplication();
        // Granted through the Robolectric application shadow, so neither permission has to be
        // asked for while the test runs.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        game = new GameMessages();
    }

    @After
    public void stop() throws Exception {
        game.close();
        server.shutdown();
    }

    /**
     * The download's name is the MD5 of the URL plus ".apk", under fenvabex_download in the files
     * directory; suffix "" gives the finished file and ".tmp" the partial one.
     */
    private File apkFile(String suffix) {
        return new File(activity.getFilesDir(), "fenvabex_download/" + MD5Utils.INSTANCE.calculateString(url) + ".apk" + suffix);
    }

    /** Leaves the first bytes of the APK as an interrupted download does. */
    private void interruptedAt(int bytes) throws Exception {
        apkFile("").getParentFile().mkdirs();
        try (FileOutputStream partial = new FileOutputStream(apkFile(".tmp"))) {
            partial.write(Arrays.copyOf(apk, bytes));
        }
        // Records 1000 bytes done out of apk.length, with the ETag in the same quoted MD5 form
        // FileServer sends when etags is on.
        DownloadStateHelper.INSTANCE.saveProgressWithETag(activity, url, bytes, apk.length, "\"" + FileServer.md5(apk) + "\"");
    }

    @Test
    public void sizeDownloadAndInstall() throws Exception {
        WJUtils.receiveCppMessage(99998, url);
        // The 99998 reply carries the archive length, as a string, in its data field.
        assertTrue(game.text(), game.await("{\"action\":99998,\"status\":0,\"data\":\"" + apk.length + "\"}"));
        WJUtils.receiveCppMessage(99999, url);
        assertTrue(game.text(), game.await("{\"action\":99999,\"status\":0,\"data\":null}"));
        // The finished file must be byte for byte the served archive, with no part left as .tmp.
        assertArrayEquals(apk, Files.readAllBytes(apkFile("").toPath()));

        // No JSON reply is awaited for 99997, so the loop below checks for a started activity
        // after each empty await, for at most 100 rounds.
        WJUtils.receiveCppMessage(99997, "");
        Intent install = null;
        for (int i = 0; i < 100 && install == null; i++) {
            game.await("");
            install = shadowOf(activity).getNextStartedActivity();
        }
        // A null install here means the loop ran out of rounds without any activity being started.
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install data is a content URI under the app's provider authority, carrying the same
        // folder and file name rather than a file path.
        assertEquals("content://com.fenvabex.march.apk.cache/fenvabex_download/" + apkFile("").getName(),
                install.getDataString());
    }

    @Test
    public void aServerWithoutETagStillGivesTheTotal() throws Exception {
        // FileServer now sends no ETag header, so the total must come from Content-Length alone.
        files.etags = false;
        WJUtils.receiveCppMessage(99999, url);
        assertTrue(game.text(), game.await("\"serverTotal\":" + apk.length + "}}"));
        assertTrue(game.text(), game.await("{\"action\":99999,\"status\":0,\"data\":null}"));
    }

    @Test
    public void aDownloadCancelledDuringItsSizeCheckStops() throws Exception {
        // Holds back the HEAD reply's headers for one second, which leaves time to cancel while
        // the size check is still waiting.
        files.headDelayMs = 1000;
        WJUtils.receiveCppMessage(99999, url);
        game.await("");
        // Taking the HEAD request shows the download has reached its size check before the cancel
        // is sent.
        assertEquals("HEAD", server.takeRequest(10, TimeUnit.SECONDS).getMethod());
        DownloadUtils.Companion.init(activity, new MyViewModel()).cancelAllDownloads();
        assertTrue(game.text(), game.await("{\"action\":99999,\"status\":1,\"data\":null}"));
        // Only the HEAD reached the server, so no body request was made after the cancel.
        assertEquals(1, server.getRequestCount());
        assertFalse(apkFile("").exists());
    }

    @Test
    public void theLastMessageOutlivesTheDownloadService() {
        // The service is created and given the complete action, then destroyed; the notification
        // must stay behind after it is gone.
        ServiceController<DownloadApkService> service = Robolectric.buildService(DownloadApkService.class,
                new Intent(DownloadApkService.ACTION_DOWNLOAD_COMPLETE)).create().startCommand(0, 1);
        service.destroy();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("Download completed",
                shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void anInterruptedDownloadResumesWithARange() throws Exception {
        interruptedAt(1000);
        WJUtils.receiveCppMessage(99999, url);
        assertTrue(game.text(), game.await("{\"action\":99999,\"status\":0,\"data\":null}"));
        assertArrayEquals(apk, Files.readAllBytes(apkFile("").toPath()));
        // Skips the first recorded request so that the second, the body request, is the one
        // checked for its Range header.
        server.takeRequest();
        RecordedRequest get = server.takeRequest();
        // The range starts at 1000, the number of bytes interruptedAt left in the .tmp file.
        assertEquals("bytes=1000-", get.getHeader("Range"));
    }

    @Test
    public void a416ResetsTheSavedDownloadAndAServerErrorFails() throws Exception {
        interruptedAt(1000);
        // FileServer answers HEAD before looking at errors, so only the body request gets 416.
        files.errors.put("/app.apk", 416);
        WJUtils.receiveCppMessage(99999, url);
        assertTrue(game.text(), game.await("{\"action\":99999,\"status\":1,\"data\":null}"));
        // After the failure, the partial file is deleted and the saved progress is back to zero
        // bytes.
        assertFalse(apkFile(".tmp").exists());
        assertEquals(0L, (long) DownloadStateHelper.INSTANCE.getProgressWithETag(activity, url).getFirst());
    }
}

/*
 * Drives screen recording through game messages 301, 302 and 303 against AppActivity, with the
 * encoder codec shadowed, and reads the replies through GameMessages. start() has Start.Session
 * host the app's bound services before the activity is built. consent() and answerPermissions()
 * answer the capture consent screen and the permission dialog the way a user would. Replies carry
 * a status: 0 for success, 1 for a second start or a missing video, 3 when consent reaches a
 * recreated activity, and 4 for a refusal.
 */
package com.fenvabex.recorder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;

import com.fenvabex.AppActivity;
import com.fenvabex.GameMessages;
import com.fenvabex.start.ShadowEncoderMediaCodec;
import com.fenvabex.start.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import wj.utils.WJUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEncoderMediaCodec.class)
public class RecorderTest {
    private GameMessages game;
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start.Session.hostBoundServices(app);
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        game = new GameMessages();
    }

    @After
    public void stop() {
        game.close();
    }

    /** Answers the screen capture consent as the user does. */
    private void consent(int result) throws Exception {
        game.await("");
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // The grant intent carries Start.Session's projection token under EXTRA_MEDIA_PROJECTION.
        // It is delivered as the result of the consent request that the activity started.
        Intent grant = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Start.Session.projectionToken());
        shadowOf(activity).receiveResult(asked.intent, result, grant);
    }

    @Test
    public void recordingStartsOnceAndStopsWithItsFile() throws Exception {
        // A stop is sent before any start, and a later start must still succeed.
        WJUtils.receiveCppMessage(302, "");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // With audio and notification permissions already granted, a start goes straight to the
        // consent screen. After an OK, one second of main looper time lets recording begin before
        // the reply is checked.
        WJUtils.receiveCppMessage(301, "");
        consent(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(game.text(), game.await("{\"action\":301,\"status\":0,\"data\":null}"));
        // A second start while recording is running answers status 1.
        WJUtils.receiveCppMessage(301, "");
        assertTrue(game.await("{\"action\":301,\"status\":1,\"data\":null}"));
        WJUtils.receiveCppMessage(302, "");
        assertTrue(game.text(), game.await("{\"action\":302,\"status\":0,\"data\":\""));
        // The stop reply's data is a quoted path. Splitting after the prefix and then at the next
        // quote extracts it: data "/x/REC.mp4" gives /x/REC.mp4. That file must exist.
        String path = game.text().split("\"action\":302,\"status\":0,\"data\":\"")[1].split("\"")[0];
        assertTrue(path, new File(path).isFile());
    }

    @Test
    public void aConsentThatReachesARecreatedScreenFails() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        WJUtils.receiveCppMessage(301, "");
        game.await("");
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // The activity is recreated after it has started the consent request, so the result
        // reaches a new instance. callOnActivityResult delivers it there with the original request
        // code, and the reply must be status 3.
        controller.recreate();
        Intent grant = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Start.Session.projectionToken());
        shadowOf(controller.get()).callOnActivityResult(asked.requestCode, Activity.RESULT_OK, grant);
        assertTrue(game.text(), game.await("{\"action\":301,\"status\":3,\"data\":null}"));
    }

    /** Answers both permissions of the last request as the user does. */
    private void answerPermissions(int answer) throws Exception {
        game.await("");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The results array always has two entries, whatever the length of requestedPermissions.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{answer, answer});
    }

    @Test
    public void theDownloadsPermissionAnswerStartsNoRecording() throws Exception {
        // Granting the permission request raised by message 99999 must not lead to recording.
        // Every activity started for a result afterwards may only be a permission request, and no
        // 301 reply may appear.
        WJUtils.receiveCppMessage(99999, "http://127.0.0.1:1/app.apk");
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        game.await("");
        ShadowActivity.IntentForResult started;
        // The loop drains every activity that was started for a result.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            assertTrue(started.intent.toString(), PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction()));
        }
        assertTrue(game.text(), !game.text().contains("\"action\":301"));
    }

    @Test
    public void aRefusedPermissionOrConsentGivesFour() throws Exception {
        WJUtils.receiveCppMessage(301, "");
        // Without granted permissions, a start asks for them. Denying both gives status 4.
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertTrue(game.await("{\"action\":301,\"status\":4,\"data\":null}"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // Counting the pieces of the text split at status 4, before and after, detects a new
        // refusal however many came earlier. A cancelled consent must add at least one.
        int refusals = game.text().split("\"status\":4").length;
        WJUtils.receiveCppMessage(301, "");
        consent(Activity.RESULT_CANCELED);
        game.await("");
        assertTrue(game.text().split("\"status\":4").length > refusals);
    }

    @Test
    public void aVideoIsSavedToTheGalleryAndAMissingOneIsNot() throws Exception {
        // A path to a file that does not exist answers status 1. A small file written into the
        // cache directory is then saved to the gallery, and the reply carries a content URI.
        WJUtils.receiveCppMessage(303, "/no/such.mp4");
        assertTrue(game.await("{\"action\":303,\"status\":1,\"data\":null}"));
        File video = new File(activity.getCacheDir(), "REC_1.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        WJUtils.receiveCppMessage(303, video.getPath());
        assertTrue(game.text(), game.await("{\"action\":303,\"status\":0,\"data\":\"content://"));
    }
}

/*
 * Sends share requests to the game activity as message 29901 and reads the replies through
 * GameMessages. start() builds the activity, opens a GameMessages collector and writes a 4 by 4
 * PNG into the files directory to share; stop() closes the collector after each test. share()
 * builds the request JSON. Platform 1 goes through a dialog that Start.Session runs, platform 3
 * goes through a chooser intent, and a request with no path gets no reply.
 */
package com.fenvabex.libraryshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.fenvabex.AppActivity;
import com.fenvabex.GameMessages;
import com.fenvabex.start.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import wj.utils.WJUtils;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private GameMessages game;
    private AppActivity activity;
    private File picture;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        game = new GameMessages();
        picture = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void stop() {
        game.close();
    }

    private static String share(String type, int platform, String path) {
        // The path is inserted without JSON escaping. A null path gives an empty paths array, for
        // example "paths":[].
        return "{\"type\":\"" + type + "\",\"platform\":" + platform + ",\"paths\":[" + (path == null ? "" : "{\"path\":\"" + path + "\"}") + "]}";
    }

    @Test
    public void facebookPostsThroughItsDialog() throws Exception {
        WJUtils.receiveCppMessage(29901, share("image", 1, picture.getPath()));
        // An await on an empty string is used here only to let the request be handled before the
        // started activity is read.
        game.await("");
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        Start.Session.runForResult(activity, dialog.intent);
        assertTrue(game.text(), game.await("{\"action\":29901,\"platform\":1,\"status\":0"));
    }

    @Test
    public void instagramAndTwitterGetTheFileThroughTheChooser() throws Exception {
        WJUtils.receiveCppMessage(29901, share("video", 3, picture.getPath()));
        assertTrue(game.await("{\"action\":29901,\"platform\":3,\"status\":0"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the send intent in EXTRA_INTENT. Its stream must be a content URI
        // from the share_fileprovider authority under files/, not the raw file path.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("video/*", send.getType());
        assertEquals(Uri.parse("content://com.fenvabex.march.share_fileprovider/files/shot.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void emptyPathsAreDropped() throws Exception {
        WJUtils.receiveCppMessage(29901, share("image", 2, null));
        game.await("");
        // No reply that mentions 29901 may appear at all, whether success or failure.
        assertFalse(game.text().contains("29901"));
    }
}

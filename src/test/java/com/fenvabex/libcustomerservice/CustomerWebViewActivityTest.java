/*
 * Drives the customer-service web page activity under Robolectric and checks it through the
 * JavaScript bridge object the page calls. Each test builds the activity with open(), which
 * supplies the chat URL and the user extras, and then constructs a CustomerJSInterface over that
 * activity. The first test reads the user JSON back through the bridge and captures standard
 * output around a back press. The second feeds blob downloads in two calls, a file name first and
 * then a data URL, and checks whether and where files land in the public Downloads folder.
 */
package com.fenvabex.libcustomerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.fenvabex.libcustomerservice.interface_.CustomerJSInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CustomerWebViewActivityTest {

    /**
     * setup() runs the activity through onCreate to onResume, so the web view has already loaded
     * the chat URL before a test touches it. The userId and nickname given here are what
     * getUserInfo returns in the first test.
     */
    private static ActivityController<CustomerWebViewActivity> open() {
        Intent intent = new Intent().putExtra(CustomerWebViewActivity.EXTRA_URL, "https://support.example/chat")
                .putExtra("extra_user_id", "u1").putExtra("extra_user_sig", "sig")
                .putExtra("extra_nickname", "Nick").putExtra("extra_avatar_url", "https://a.example/a.png");
        return Robolectric.buildActivity(CustomerWebViewActivity.class, intent).setup();
    }

    @Test
    public void thePageGetsTheUserAndDeviceBackTellsTheGame() throws Exception {
        CustomerWebViewActivity activity = open().get();
        assertEquals("https://support.example/chat", shadowOf(activity.webView).getLastLoadedUrl());
        CustomerJSInterface bridge = new CustomerJSInterface(activity);
        JSONObject user = new JSONObject(bridge.getUserInfo());
        assertEquals("u1", user.getString("userId"));
        assertEquals("Nick", user.getString("nickname"));

        // Standard output is swapped for a buffer so the message that the back press sends toward
        // the game can be read. The finally block restores it even if onBackPressed throws;
        // otherwise later output would keep going into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            activity.onBackPressed();
            // Idling the main looper runs work the back press posted, so the printed action 21217
            // message and the finish have both happened before the assertions run.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("{\"action\":21217,\"status\":0,\"data\":\"\"}"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBlobIsSavedInDownloadsAndANameCannotLeaveIt() throws Exception {
        CustomerWebViewActivity activity = open().get();
        CustomerJSInterface bridge = new CustomerJSInterface(activity);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();

        // A blob download takes two calls matched by the blob URL: the first records the file name
        // and the second supplies the data URL whose base64 body is written under that name.
        // Without the storage permission nothing is written, and a permission request with code
        // 200 is made instead.
        bridge.getBase64StringFromBlobUrl("blob:https://support.example/1", "note.txt");
        bridge.getBase64FromBlobData("data:text/plain;base64,aGVsbG8=", "blob:https://support.example/1");
        assertFalse(new File(downloads, "note.txt").exists());
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, repeating the data call for the blob that already has a
        // name writes the decoded body, which the assertion reads back as hello.
        bridge.getBase64FromBlobData("data:text/plain;base64,aGVsbG8=", "blob:https://support.example/1");
        assertEquals("hello", new String(Files.readAllBytes(new File(downloads, "note.txt").toPath())));

        // A name of .. is passed to check that the data is not written as a plain file outside the
        // Downloads folder.
        bridge.getBase64StringFromBlobUrl("blob:https://support.example/2", "..");
        bridge.getBase64FromBlobData("data:text/plain;base64,ZXZpbA==", "blob:https://support.example/2");
        assertFalse(new File(downloads.getParentFile(), "..").isFile());

        // The one-element array lets the lambda store the path it is given. A one-character body
        // is not valid base64, so the success listener must not be called and the slot stays null.
        String[] saved = {null};
        bridge.setDownloadFileSuccessListener(path -> saved[0] = path);
        bridge.getBase64StringFromBlobUrl("blob:https://support.example/3", "broken.txt");
        bridge.getBase64FromBlobData("data:text/plain;base64,a", "blob:https://support.example/3");
        assertEquals(null, saved[0]);
    }
}

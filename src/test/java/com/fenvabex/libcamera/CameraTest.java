/*
 * Tests the camera and album library inside the activity. The open helper builds
 * CameraActionFragment from a "|"-separated argument string ending in the command. It records
 * every path the library hands back in saved, and shows CameraViewDialogFragment when the action
 * fragment asks for the view. Tests answer started intents with receiveResult and run the main
 * looper, then poll until a path arrives. Other tests cover refusing the camera permission,
 * recreating the screen, the choice dialog and bitmap bounds.
 */
package com.fenvabex.libcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.fenvabex.AppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    /**
     * Paths handed back to the game, in order; awaitSaved stops once the first one arrives.
     */
    private final List<String> saved = new ArrayList<>();

    @Before
    public void start() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    /** Opens the library as the game's caller does. */
    private CameraActionFragment open(String command) {
        CameraActionFragment fragment = CameraActionFragment.newInstance(
                new File(activity.getCacheDir(), "pop.png").getPath() + "|0|0|0|0|0|" + command);
        fragment.setCameraToGameCallback(saved::add);
        // The action listener opens the camera view with the same arguments and the same saved
        // callback.
        fragment.setActionListener((action, args) -> {
            CameraViewDialogFragment view = CameraViewDialogFragment.newInstance(args);
            view.setCameraToGameCallback(saved::add);
            view.show(activity.getFragmentManager(), "camera_view");
        });
        fragment.show(activity.getFragmentManager(), "camera_action");
        idle();
        return fragment;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File png(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void awaitSaved() throws InterruptedException {
        // Polls at most 100 times at 20 ms, about two seconds, running the main looper each round
        // so posted work can deliver the path.
        for (int i = 0; i < 100 && saved.isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void aPictureFromTheAlbumComesBackSaved() throws Exception {
        open("OPEN_ALBUM,1");
        ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        Uri picked = Uri.fromFile(png(new File(activity.getCacheDir(), "picked.png"), 64, 48));
        // Answers the album request with a real 64 by 48 PNG picked from the cache directory.
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        awaitSaved();
        // Whatever file was picked, it comes back saved as screenshot2cpp.jpg in the external
        // Pictures folder, and it must still decode.
        assertEquals(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "screenshot2cpp.jpg").getPath(), saved.get(0));
        assertNotNull(BitmapFactory.decodeFile(saved.get(0)));
    }

    @Test
    public void aRecreatedScreenOpensNoSecondAlbum() {
        open("OPEN_ALBUM,1");
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        // After the activity is rebuilt, the fragment must not start a second album request.
        controller.recreate();
        idle();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    @Test
    public void aPhotoFromTheCameraComesBackSavedAndARefusalStops() throws Exception {
        CameraActionFragment refused = open("OPEN_CAMERA,1");
        // Without the CAMERA permission, the first thing started is the permission request rather
        // than the camera.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Refusing under request code 200 must show the permission-denied toast and start nothing
        // further.
        refused.onRequestPermissionsResult(200, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(activity.getString(R.string.camera_failed_permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open("OPEN_CAMERA,1");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera's output file is written before the result is sent, and the saved path must
        // end in Pictures/camera.jpg.
        png(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "camera.jpg"), 64, 48);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        awaitSaved();
        assertTrue(saved.get(0).endsWith("Pictures/camera.jpg"));
    }

    @Test
    public void withNeitherTheChoiceOpensTheCameraViewAndWithoutACameraTheAlbum() throws Exception {
        // With no camera feature, SELECT goes straight to the album.
        open("SELECT,1");
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // With a camera and its permission, SELECT shows a choice dialog, and its positive button
        // opens the camera view fragment.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open("SELECT,1");
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("camera_view"));
    }

    @Test
    public void picturesAreReadWithinTheBounds() throws Exception {
        // A 400 by 300 picture read within 100 by 100 keeps its shape: a scale of 0.25 gives 100
        // by 75.
        Bitmap bitmap = BitmapUtils.formFile(png(new File(activity.getCacheDir(), "big.png"), 400, 300), 100, 100);
        assertEquals(100, bitmap.getWidth());
        assertEquals(75, bitmap.getHeight());
        // A picture already within the bounds needs no sampling, so the sample size is 1.
        assertEquals(1, BitmapUtils.sampleSize(100, 75, 100, 100));
    }
}

/*
 * Shares a local image or video through the system chooser, using a content Uri from the app's
 * share_fileprovider authority, and then notifies the game through nativeCallback. The chooser
 * offers every app that accepts the MIME type; nothing here targets a particular app. Success,
 * with status 0 and platform 2, is reported as soon as the chooser activity starts, and no result
 * is awaited.
 */
package com.fenvabex.libraryshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.permission.FileProvider;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import wj.utils.AndroidUnityGameV2;

public class InstagramShare implements IShare {

    /**
     * Declared as IShare, so callers see only the interface methods.
     */
    private static volatile IShare instance;

    public static IShare getInstance() {
        if (instance == null) {
            synchronized (InstagramShare.class) {
                if (instance == null) {
                    instance = new InstagramShare();
                }
            }
        }
        return instance;
    }

    @Override
    public void shareImage(Context context, String imgPath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        File file = new File(imgPath);
        if (file.exists()) {
            // The authority is the package name plus ".share_fileprovider". For package
            // com.example.game it is com.example.game.share_fileprovider, which has to match a
            // provider registered for the app.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".share_fileprovider", file);
            // The read grant lets the receiving app open the content Uri without holding storage
            // permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(shareIntent, "Share to"));

            JSONObject data = new JSONObject();
            try {
                data.put("action", ShareModel.ACTION_SHARE);
                data.put("platform", 2);
                data.put("status", 0);
                data.put("msg", "instagram share success");
                AndroidUnityGameV2.nativeCallback(data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A missing file is only logged; no callback reaches the game.
            LogUtils.E("file not found." + imgPath);
        }
    }

    @Override
    public void shareVideo(Context context, String videoPath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        File file = new File(videoPath);
        if (file.exists()) {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".share_fileprovider", file);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(shareIntent, "Share to"));

            JSONObject data = new JSONObject();
            try {
                data.put("action", ShareModel.ACTION_SHARE);
                data.put("platform", 2);
                data.put("status", 0);
                data.put("msg", "instagram share success");
                AndroidUnityGameV2.nativeCallback(data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            LogUtils.E("file not found." + videoPath);
        }
    }
}

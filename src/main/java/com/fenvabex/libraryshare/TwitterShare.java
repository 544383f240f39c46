/*
 * A Twitter-labelled sharer that works the same way as InstagramShare: a chooser Intent carries a
 * FileProvider content Uri, and a status 0 callback with platform 3 follows at once. The chooser
 * is not limited to one app, so whichever target the user picks receives the file. If the user
 * cancels the chooser, the success callback has already been sent.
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

public class TwitterShare implements IShare {

    /**
     * Lazily created in getInstance; volatile makes the double-checked lock publish a complete
     * object.
     */
    private static volatile IShare instance;

    public static IShare getInstance() {
        if (instance == null) {
            synchronized (TwitterShare.class) {
                if (instance == null) {
                    instance = new TwitterShare();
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
            // Uses the same authority as InstagramShare, so both sharers depend on one provider
            // declaration.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".share_fileprovider", file);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // startActivity returns once the chooser is launched, so the lines that follow run
            // before the user makes any choice.
            context.startActivity(Intent.createChooser(shareIntent, "Share to"));

            // Reports platform 3 with status 0. Nothing here can report a failure once the file
            // exists.
            JSONObject data = new JSONObject();
            try {
                data.put("action", ShareModel.ACTION_SHARE);
                data.put("platform", 3);
                data.put("status", 0);
                data.put("msg", "twitter share success");
                AndroidUnityGameV2.nativeCallback(data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A missing file is only logged, and the game gets no callback for it.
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
                data.put("platform", 3);
                data.put("status", 0);
                data.put("msg", "twitter share success");
                AndroidUnityGameV2.nativeCallback(data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            LogUtils.E("file not found." + videoPath);
        }
    }
}

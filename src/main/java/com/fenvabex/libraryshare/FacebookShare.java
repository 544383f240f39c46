/*
 * A lazily created singleton that shares a local image or video through the Facebook share dialog
 * and reports the outcome to the game as JSON via AndroidUnityGameV2.nativeCallback. shareImage
 * and shareVideo each create a fresh CallbackManager, register the shared shareCallback with it
 * and show the dialog. The host must then forward activity results to onActivityResult, which
 * passes them to that CallbackManager. The isShare flag links the two steps, so results are
 * forwarded only after a share has started.
 */
package com.fenvabex.libraryshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.fenvabex.utils.LogUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import wj.utils.AndroidUnityGameV2;

public class FacebookShare implements IShare {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile FacebookShare instance;
    CallbackManager callbackManager;
    /**
     * Set when a dialog is shown and cleared by the next activity result, whatever that result's
     * request code.
     */
    private boolean isShare = false;

    public static FacebookShare getInstance() {
        if (instance == null) {
            synchronized (FacebookShare.class) {
                if (instance == null) {
                    instance = new FacebookShare();
                }
            }
        }
        return instance;
    }

    @Override
    public void shareImage(Context context, String imgPath) {
        File file = new File(imgPath);
        if (file.exists()) {
            isShare = true;
            // A new CallbackManager replaces the previous one on every share, so only the latest
            // dialog's result is delivered.
            callbackManager = CallbackManager.Factory.create();
            Bitmap image = BitmapFactory.decodeFile(imgPath);
            SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
            SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();

            // context must be an Activity; any other Context throws ClassCastException here.
            ShareDialog shareDialog = new ShareDialog((Activity) context);
            // Image and video dialogs register with the same request code and the same callback.
            shareDialog.registerCallback(callbackManager, shareCallback, 2991);
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        } else {
            LogUtils.E("file not found." + imgPath);
        }
    }

    @Override
    public void shareVideo(Context context, String videoPath) {
        File file = new File(videoPath);
        if (file.exists()) {
            isShare = true;
            callbackManager = CallbackManager.Factory.create();
            // The video goes to the dialog as a file Uri built straight from the path, not the
            // FileProvider content Uri that the Instagram and Twitter sharers use.
            Uri videoUri = Uri.fromFile(file);
            ShareVideo video = new ShareVideo.Builder().setLocalUrl(videoUri).build();
            ShareVideoContent content = new ShareVideoContent.Builder().setVideo(video).build();
            ShareDialog shareDialog = new ShareDialog((Activity) context);
            shareDialog.registerCallback(callbackManager, shareCallback, 2991);
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        } else {
            LogUtils.E("file not found." + videoPath);
        }
    }

    /**
     * All three outcomes send the same JSON shape: action ACTION_SHARE, platform 1, status 0 for
     * success or 1 for cancel or error, plus a message. A JSONException is only printed, and then
     * the game receives nothing.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            LogUtils.D("fb share onSuccess:" + result.toString());
            JSONObject data = new JSONObject();
            try {
                data.put("action", ShareModel.ACTION_SHARE);
                data.put("platform", 1);
                data.put("status", 0);
                data.put("msg", "facebook share success");
                AndroidUnityGameV2.nativeCallback(data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onCancel() {
            LogUtils.D("fb share cancel");
            JSONObject data = new JSONObject();
            try {
                data.put("action", ShareModel.ACTION_SHARE);
                data.put("platform", 1);
                data.put("status", 1);
                data.put("msg", "user cancel");
                AndroidUnityGameV2.nativeCallback(data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(FacebookException error) {
            LogUtils.D("fb share onError:" + error.toString());
            JSONObject data = new JSONObject();
            try {
                data.put("action", ShareModel.ACTION_SHARE);
                data.put("platform", 1);
                data.put("status", 1);
                data.put("msg", error.toString());
                AndroidUnityGameV2.nativeCallback(data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The isShare check keeps a null callbackManager from being used when no share was ever
     * started.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isShare) {
            LogUtils.D("onActivityResult requestCode=" + requestCode + ",resultCode=" + resultCode);
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // The flag is cleared on every call, so a second result after the same share is not
        // forwarded.
        isShare = false;
    }
}

/*
 * A module attached to the host lifecycle that routes share requests from native code to the
 * Facebook, Instagram or Twitter sharer. onActivityCreate captures the current activity as the
 * context later passed to the sharers, so share messages are expected after it has run.
 * onActivityResult is forwarded to FacebookShare so its dialog callback fires. The other lifecycle
 * hooks are empty.
 */
package com.fenvabex.libraryshare;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.fenvabex.modules.IModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareModel implements IModule {

    /**
     * The action code matched in onReceiveCppMessage and echoed back in every sharer's result
     * JSON.
     */
    public static final int ACTION_SHARE = 29901;

    private Context context;

    @Override
    public void onApplicationCreate() {

    }

    @Override
    public void onActivityCreate() {
        // The activity is stored rather than an application context because FacebookShare casts
        // the context it receives to Activity.
        context = ModuleProvider.get().getActivity();
    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onActivityResume() {

    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onActivityDestroy() {

    }

    @Override
    public void onTerminate() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookShare.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Expects JSON such as {"type":"image","platform":2,"paths":[{"path":"/a/b.png"}]}, which
     * leads to InstagramShare.shareImage with /a/b.png. Any other action is ignored.
     */
    @Override
    public void onReceiveCppMessage(int action, String message) {
        if (action == ACTION_SHARE) {
            try {
                LogUtils.D("ACTION_SHARE:"+message);
                JSONObject jsonData = new JSONObject(message);
                String type = jsonData.getString("type");
                int platform = jsonData.getInt("platform");
                JSONArray paths = jsonData.getJSONArray("paths");
                // An empty paths array is logged and dropped. Only the first entry is used, and
                // any extra entries are ignored.
                if (paths.length() < 1) {
                    LogUtils.E("data error:" + jsonData);
                    return;
                }
                JSONObject object = (JSONObject) paths.get(0);
                String path = object.getString("path");
                // Platform values other than 1, 2 and 3 fall through silently with no log, while
                // an unknown type is logged.
                switch (type) {
                    case "image":
                        if (platform == 1) {
                            FacebookShare.getInstance().shareImage(context, path);
                        } else if (platform == 2) {
                            InstagramShare.getInstance().shareImage(context, path);
                        } else if (platform == 3) {
                            TwitterShare.getInstance().shareImage(context, path);
                        }
                        break;
                    case "video":
                        if (platform == 1) {
                            FacebookShare.getInstance().shareVideo(context, path);
                        } else if (platform == 2) {
                            InstagramShare.getInstance().shareVideo(context, path);
                        } else if (platform == 3) {
                            TwitterShare.getInstance().shareVideo(context, path);
                        }
                        break;
                    default:
                        LogUtils.E("unsupported share type:" + type);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtils.D("ACTION_SHARE JSONException:"+e.toString());
            }
        }
    }

    @Override
    public String onReceiveCppMessageAndReturn(int action, String message) {
        // Always returns null, because this module handles no synchronous requests.
        return null;
    }
}

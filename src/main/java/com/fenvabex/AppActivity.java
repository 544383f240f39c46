package com.fenvabex;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;

import com.fenvabex.applink.AppLinkUtil;
import com.fenvabex.jni.ChannelUtils;
import com.fenvabex.modules.IModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.utils.GameUtils;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.NotchUtils;
import com.fenvabex.utils.SPUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Forwards lifecycle, activity-result and permission callbacks to every module held by
 * ModuleProvider, in the order of that list.
 */
public class AppActivity extends GameActivity {
    private List<IModule> mModules;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is registered before any module's onActivityCreate runs, so those callbacks
        // can already reach it through ModuleProvider.
        ModuleProvider.get().activity = this;
        mModules = ModuleProvider.get().getGameModules();
        // Posted to the decor view so it runs after the window is attached, when cutout data can
        // be read.
        getWindow().getDecorView().post(this::configNotchScreen);
        SPUtils.getInstance().put("fist_time_play", false);
        for (IModule module : mModules) {
            module.onActivityCreate();
        }
        AppLinkUtil.getIntentParam(getIntent(), false,this);
    }

    private void configNotchScreen() {
        LogUtils.D("notch screen params request start.");
        ChannelUtils.isNotchScreen = NotchUtils.getInstance().isNotchScreen(getWindow());
        Rect properties = NotchUtils.getInstance().getNotchProperties(getWindow());
        // notchProperties is written only when a notch exists and its rect is non-null. A rect of
        // (0, 80, 0, 0) becomes "0,80,0,0".
        if (ChannelUtils.isNotchScreen && properties != null) {
            ChannelUtils.notchProperties = properties.left + "," + properties.top + "," + properties.right + "," + properties.bottom;
            LogUtils.D(ChannelUtils.isNotchScreen + ">>" + ChannelUtils.notchProperties);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GameUtils.hideWindowNavigationBar(getWindow());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applied again on every focus change, not only in onStart, so the bar stays hidden after
        // the window regains focus.
        GameUtils.hideWindowNavigationBar(getWindow());
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (IModule module : mModules) {
            module.onActivityResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (IModule module : mModules) {
            module.onActivityPause();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The flag is true here and false in onCreate, so AppLinkUtil can tell a re-delivered
        // intent from the launching one.
        AppLinkUtil.getIntentParam(intent, true,this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (IModule module : mModules) {
            module.onActivityDestroy();
        }
        // Recycled only after every module has received onActivityDestroy.
        ModuleProvider.get().recycle();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (IModule module : mModules) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (IModule module : mModules){
            module.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }

    /**
     * Looks up the module by class name and calls getIabHelper reflectively, so this class has no
     * compile-time link to that module. Reflection failures are printed and give null.
     */
    public Object getIabHelper(){
        try {
            IModule module = ModuleProvider.get().getGameModule("com.fenvabex.googlemax.GoogleMaxModule");
            Method getIabHelper = module.getClass().getMethod("getIabHelper");
            return  getIabHelper.invoke(module);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch ( IllegalAccessException e){
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Object getIabHelperForMD() {
        try {
            IModule module = ModuleProvider.get().getGameModule("com.fenvabex.libmoduoversea.MDOverseaModule");
            Method getIabHelper = module.getClass().getMethod("getIabHelper");
            return getIabHelper.invoke(module);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

}

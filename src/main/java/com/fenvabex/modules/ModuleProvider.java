package com.fenvabex.modules;

import android.app.Activity;
import android.app.Application;

import com.fenvabex.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the application, the running activity and the game modules, one instance per class name.
 */
public class ModuleProvider {
    private static final ModuleProvider INSTANCE = new ModuleProvider();

    public Application application;
    public Activity activity;

    private final Map<String, IModule> modules = new LinkedHashMap<>();

    public static ModuleProvider get() {
        return INSTANCE;
    }

    public Application getApplication() {
        return application;
    }

    public Activity getActivity() {
        return activity;
    }

    public synchronized List<IModule> getGameModules() {
        return new ArrayList<>(modules.values());
    }

    /**
     * Returns the module of this class, creating it on first use.
     */
    public synchronized <T extends IModule> T getGameModule(Class<T> clazz) {
        IModule module = modules.get(clazz.getName());
        if (module == null) {
            try {
                module = clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create module " + clazz.getName(), e);
            }
            modules.put(clazz.getName(), module);
        }
        return clazz.cast(module);
    }

    /**
     * Returns the module of this class name, creating it on first use; null when no such module
     * class can be made.
     */
    public synchronized IModule getGameModule(String className) {
        IModule module = modules.get(className);
        if (module != null) {
            return module;
        }
        try {
            return getGameModule(Class.forName(className).asSubclass(IModule.class));
        } catch (ClassNotFoundException | ClassCastException | IllegalStateException e) {
            LogUtils.E("module " + className + " not created: " + e);
            return null;
        }
    }

    /**
     * Orders the modules by class name, so the callbacks reach them in the same order on every
     * start whatever order the manifest meta-data comes in.
     */
    public synchronized void sortModulesMap() {
        List<String> names = new ArrayList<>(modules.keySet());
        Collections.sort(names);
        Map<String, IModule> sorted = new LinkedHashMap<>();
        for (String name : names) {
            sorted.put(name, modules.get(name));
        }
        modules.clear();
        modules.putAll(sorted);
    }

    /**
     * Lets go of the destroyed activity; the modules stay for the next one.
     */
    public void recycle() {
        activity = null;
    }
}

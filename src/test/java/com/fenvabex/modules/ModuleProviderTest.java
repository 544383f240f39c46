/*
 * Checks ModuleProvider's lookup and ordering. Looking a module up by name and then by class must
 * give the same instance. The name of a missing class, or of a class that is not a module, gives
 * null. After sortModulesMap, getGameModules must list modules in class-name order.
 */
package com.fenvabex.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.fenvabex.iap.AbstractGameIapModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModuleProviderTest {

    /**
     * A module class that exists only in this test, so the lookup by name is its first lookup and
     * must create it.
     */
    public static class ZModule extends AbstractGameIapModule {
    }

    @Test
    public void modulesAreMadeOnceByNameAndSorted() {
        ModuleProvider provider = ModuleProvider.get();
        IModule z = provider.getGameModule(ZModule.class.getName());
        assertSame(z, provider.getGameModule(ZModule.class));
        assertNull(provider.getGameModule("com.fenvabex.NoSuchModule"));
        assertNull(provider.getGameModule("java.lang.String"));

        provider.sortModulesMap();
        List<String> names = new ArrayList<>();
        for (IModule module : provider.getGameModules()) {
            names.add(module.getClass().getName());
        }
        List<String> sorted = new ArrayList<>(names);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, names);
    }
}

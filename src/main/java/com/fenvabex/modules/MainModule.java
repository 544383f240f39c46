package com.fenvabex.modules;

import com.fenvabex.iap.AbstractGameIapModule;

/**
 * The module every build has, whatever the manifest lists.
 */
public class MainModule extends AbstractGameIapModule {
}

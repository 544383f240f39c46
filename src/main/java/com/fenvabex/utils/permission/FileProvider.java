package com.fenvabex.utils.permission;

/**
 * The app's own FileProvider class, for authorities that need a provider class of their own.
 */
public class FileProvider extends androidx.core.content.FileProvider {
}

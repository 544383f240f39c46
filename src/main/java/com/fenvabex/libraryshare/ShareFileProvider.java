/*
 * A FileProvider subclass the manifest can register separately for shared files.
 */
package com.fenvabex.libraryshare;

import androidx.core.content.FileProvider;

public class ShareFileProvider extends FileProvider {
    public ShareFileProvider() {
    }
}

package com.fenvabex.dialog;

import android.app.AlertDialog;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * On a certificate error the page does not load silently: the user is warned and chooses whether
 * to go on.
 */
public class SSLWarningWebViewClient extends WebViewClient {
    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        new AlertDialog.Builder(view.getContext())
                .setMessage("The certificate of this page is not trusted. Continue anyway?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> handler.proceed())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> handler.cancel())
                .setOnCancelListener(dialog -> handler.cancel())
                .show();
    }
}

/*
 * WebView whose loading percentage can be forwarded to a WebProgress bar.
 */
package com.fenvabex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A WebView that shows its loading progress on a WebProgress bar.
 */
public class ProgressWebView extends WebView {

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressView(final WebProgress progressView) {
        // Replaces any chrome client set earlier, and a later setWebChromeClient call stops the
        // progress updates.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressView.setProgress(newProgress);
            }
        });
    }
}

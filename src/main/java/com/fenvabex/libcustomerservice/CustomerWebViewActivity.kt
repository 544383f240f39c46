package com.fenvabex.libcustomerservice

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.fenvabex.libcustomerservice.interface_.CustomerJSInterface
import com.fenvabex.utils.LogUtils

/**
 * The customer-service page. The game opens it with the page address in [EXTRA_URL] and the
 * user's details in the extras that [CustomerJSInterface.getUserInfo] reads; the page reaches
 * native code through the AndroidBridge object.
 */
class CustomerWebViewActivity : Activity() {

    lateinit var webView: WebView
    private lateinit var jsInterface: CustomerJSInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        jsInterface = CustomerJSInterface(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(jsInterface, "AndroidBridge")
        // A blob link is read by a script in the page, which hands the data back to the bridge.
        webView.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
            if (url.startsWith("blob")) {
                webView.loadUrl(jsInterface.getBase64StringFromBlobUrl(url,
                    URLUtil.guessFileName(url, contentDisposition, mimeType)))
            }
        }
        webView.loadUrl(intent.getStringExtra(EXTRA_URL) ?: "about:blank")
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The game learns that the page closed only from 21217, which the page's own back sends.
        jsInterface.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        LogUtils.D("storage permission granted: $granted")
        // The file that asked for it was dropped; with the permission the next download is saved.
        if (granted) {
            Toast.makeText(this, "Permission granted, please download again", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_URL = "extra_url"
    }
}
